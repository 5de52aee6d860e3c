/*
 * Downloads one byte range of a remote file over HTTP into a direct ByteBuffer, either on an
 * AsyncTask worker thread through doInBackground or on the calling thread through downloadChunk.
 * Both paths build the request from mFileLocation, offsetChunk and bufferSize, so these must be
 * set before either is started. Results come back through chunkBuffer, mDlFail and mDlDone, which
 * callers poll after the work finishes.
 */
package com.landeza.tubetomp3.Demuxer;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class songPacket extends AsyncTask<Void, Integer, Void> {
  
	/**
	 * Each download replaces this with a new direct buffer of bufferSize+1 bytes in native byte
	 * order, rewound to position 0.
	 */
	public ByteBuffer chunkBuffer ;
	
    String mFileLocation;    
    boolean mDlStarted 		= false;
    public boolean mDlDone  	= false;
    boolean mDlFail 		= false;
    
    public boolean finishedAndReady = false;
    
    
    
    int bufferSize = 0;
    int offsetChunk = 0;    
    public int sampleInChunk = 0;
    public boolean proceed=false;
    public int indexSample = 0;
	public int offsetInDestFile = 0;
	
    
    @Override
    protected Void doInBackground(Void... params) {
 
        try {                       
            mDlFail = false;
            mDlStarted = true;
            URL url = new URL(mFileLocation);
            URLConnection conexion = url.openConnection();         
            conexion.setConnectTimeout(15000);
            conexion.setDefaultUseCaches(false);            
            
            // HTTP range ends are inclusive, so this asks for bufferSize+1 bytes: offsetChunk 1000
            // and bufferSize 4096 give "bytes=1000-5096", which is 4097 bytes.
            String range = "bytes="+ String.valueOf(offsetChunk) + "-"+ String.valueOf(offsetChunk + bufferSize);
            conexion.setRequestProperty("Range",range);                       
            conexion.connect();                                    
            ((HttpURLConnection) conexion).getResponseCode();
            conexion.getContentLength();
            
            // download the file
            InputStream input = conexion.getInputStream();                        
                                             
            if(chunkBuffer != null)
            {
            	chunkBuffer = null;
            }
            
            chunkBuffer = ByteBuffer.allocateDirect(bufferSize+1);                        
            chunkBuffer.order(ByteOrder.nativeOrder());
            chunkBuffer.position(0);
                                   
            byte data[] = new byte[1024];
            long total = 0;
            int count;
            // read the whole stream, keeping only what fits in the buffer
            try {
            while ((count = input.read(data)) != -1) {
                total +=  count;
                
                // The loop drains the whole stream but stores a read only if it fits entirely, so
                // a read that would cross the capacity is dropped whole. With bufferSize 4096,
                // once 4096 bytes are stored, a further 1024-byte read makes total 5120, and it is
                // skipped.
                if (total <= bufferSize + 1 && (chunkBuffer.position() + count) <= bufferSize + 1) {
                    chunkBuffer.put(data, 0 , count);
                }
            }
            } finally {
                input.close();
            }
            // Rewinds so readers start at the first downloaded byte; the limit stays at the
            // capacity.
            chunkBuffer.position(0);
            // A short reply, such as a range near the end of the file, sets mDlFail even though
            // the bytes received are kept in chunkBuffer.
            if (total < ( bufferSize +1)){
                mDlFail = true;
            }else{
            	mDlFail = false;
            }                        
            
            // Only reached when no exception is thrown, so after an I/O error mDlDone stays false
            // and only mDlFail is set.
            mDlDone = true;
            
        } catch (MalformedURLException e) {
            mDlFail = true;
            e.printStackTrace();
            
        } catch (IOException e) {
            mDlFail = true;
            e.printStackTrace();

        }
        
        return null;
    }
    
    
    public void downloadChunk()
    {    	    	    	  
    	 try {          
             mDlFail = false;
             mDlStarted = true;
             URL url = new URL(mFileLocation);
             URLConnection conexion = url.openConnection();         
             // Unlike doInBackground, no connect timeout is set, so the connection's default
             // applies.
             conexion.setDefaultUseCaches(false);            
             
             String range = "bytes="+ String.valueOf(offsetChunk) + "-"+ String.valueOf(offsetChunk + bufferSize);
             conexion.setRequestProperty("Range",range);                       
             conexion.connect();                                    
             ((HttpURLConnection) conexion).getResponseCode();
             conexion.getContentLength();
             
             // download the file
             InputStream input = conexion.getInputStream();                        
             
             chunkBuffer = ByteBuffer.allocateDirect(bufferSize+1);                        
             chunkBuffer.order(ByteOrder.nativeOrder());
                                    
             byte data[] = new byte[1024];
             long total = 0;
             int count;
             // read the whole stream, keeping only what fits in the buffer
             try {
             while ((count = input.read(data)) != -1) {
                 total +=  count;
                 
                 if (total <= bufferSize + 1 && (chunkBuffer.position() + count) <= bufferSize + 1) {
                     chunkBuffer.put(data, 0 , count);
                 }
             }
             } finally {
                 input.close();
             }
             chunkBuffer.position(0);
             // The threshold here is bufferSize, not bufferSize+1, so a reply one byte short of
             // the requested range still counts as success.
             if (total <  bufferSize ){
                 mDlFail = true;
             }else{
             	mDlFail = false;
             }                        
             
             
             mDlDone = true;
             
         } catch (MalformedURLException e) {
             mDlFail = true;
             e.printStackTrace();
             
         } catch (IOException e) {
             mDlFail = true;
             e.printStackTrace();

         }
    }
}
