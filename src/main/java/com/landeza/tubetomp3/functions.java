/*
 * Public static fields hold shared state for the current song, album art, image loader and
 * playlist flags. Formatters turn millisecond counts into clock strings. There is also a
 * whole-file text reader and a ranged HTTP download into a direct ByteBuffer. Both HMSM formatters
 * split milliseconds with the same unit constants, so changing a constant changes every format
 * built on it.
 */
package com.landeza.tubetomp3;

import android.graphics.Bitmap;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class functions {
	public static String mCurrFileName = "";
	public static int posCurrentSong = 0;
	public static Bitmap mBitmapAlbum = null;
	public static boolean isCurrentlaylistModified = false;
	public static  boolean isCurrentTrackChanged = false;
	public static boolean isStopped = false;
	public static boolean isPlaylistCleared = false;
	
	public static ImageLoader imageLoader ;
	  
	 
	/**
	 * Converts milliseconds to mm:ss, truncating partial seconds. Minutes wrap at 60, so hours
	 * drop out: 3,725,000 ms is 3725 s, 62 min wraps to 2, giving "02:05".
	 */
	public static  String toTime(int time) {
		int i = time / 1000;
		int min = i / 60;
		int sec = i % 60;
		min = min % 60;
		return String.format("%02d:%02d",  min, sec);
	}
	 
	public static String readFileAsString(String filePath) throws java.io.IOException{
		// Reads through FileReader, so the platform default charset applies, in chunks of up to
		// 1024 chars. The reader is closed in finally even when a read throws, and the IOException
		// still reaches the caller. An empty file returns "".
		StringBuffer fileData = new StringBuffer(1000);
		BufferedReader reader = new BufferedReader(
				new FileReader(filePath));
		char[] buf = new char[1024];
		int numRead=0;
		try {
		while((numRead=reader.read(buf)) != -1){
			String readData = String.valueOf(buf, 0, numRead);
			fileData.append(readData);
			buf = new char[1024];
		}
		} finally {
		reader.close();
		}
		return fileData.toString();
	}  

	
	/**
	 * Unit chain for the formatters below: ONE_MINUTE is 60,000, ONE_HOUR 3,600,000 and ONE_DAY
	 * 86,400,000 milliseconds, and a year is taken as exactly 365 days.
	 */
	public static final long MILLISECONDS_IN_A_SECOND = 1000;
	public static final long SECONDS_IN_A_MINUTE = 60;
	public static final long MINUTES_IN_AN_HOUR = 60;
	public static final long HOURS_IN_A_DAY = 24;
	public static final long DAYS_IN_A_YEAR = 365;
	public static final long ONE_MILLISECOND = 1;
	public static final long ONE_SECOND = MILLISECONDS_IN_A_SECOND * ONE_MILLISECOND;
	public static final long ONE_MINUTE = SECONDS_IN_A_MINUTE * ONE_SECOND;
	public static final long ONE_HOUR = MINUTES_IN_AN_HOUR * ONE_MINUTE;
	public static final long ONE_DAY = HOURS_IN_A_DAY * ONE_HOUR;
	
       /**
        * Splits a millisecond count by repeated mod and divide. A null input returns "". The
        * largest non-zero field decides the format. For example, 3,725,042 ms gives
        * "01:02:05.042".
        */
       public static String formatHMSM(Number number) {
    	   String res = "";
    	   if (number != null) {
    	    long ms = number.longValue() / ONE_MILLISECOND;
    	    int millis, s, m, h, d, y;
    	    millis = (int) (ms % MILLISECONDS_IN_A_SECOND);
    	    ms /= MILLISECONDS_IN_A_SECOND;
    	    s = (int) (ms % SECONDS_IN_A_MINUTE);
    	    ms /= SECONDS_IN_A_MINUTE;
    	    m = (int) (ms % MINUTES_IN_AN_HOUR);
    	    ms /= MINUTES_IN_AN_HOUR;
    	    h = (int) (ms % HOURS_IN_A_DAY);
    	    ms /= HOURS_IN_A_DAY;
    	    d = (int) (ms % DAYS_IN_A_YEAR);
    	    y = (int) (ms / DAYS_IN_A_YEAR);
    	    if (h == 0 && d == 0 && y == 0) { // no hours part: minutes, seconds and millis only
    	     res = String.format("%02d:%02d.%03d", m, s, millis);
    	    } else if (d == 0 && y == 0) {
    	     res = String.format("%02d:%02d:%02d.%03d", h, m, s, millis);
    	    } else if (y == 0) {
    	     // From one day up the day count is unpadded: 90,061,001 ms gives "1days
    	     // 01:01:01.001".
    	     res = String.format("%ddays %02d:%02d:%02d.%03d", d, h, m, s, millis);
    	    } else {
    	     // Once a year is reached, milliseconds are no longer shown.
    	     res = String
    	       .format("%dyrs %ddays %02dh%02dm%02ds", y, d, h, m, s);
    	    }
    	   }
    	   return res;
    	  }
       
           /**
            * Same split as formatHMSM but drops milliseconds below one day, giving mm:ss or
            * hh:mm:ss: 125,000 ms gives "02:05" and 3,725,042 ms gives "01:02:05". From one day up
            * the output matches formatHMSM.
            */
           public static String formatHMSM2(Number number) {
        	   String res = "";
        	   if (number != null) {
        	    long ms = number.longValue() / ONE_MILLISECOND;
        	    int millis, s, m, h, d, y;
        	    millis = (int) (ms % MILLISECONDS_IN_A_SECOND);
        	    ms /= MILLISECONDS_IN_A_SECOND;
        	    s = (int) (ms % SECONDS_IN_A_MINUTE);
        	    ms /= SECONDS_IN_A_MINUTE;
        	    m = (int) (ms % MINUTES_IN_AN_HOUR);
        	    ms /= MINUTES_IN_AN_HOUR;
        	    h = (int) (ms % HOURS_IN_A_DAY);
        	    ms /= HOURS_IN_A_DAY;
        	    d = (int) (ms % DAYS_IN_A_YEAR);
        	    y = (int) (ms / DAYS_IN_A_YEAR);
        	    if (h == 0 && d == 0 && y == 0) { // no hours part: minutes and seconds only
        	    res = String.format("%02d:%02d", m, s);
        	    } else if (d == 0 && y == 0) {
        	     res = String.format("%02d:%02d:%02d", h, m, s);
        	    } else if (y == 0) {
        	    	res = String.format("%ddays %02d:%02d:%02d.%03d", d, h, m, s, millis);
        	    } else {
        	     res = String
        	       .format("%dyrs %ddays %02dh%02dm%02ds", y, d, h, m, s);
        	    }
        	   }
        	   return res;
        	  }
        
        /**
         * Fetches bytes BytesStart through bytesEnd with an HTTP Range header and returns them in
         * a direct, native-order buffer rewound to position 0. The range is inclusive, so the
         * capacity is bytes_total+1: start 15000 and end 29999 give 15,000 bytes. A malformed URL
         * or an I/O error before allocation returns null. An I/O error during the read returns the
         * buffer as filled so far, without the rewind.
         */
        public static ByteBuffer downloadFile(String inFileLocation,int BytesStart ,int bytesEnd)
        {
        	int bytes_total = (bytesEnd - BytesStart);
        	ByteBuffer DataFile = null;
            URL url;
            try {
                url = new URL(inFileLocation);
                URLConnection conn;
                    conn = url.openConnection();
                
                conn.setDefaultUseCaches(false);         
                  
                    conn.setRequestProperty("Range", "bytes=" + String.valueOf(BytesStart) + "-" + String.valueOf((bytesEnd))); //example  range  header "Range: bytes=15000-29999".
                    conn.connect();
                    int statusCode = ((HttpURLConnection)conn).getResponseCode();
                   
                    int contentLength =conn.getContentLength();
                    
                 
                    	
                InputStream in = conn.getInputStream();
                int bytesbuffered = 0;
                byte[] buffer = new byte[1024];
                long bytesTotal = 0;
          
                 
                DataFile = ByteBuffer.allocateDirect (bytes_total+1);
                DataFile.order(ByteOrder.nativeOrder());
                 
                DataFile.position(0);
                
                    
                try {
                while((bytesbuffered = in.read(buffer)) != -1)  {
                	bytesTotal += bytesbuffered; 
                	// data past the requested range is dropped
                	if (bytesTotal <= bytes_total+1)
                    {
                    	if ((DataFile.position()+  bytesbuffered)<= (bytes_total+1))
                    	{
                    	   DataFile.put(buffer, 0,  bytesbuffered);
                    	}
                    }  
                

                }
                } finally {
                	in.close();
                }
                
                DataFile.position(0);	         
                
            }
            catch (MalformedURLException e) {
                e.printStackTrace();
            }
            catch (IOException e) {
                e.printStackTrace();
            }

            return DataFile;
        }
	
}
