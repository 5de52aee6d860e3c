/*
 * Holds the details of one video and runs its download. retrieveFilesurlMP4 or retrieveFilesurlFLV
 * fill fileURL, and for YouTube retrieveFilesurlMP4 also sets valueCodeToGet. downloadMovie or
 * downloadAudio then start a thread that copies the response to disk in 1 KB blocks, updating
 * byteDone, FileSize, Progression and StatusDownload as it goes. Audio downloads are then passed
 * to flvDemuxer or mp4Demux, the downloaded file is deleted, and the result is added to the
 * MediaStore through VideoDownloader.mContext. The two restartafterPause methods reopen
 * myFileOutput and ask the server only for the bytes from byteDone onward. A running loop stops
 * only when it sees the canceller flag.
 */
package com.landeza.tubetomp3;

import android.content.ContentValues;
import android.provider.MediaStore;
import android.webkit.URLUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.net.URL;
import java.net.URLConnection;
import java.text.DecimalFormat;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * One download entry. StatusDownload and Progression are written by the worker threads started
 * below and are meant to be read from outside to show state. cancelDownload cancels a waiting
 * item at once, and otherwise raises a flag that those threads check.
 */
public class VideoUint implements Serializable  {

	// Variables
	private int index=0;
	
	// Action types
	public static int actionTypeVideo=0;
	public static int actionTypeAudioMp3=1;
	public static int actionTypeAudioAAC=2;
	public static int actionTypeVideoLow=3;
	public static int actionTypeVideoHigh=4;
	
	/**
	 * Starts as actionTypeVideo (0); meant to hold one of the actionType constants above.
	 */
	public int actionType=0;
	

	// Data
	private String url; // url Youtube
	private String Title; // Video Title
	private String Duration; // Video Duration
	private String Description; // Video Description
	private String thumbs; // Link Thumb
	private String views; // Video number of views.
	private String DateAdded; // embedded variable when retrieved by url;
	/**
	 * Compared with utils.SITE_YOUTUBE to choose how the link is found, and with SITE_DAILYMOTION
	 * and SITE_METACAFE to force AAC or MP3 in both audio paths.
	 */
	public int siteSource; // 0 = Youtube, other values read the link from the page
	
	/**
	 * True only while one of the two retrieveFilesurl methods is running.
	 */
	public boolean working=false;
	/**
	 * Download threads go on only if this passes URLUtil.isNetworkUrl, so an empty string or the
	 * "Fail" result from a lookup ends with status 3 and "Error !".
	 */
	public String fileURL = ""; // get the URl file for download
	/**
	 * Set only by YouTube lookups; for other sources it keeps its earlier value.
	 */
	public boolean canMP4=false; // The file exist mp4
	
	
	/**
	 * Holds either a progress line such as "50% (1.5 / 3 MB)" or a state text such as
	 * "Fetching...", "Converting...", "Cancelled" or "Error !".
	 */
	public String Progression="0%"; // Percentage of download The value is in this variable
	/**
	 * Taken from the response's Content-Length and forced to at least 1, so the percentage never
	 * divides by zero.
	 */
	public int FileSize=0; // File Size Info
	/**
	 * Reset to 0 by a fresh download and kept across a resume, where it is both the Range start
	 * and the seek offset in the file.
	 */
	private int byteDone=0; // Value of bytes writen
	/**
	 * Folder given to downloadMovie or downloadAudio; combined with Title by utils.GenerateOutName
	 * to build every output path.
	 */
	private String mpath=""; // Path Download
	
	// Looks up the download link of the video
	public void retrieveFilesurlMP4(boolean High,boolean ForPreview)
	{
		working=true;
		// Cleared first, so a lookup that throws leaves "" and not the previous link.
		this.fileURL="";
		if (this.siteSource==utils.SITE_YOUTUBE)
		{
			try {
				// The code is chosen in order: 22 by default, 34 if High, and 18 if ForPreview,
				// which wins because it is checked last. For example, High=true and
				// ForPreview=false tries 34, then 22, then 18, stopping at the first lookup that
				// doesn't return "Fail".
				valueCodeToGet = 22;
				if (High)
					valueCodeToGet=34;
				if (ForPreview)
					valueCodeToGet=18;
				this.fileURL=utils.getLinkYoutube(this.url,valueCodeToGet);
				if (this.fileURL.compareTo("Fail")==0)
					this.fileURL=utils.getLinkYoutube(this.url,valueCodeToGet=22); // failed, try 22
				if (this.fileURL.compareTo("Fail")==0)
					this.fileURL=utils.getLinkYoutube(this.url,valueCodeToGet=18); // failed, try 18
				// False only when all three lookups returned "Fail"; fileURL then stays "Fail".
				if (this.fileURL.compareTo("Fail")==0)
					canMP4=false;
				else
				canMP4 = true;
			} catch (IOException e) {
				// On an IOException, fileURL keeps what was set before the throw and canMP4 is
				// left unchanged.
				e.printStackTrace();
			}
		}
		else
		{
			// A code of 0 means that a later AAC conversion goes through mp4Demux.
			valueCodeToGet=0; // No quality needed
			this.fileURL=utils.getVideoLinkFromPage(this.url);
		}
		working=false;
	}
	
	/**
	 * Asks for format code 5 on YouTube, or for the link found on the page for other sites. It
	 * neither clears fileURL first nor changes valueCodeToGet. canMP4 depends on whether the
	 * returned string is empty, not on "Fail".
	 */
	public void retrieveFilesurlFLV(String ModeAUDIO)
	{
		working=true;
		if (this.siteSource==utils.SITE_YOUTUBE)
		{
			try {
				this.fileURL=utils.getLinkYoutube(this.url,5);
				if (this.fileURL.length()==0)
				{
				canMP4 = false;
				}
				else
				{
				canMP4 = true;
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		else
		{
			this.fileURL=utils.getVideoLinkFromPage(this.url);
		}
		working=false;
	}
	
	// Get
	public int getIndex()
	{
		return this.index;
	}
	
	// Set
	public void setIndex(int index)
	{
		this.index=index;
	}
	
	// Get
	public String getDateAdded()
	{
		return this.DateAdded;
	}

	// Set
	public void setDateAdded(String DateAdded)
	{
		this.DateAdded=DateAdded;
	}
	
	// Get
	public String getUrl()
	{
		return this.url;
	}

	// Set
	public void setUrl(String url)
	{
		this.url=url;
	}
	
	// get
	public String getTitle()
	{
		return this.Title;
	}
	// set
	public void setTitle(String title)
	{
		this.Title=title;
	}
	
	// get
	public String getDuration()
	{
		return this.Duration;
	}
	// set
	public void setDuration(String duration)
	{
		// The trim is only for the test, so a value that isn't blank is stored with its spaces. A
		// blank value becomes "Unknown", and null throws a NullPointerException.
		if (duration.trim().equals(""))
			this.Duration="Unknown";
		else
			this.Duration=duration;
	}

	// get
	public String getDescription()
	{
		return this.Description;
	}
	// set
	public void setDescription(String description)
	{
		this.Description=description;
	}
	
	// get
	public String getThumbs()
	{
		return this.thumbs;
	}
	// set
	public void setThumbs(String thumbs)
	{
		this.thumbs=thumbs;
	}
	
	// get
	public String getViews()
	{
		return this.views;
	}
	// set
	public void setViews(String views)
	{
		this.views=views;
	}
	
	/*
	 * Reads the whole response as text, with caching turned off.
	 * Returns an error message if the host can't be reached.
	 */
	public  static String getInputStreamFromUrl(String url) throws IOException {
		InputStream encodedData = null;
		String content="Can't connect to host";
		// Any failure while opening, including a malformed URL, returns this text instead of
		// throwing, so callers must compare the result against it.
		try {
			URL mURL = new URL(url);
			URLConnection urlConnection = mURL.openConnection();
			// This sets the default for URLConnections created afterwards, not only for this one.
			urlConnection.setDefaultUseCaches(false);
			urlConnection.setConnectTimeout(0);// Infinite time s
			encodedData = urlConnection.getInputStream();
		} catch (Exception e) {
			return content;
		}
		// Outside the try, so an IOException while reading the body reaches the caller.
		content=convertStreamToString(encodedData);
		return content;
	}

	/**
	 * Same contract as getInputStreamFromUrl but through Apache HttpClient. Only failures to
	 * execute or to get the body return the fallback text, so an HTTP error status still returns
	 * whatever body the server sent.
	 */
	public static String getInputStreamFromUrl2(String uri) throws IOException {
		InputStream encodedData = null;
		String content="Can't connect to host";
		try {
			HttpClient mcli = new DefaultHttpClient();
	        HttpGet httpget = new HttpGet(uri);
	        HttpResponse resp = mcli.execute(httpget);
			encodedData=resp.getEntity().getContent();
		} catch (Exception e) {
			return content;
		}
		content=convertStreamToString(encodedData);
		return content;
	}
	
	/**
	 * Decodes as UTF-8 and adds "\n" after each line readLine returns. A body that doesn't end in
	 * a newline gets one, and CR LF endings come back as "\n". Null input gives "", and the stream
	 * is always closed.
	 */
	public static String convertStreamToString(InputStream is) throws IOException {
	    if (is != null) {
	        StringBuilder sb = new StringBuilder();
	        String line;
	        try {
	            BufferedReader reader = new BufferedReader(new InputStreamReader(is,"UTF-8"));
	            while ((line = reader.readLine()) != null) {
	                sb.append(line).append("\n");
	            }
	        } finally {
	            is.close();
	        }
	        return sb.toString();
	    } else {
	        return "";
	    }
	}
	
	// Stop download
	public void cancelDownload()
	{
		// A waiting item has no thread yet, so it is cancelled at once. A running loop stops at
		// its next check, closes both streams and deletes the partial file.
		if (StatusDownload==0)
		{
			StatusDownload=4;
			Progression="Cancelled";
		}
		// Set for waiting items too; downloadMovie and downloadAudio reset it to false when they
		// start, so an earlier cancel doesn't stop a new download.
		this.canceller=true;
	}

	// Set when the current download should stop
	private boolean canceller=false;
	/**
	 * Deletes the current output at once and raises the flag, so a running loop also stops and
	 * tries to remove the same path.
	 */
	public void tryRemoveFile()
	{
		canceller=true;
		utils.removeFile(this.myFileOutput);
	}

	/**
	 * Path of the file being written. After an audio conversion it is changed to the converted
	 * file's path.
	 */
	public String myFileOutput="";
	
	public void tryRemoveFileTemp()
	{
		// Try Remove file by Path
		canceller=true;
		try
		{
			// Unlike tryRemoveFile, any exception from the removal is ignored here.
			utils.removeFile(myFileOutputTemp);
		}
		catch(Exception ex)
		{}
	}
	
	// Restart the broken download (resume)
	public void restartafterPauseVideo()
	{
		// Runs on a new thread and does not check StatusDownload first. It fetches a fresh link
		// with the default code. FileSize is kept from the first download, not read from the range
		// response, so the percentage still refers to the whole file.
		new Thread(new Runnable() {
			public void run() {
			  try {
				  
					android.os.Looper.prepare(); // Need to be called
					Progression="Resuming file...";
					StatusDownload=1;
					retrieveFilesurlMP4(false,false);
					StatusDownload=1;
					URL url = new URL(fileURL);
					// Ask only for the bytes not yet downloaded
					URLConnection cn = url.openConnection();
					// For example, byteDone = 1048576 sends "bytes=1048576-".
					cn.setRequestProperty("Range", "bytes=" + byteDone + "-");
					cn.connect();
					
					InputStream stream = cn.getInputStream();
					
					if (stream == null) {
						throw new RuntimeException("stream is null");
					}
					
					
					// Append to the incomplete file
					RandomAccessFile file = new RandomAccessFile(myFileOutput,"rw");
					// Mode "rw" creates the file if it is missing. After the seek, each write
					// overwrites or extends the file from byteDone.
					file.seek(byteDone);
					
					
					String tmpProgress="";
					float tmp1=0;
					float tmp=0;
					
					DecimalFormat df = new DecimalFormat("#.##");
					final byte buf[] = new byte[1024];
					
					try {
					while (true) {
						// Case Cancel
						if(canceller)
						{
							StatusDownload=4;
							Progression="Cancelled";
							stream.close();
							file.close();
							utils.removeFile(myFileOutput);	
							break;
						}
						
						int numread = stream.read(buf);

						if (numread <= 0) {
							stream.close();
							file.close();
							// End of stream counts as complete when within 2048 bytes of FileSize.
							// For example, with FileSize 5000000, byteDone 4998000 gives 5000048,
							// which is complete, but 4990000 gives 4992048, which is status 3.
							// When FileSize was forced to 1, any end of stream counts.
							if (byteDone+2048>=FileSize)
							{
							ContentValues values = new ContentValues(5);
							values.put(MediaStore.MediaColumns.DISPLAY_NAME, Title);
							values.put(MediaStore.MediaColumns.TITLE,Title);
							values.put(MediaStore.Video.Media.DURATION,utils.stringToDuration(Duration));
							values.put(MediaStore.MediaColumns.DATA, myFileOutput);
							values.put(MediaStore.Video.Media.SIZE, FileSize);
							values.put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4");
							values.put(MediaStore.Video.Media.RESOLUTION, "480x320");
							// Adds a row to the external video table with DATA pointing at the
							// file on disk; the resolution is always the fixed "480x320".
							VideoDownloader.mContext.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);						
							StatusDownload=2;
							Progression="Video Complete";
							}
							else
							{
							Progression="Uncomplete (Check connection)";
							StatusDownload=3;
							}
							break; // end of file
						}
						else {
							// Progression
							file.write(buf, 0, numread);
							byteDone+=numread;
							tmp1=byteDone;
							// For example, byteDone 1572864 and FileSize 3145728 give 50.0, and so
							// "50% (1.5 / 3 MB)". The "#.##" pattern shows at most two decimals
							// and drops trailing zeros.
							tmp=(tmp1/FileSize)*100;
							tmpProgress=Math.round(tmp) + "%";
							tmpProgress+=" (";
							tmp=byteDone/1024.0F/1024.0F;
							tmpProgress+=df.format(tmp) + " / ";
							tmp=FileSize/1024.0F/1024.0F;
							tmpProgress+=df.format(tmp) + " MB)";
							Progression=tmpProgress;
						}
					}	
					} finally {
						// Also on a failed read or write.
						stream.close();
						file.close();
					}
					
		        } catch (IOException io) {
		        	// Connection, range and file errors end here. The partial file stays on disk,
		        	// and byteDone keeps the count written so far, so another resume starts where
		        	// this one stopped.
		        	StatusDownload=3;
		        	Progression="Error !";
				}
		        
		        
			}
		}).start();
	}

	/**
	 * "MP3" or "AAC", set by downloadAudio and replaced for Dailymotion and Metacafe sources; it
	 * picks both the link lookup and the converter.
	 */
	String mAudioType;
	// Restart the broken download (resume)
	public void restartafterPauseAudio()
	{
		new Thread(new Runnable() {
			public void run() {
			  try {
				  
				  android.os.Looper.prepare();
					// The site overrides the requested type: Dailymotion always gives AAC and
					// Metacafe always gives MP3.
					if (siteSource==utils.SITE_DAILYMOTION)
						mAudioType="AAC";
			
					if (siteSource==utils.SITE_METACAFE)
						mAudioType="MP3";
					
					Progression="Resuming file...";
					StatusDownload=1;
					
					// If the type is neither value, no lookup runs and fileURL keeps whatever it
					// held before.
					if ("MP3".equals(mAudioType))
					{
						retrieveFilesurlFLV("5");
					}
					else if ("AAC".equals(mAudioType))
					{
						retrieveFilesurlMP4(true,false);
					}
					StatusDownload=1;
					URL url = new URL(fileURL);
					// Ask only for the bytes not yet downloaded
					URLConnection cn = url.openConnection();
					cn.setRequestProperty("Range", "bytes=" + byteDone + "-");
					cn.connect();
					
					InputStream stream = cn.getInputStream();
					if (stream == null) {
						throw new RuntimeException("stream is null");
					}
					
					
					// Append to the incomplete file
					RandomAccessFile file = new RandomAccessFile(myFileOutput,"rw");
					file.seek(byteDone);
					
					
					String tmpProgress="";
					float tmp1=0;
					float tmp=0;
					DecimalFormat df = new DecimalFormat("#.##");
					final byte buf[] = new byte[1024];
					
					try {
					while (true) {
						// case cancellation
						if(canceller)
						{
							StatusDownload=4;
							Progression="Cancelled";
							stream.close();
							file.close();
							utils.removeFile(myFileOutput);	
							break;
						}
						
						int numread = stream.read(buf);

						if (numread <= 0) {
							stream.close();
							file.close();
							// Same 2048-byte completion rule as the video paths; only a complete
							// file is converted.
							if (byteDone+2048 >=FileSize)
							{
							Progression="Converting...";
							String MessageSortie="";
							String ext="";
							if ("MP3".equals(mAudioType))
								{
								ext="mp3";
								// Convert from flv to mp3
								flvDemuxer MonDemuxer=new flvDemuxer();
								// The output name is built from mpath, Title and ".mp3". The flv
								// is deleted whether or not the conversion succeeded.
								String MonMP3Out=utils.GenerateOutName(mpath,Title,"."+ext);
								int retourConv=MonDemuxer.convert(myFileOutput,MonMP3Out);
								utils.removeFile(myFileOutput); // Delete flv file.
								myFileOutput=MonMP3Out;
								// A return value of 0 from convert is success; any other value
								// gives status 3.
								if (retourConv==0)
								{
									MessageSortie=" Complete";
									StatusDownload=2;
								}
								else
								{
									MessageSortie=" Failed (Unknown format)";
									StatusDownload=3;
								}
								}
							else
								{
								int retourConv;
								String MonAACOut;
								ext="aac";
								// valueCodeToGet is the format the last retrieveFilesurlMP4 call
								// fetched, and 34 only comes from High=true on siteSource 0. That
								// case goes through flvDemuxer; anything else goes through mp4Demux.
								if (valueCodeToGet==34)
								{
								// Convert to AAC
								flvDemuxer MonDemuxer=new flvDemuxer();
								MonAACOut=utils.GenerateOutName(mpath,Title,"."+ext);
								retourConv=MonDemuxer.convert(myFileOutput,MonAACOut);
								}
								else
								{
								// Convert from MP4 to AAC
								mp4Demux MonDemuxerMp4=new mp4Demux();
								MonAACOut=utils.GenerateOutName(mpath,Title,"."+ext);
								retourConv=MonDemuxerMp4.convert(myFileOutput,MonAACOut);
								}
								
								utils.removeFile(myFileOutput); // Delete downloaded file.
								myFileOutput=MonAACOut;
								if (retourConv==0)
								{
									MessageSortie=" Complete";
									StatusDownload=2;
								}
								else
								{
									MessageSortie=" Failed (Unknown format)";
									StatusDownload=3;
								}
								}
							
							// The row is inserted whatever the conversion result. SIZE here is the
							// download's FileSize, not the size of the converted file that
							// downloadAudio measures.
							ContentValues values = new ContentValues(14);
							
							values.put(MediaStore.MediaColumns.DISPLAY_NAME, Title);
							values.put(MediaStore.MediaColumns.TITLE,Title);
							
							values.put(MediaStore.Audio.Media.DATA,myFileOutput);
							values.put(MediaStore.Audio.Media.SIZE,FileSize);
							values.put(MediaStore.Audio.Media.IS_MUSIC,true);
							values.put(MediaStore.Audio.Media.IS_RINGTONE,false);
							values.put(MediaStore.Audio.Media.IS_ALARM,false);
							// YEAR and the album, artist and composer values are fixed
							// placeholders, not read from the video.
							values.put(MediaStore.Audio.Media.YEAR,"2011");
							values.put(MediaStore.Audio.Media.ALBUM,"<unknown>");
							values.put(MediaStore.Audio.Media.ARTIST,"<unknown>");
							values.put(MediaStore.Audio.Media.COMPOSER,"<unknown>");
							values.put(MediaStore.Audio.Media.IS_NOTIFICATION,false);
							values.put(MediaStore.Audio.Media.DURATION,utils.stringToDuration(Duration));
							if ("MP3".equals(mAudioType))
								values.put(MediaStore.Video.Media.MIME_TYPE,"audio/mp3");
							else
								values.put(MediaStore.Video.Media.MIME_TYPE,"audio/aac");
							VideoDownloader.mContext.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
							
							// The result reads, for example, "mp3 Complete" or "aac Failed
							// (Unknown format)".
							Progression=ext+MessageSortie;
							}
							else
							{
							Progression="Uncomplete (Check connection)";
							StatusDownload=3;
							}
							break; // end of file
						}
						else {
							file.write(buf, 0, numread);
							byteDone+=numread;
							tmp1=byteDone;
							tmp=(tmp1/FileSize)*100;
							tmpProgress=Math.round(tmp) + "%";
							tmpProgress+=" (";
							tmp=byteDone/1024.0F/1024.0F;
							tmpProgress+=df.format(tmp) + " / ";
							tmp=FileSize/1024.0F/1024.0F;
							tmpProgress+=df.format(tmp) + " MB)";
							Progression=tmpProgress;
						}
					}	
					} finally {
						// Also on a failed read or write.
						stream.close();
						file.close();
					}
					
		        } catch (IOException io) {
		        	StatusDownload=3;
		        	Progression="Error !";
				}
			}
		}).start();
	}
	
	public int buffered=0;
	public boolean AudioAsked=false;
	/**
	 * False for downloadMovie and true for downloadAudio.
	 */
	public boolean mAudioMode=false;
	public void downloadMovie(String path)
	{
	// A call while StatusDownload is 1 does nothing. Any other state, including complete or
	// failed, starts again from byte 0 and overwrites the file.
	if (StatusDownload!=1)
	{
		StatusDownload=1;
		mpath=path;
		canceller=false;
		byteDone=0;
		Progression="";
		mAudioMode=false;
		new Thread(new Runnable() {
			public void run() {
				String tmpProgress="";
				float tmp1=0;
				float tmp=0;
				DecimalFormat df;
				byte buf[];
				Progression="Fetching...";
				android.os.Looper.prepare(); // Need to be called
				retrieveFilesurlMP4(false,false);
				URL url;
				// Cancellation during the link lookup is checked once here, before any connection
				// is made.
				if(canceller)
				{
					StatusDownload=4;
					Progression="Cancelled";
				}
				else if(URLUtil.isNetworkUrl(fileURL))
				{
					try {
						  	url = new URL(fileURL);
							URLConnection cn = url.openConnection();
							cn.setConnectTimeout(0);// Infinite time s
							cn.connect();
							InputStream stream = cn.getInputStream();
							if (stream == null) {
								throw new RuntimeException("stream is null");
							}
							// getContentLength gives -1 when the header is missing. It is then
							// forced to 1, so the percentage keeps growing, for example 2097152
							// bytes read shows "209715200%".
							FileSize = cn.getContentLength();
							if (FileSize<=0)
								FileSize=1;
							
							// The path comes from mpath and Title with ".mp4".
							myFileOutput=utils.GenerateOutName(mpath,Title,".mp4");
							
							df = new DecimalFormat("#.##");
							// FileOutputStream replaces any existing file at this path.
							BufferedOutputStream file = new BufferedOutputStream(new FileOutputStream(myFileOutput));
							buf = new byte[1024];
							try {
							while (true) {
								if(canceller)
								{
									StatusDownload=4;
									Progression="Cancelled";
									stream.close();
									file.close();
									utils.removeFile(myFileOutput);	
									break;
								}
								int numread = stream.read(buf);

								if (numread <= 0) {
									stream.close();
									file.flush();
									file.close();
									// Same 2048-byte completion rule; the MediaStore row is added
									// only on this branch.
									if (byteDone+2048>=FileSize)
									{
									ContentValues values = new ContentValues(5);
									values.put(MediaStore.MediaColumns.DISPLAY_NAME, Title);
									values.put(MediaStore.MediaColumns.TITLE,Title);
									values.put(MediaStore.Video.Media.DURATION,utils.stringToDuration(Duration));
									values.put(MediaStore.MediaColumns.DATA, myFileOutput);
									values.put(MediaStore.Video.Media.SIZE, FileSize);
									values.put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4");
									values.put(MediaStore.Video.Media.RESOLUTION, "480x320");
									VideoDownloader.mContext.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
									
									StatusDownload=2;
									Progression="Video Complete";
									break; // end of file
									}
									else
									{
									Progression="Uncomplete (Check connection)";
									StatusDownload=3;
									break; // end of file
									}
								}
								else {
									file.write(buf, 0, numread);
									// Progression
									byteDone+=numread;
									tmp1=byteDone;
									tmp=(tmp1/FileSize)*100;
									tmpProgress=Math.round(tmp) + "%";
									tmpProgress+=" (";
									tmp=byteDone/1024.0F/1024.0F;
									tmpProgress+=df.format(tmp) + " / ";
									tmp=FileSize/1024.0F/1024.0F;
									tmpProgress+=df.format(tmp) + " MB)";
									Progression=tmpProgress;
								}
							}
							} finally {
								// Also on a failed read or write, so what was written is on disk for a resume.
								stream.close();
								file.close();
							}
						} catch (IOException e) {
							// Only IOException is handled here; the partial file stays on disk.
							StatusDownload=3;
				        	Progression="Error !";
						}
				}
				else
				{
					StatusDownload=3;
					Progression="Error !";
				}
			}	
		}).start();
	}
	}
	
	
	public int StatusDownload=0; // 0=Ready ; 1=Downloading; 2=Complete ; 3=Failed ; 4=Cancelled;
	/**
	 * Read only by tryRemoveFileTemp.
	 */
	public String myFileOutputTemp="/sdcard/DroidYoutubeDownloader/temp.mp4";
	/**
	 * Holds the last code passed to utils.getLinkYoutube by retrieveFilesurlMP4, or 0 for other
	 * sources; retrieveFilesurlFLV leaves it as it is. The audio paths pick the demuxer with a
	 * test for 34.
	 */
	int valueCodeToGet=0;
	public void downloadAudio(String path,String AUDIOTYPE)
	{
		// Same guard and resets as downloadMovie, but the chosen type is also stored in
		// mAudioType.
		if (StatusDownload!=1)
		{
			StatusDownload=1;
			mpath=path;
			canceller=false;
			byteDone=0;
			Progression="";
			mAudioMode=true;
			mAudioType=AUDIOTYPE;
			new Thread(new Runnable() {
				public void run() {
					
					String tmpProgress="";
					float tmp1=0;
					float tmp=0;
					DecimalFormat df;
					byte buf[];
					Progression="Fetching...";
					
					String extAudio="";
					String ext="";
					
					android.os.Looper.prepare(); // Need to be called
					
					if (siteSource==utils.SITE_DAILYMOTION)
						mAudioType="AAC";
			
					if (siteSource==utils.SITE_METACAFE)
						mAudioType="MP3";
					
					// ext is the extension of the downloaded file and extAudio that of the
					// converted result. If the type is neither value, both stay "" and no lookup
					// runs.
					if ("MP3".equals(mAudioType))
					{
						retrieveFilesurlFLV("5");
						ext=".flv";
						extAudio="mp3";
					}
					else if ("AAC".equals(mAudioType))
					{
						retrieveFilesurlMP4(true,false);
						ext=".mp4";
						extAudio="aac";
					}
					
					URL url;
					if(canceller)
					{
						StatusDownload=4;
						Progression="Cancelled";
					}
					else if(URLUtil.isNetworkUrl(fileURL))
					{
						try {
							StatusDownload=1;
							url = new URL(fileURL);
							URLConnection cn = url.openConnection();
							cn.setConnectTimeout(0);// Infinite time s
							cn.connect();
							InputStream stream = cn.getInputStream();
							if (stream == null) {
								throw new RuntimeException("stream is null");
							}
							FileSize = cn.getContentLength();
							if (FileSize<=0)
								FileSize=1;
							
							// The intermediate file is named from mpath, Title and ext, for
							// example ".flv" for MP3.
							myFileOutput=utils.GenerateOutName(mpath,Title,ext);
							
							df = new DecimalFormat("#.##");
							BufferedOutputStream file = new BufferedOutputStream(new FileOutputStream(myFileOutput));
							buf = new byte[1024];
							try {
							while (true) {
								if(canceller)
								{
									StatusDownload=4;
									Progression="Cancelled";
									stream.close();
									file.close();
									utils.removeFile(myFileOutput);	
									break;
								}
								int numread = stream.read(buf);
								if (numread <= 0) {
									stream.close();
									file.close();
									
									// Same 2048-byte rule. An incomplete file is not converted and
									// keeps its name for a resume.
									if (byteDone+2048>=FileSize)
									{
									Progression="Converting...";
									String MessageSortie="";
									if ("MP3".equals(mAudioType))
										{
										// Convert from flv to mp3
										flvDemuxer MonDemuxer=new flvDemuxer();
										// The flv is deleted after conversion whether or not the
										// conversion returned 0.
										String MonMP3Out=utils.GenerateOutName(mpath,Title,"."+extAudio);
										int retourConv=MonDemuxer.convert(myFileOutput,MonMP3Out);
										utils.removeFile(myFileOutput);
										myFileOutput=MonMP3Out;
										if (retourConv==0)
										{
											MessageSortie=" Complete";
											StatusDownload=2;
										}
										else
										{
											MessageSortie=" Failed (Unknown format)";
											StatusDownload=3;
										}
										}
									else
										{
										int retourConv;
										String MonAACOut;
										// Same rule as in the resume path: 34, the format
										// retrieveFilesurlMP4(true,false) fetched, selects flvDemuxer.
										// Otherwise mp4Demux is used, including for siteSource
										// other than 0, where the code is 0.
										if (valueCodeToGet==34)
										{
										// Convert to AAC
										flvDemuxer MonDemuxer=new flvDemuxer();
										MonAACOut=utils.GenerateOutName(mpath,Title,"."+extAudio);
										retourConv=MonDemuxer.convert(myFileOutput,MonAACOut);
										}
										else
										{
										// Convert from MP4 to AAC
										mp4Demux MonDemuxerMp4=new mp4Demux();
										MonAACOut=utils.GenerateOutName(mpath,Title,"."+extAudio);
										retourConv=MonDemuxerMp4.convert(myFileOutput,MonAACOut);
										}
										
										utils.removeFile(myFileOutput); // Delete downloaded file.
										myFileOutput=MonAACOut;
										if (retourConv==0)
										{
											MessageSortie=" Complete";
											StatusDownload=2;
										}
										else
										{
											MessageSortie=" Failed (Unknown format)";
											StatusDownload=3;
										}
										
									}
									
									// Calculate the real file Size
									BufferedInputStream thefile = new BufferedInputStream(new FileInputStream(myFileOutput));
									// For a local file, available() gives the bytes still unread,
									// which at the start is its length. FileSize is overwritten,
									// so SIZE reflects the converted file. If the converted file
									// is missing, the FileNotFoundException leads to status 3.
									int TheFileSize = FileSize = thefile.available();
									thefile.close();								
									
									ContentValues values = new ContentValues(14);
									
									values.put(MediaStore.MediaColumns.DISPLAY_NAME, Title);
									values.put(MediaStore.MediaColumns.TITLE,Title);
									
									values.put(MediaStore.Audio.Media.DATA,myFileOutput);
									values.put(MediaStore.Audio.Media.SIZE,TheFileSize);
									values.put(MediaStore.Audio.Media.IS_MUSIC,true);
									values.put(MediaStore.Audio.Media.IS_RINGTONE,false);
									values.put(MediaStore.Audio.Media.IS_ALARM,false);
									values.put(MediaStore.Audio.Media.YEAR,"2011");
									values.put(MediaStore.Audio.Media.ALBUM,"<unknown>");
									values.put(MediaStore.Audio.Media.ARTIST,"<unknown>");
									values.put(MediaStore.Audio.Media.COMPOSER,"<unknown>");
									values.put(MediaStore.Audio.Media.IS_NOTIFICATION,false);
									values.put(MediaStore.Audio.Media.DURATION,utils.stringToDuration(Duration));
									if ("MP3".equals(mAudioType))
										values.put(MediaStore.Video.Media.MIME_TYPE,"audio/mp3");
									else
										values.put(MediaStore.Video.Media.MIME_TYPE,"audio/aac");
									VideoDownloader.mContext.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
									// The result reads, for example, "aac Complete".
									Progression=extAudio+MessageSortie;
									}
									else
									{
									Progression="Uncomplete (Check connection)";
									StatusDownload=3;
									}
									break; // end of file
								}
								else {
									file.write(buf, 0, numread);
									// Progression
									byteDone+=numread;
									tmp1=byteDone;
									tmp=(tmp1/FileSize)*100;
									tmpProgress=Math.round(tmp) + "%";
									tmpProgress+=" (";
									tmp=byteDone/1024.0F/1024.0F;
									tmpProgress+=df.format(tmp) + " / ";
									tmp=FileSize/1024.0F/1024.0F;
									tmpProgress+=df.format(tmp) + " MB)";
									Progression=tmpProgress;
								}
							}
							} finally {
								// Also on a failed read or write, so what was written is on disk for a resume.
								stream.close();
								file.close();
							}
						} catch (IOException e) {
							// Reached on failures to connect, read, write or measure the converted
							// file; StatusDownload becomes 3.
							StatusDownload=3;
				        	Progression="Error !";
						}
					}
					else
					{
						StatusDownload=3;
						Progression="Error !";
					}
				}	
			}).start();
		}
	}
	
}
