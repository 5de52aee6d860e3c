package com.landeza.tubetomp3;

import android.app.Activity;
import android.os.Bundle;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ShortBuffer;

/**
 * Every member is static, so callers use these helpers without an instance of this Activity.
 */
public class utils extends Activity {	
	
	static
	{
		// The native library loads when the class initialises, so every native method below is
		// bound before its first call.
		System.loadLibrary("videoDownloaderLib");
	
	}
	 public static final int SITE_YOUTUBE			= 0;
	 public static final int SITE_GOOGLE			= 1;
	 public static final int SITE_DAILYMOTION		= 2;	  
	 public static final int SITE_METACAFE 			= 3;	  
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);	    	    
	}
	
	/**
	 * replace  some undesired char
	 * @param inString
	 * @return
	 */
	public static String ReplaceChar(String inString)
	{
		return inString.replace(" ", "+");
		
	}
	
	/**
	 * convert a "minutes:seconds" string to milliseconds
	 * @param inString
	 * @return
	 */
	public static long stringToDuration(String inString)
	{
		long result = 0;
		String[] timeValue  = null;

		long minutes = 0;
		long seconds = 0;				
		
		// An empty string or one without a ":" gives 0. Fields after the second are ignored, so
		// "1:02:03" gives 62000 ms. Non-numeric parts throw NumberFormatException.
		if (inString.length()==0) 
			result = 0;
		else
		{			
			timeValue = inString.split(":");
			if (timeValue.length >=2)
			{
				minutes = Long.parseLong(timeValue[0]);
				seconds = Long.parseLong(timeValue[1]);
				// Example: "3:25" gives (3*60+25)*1000 = 205000 ms.
				result = (minutes * 60 +seconds)*1000;				
			}
		}
		return result;
			
	}
	
	
	/**
	 * Returns the text between the first deb and the next end after it, or "" when either is
	 * absent. Example: ("a[b]c", "[", "]") gives "b".
	 */
	public static String rGetString(String inString, String deb, String end)
	{
		String result = "";
		int found;
		int foundlastIndex;
		found = inString.indexOf(deb, 0);
		if (found >= 0)
		{
			found = found + deb.length();
		
			foundlastIndex = inString.indexOf(end,found);
			if (foundlastIndex > 0)
			{
				result = inString.substring(found, foundlastIndex);
			}
		}
		
		return result;
	}
	
	/**
	 * is a string already exist in other string
	 * @param inString
	 * @param inToFind
	 * @return
	 */
	public static boolean checkStrExist(String inString, String inToFind)
	{		
		int result = inString.indexOf (inToFind, 0);
		if (result>=0) 
			return true;		
		else 
			return false;
	}
	
	/**
	 * get string from stream, each line followed by "\n"
	 * @param is
	 * @return
	 * @throws IOException
	 */
	public static String convertStreamToString(InputStream is) throws IOException {
		
	    if (is != null) {
	        StringBuilder sb = new StringBuilder();
	        try {
	            BufferedReader reader = new BufferedReader(
	                    new InputStreamReader(is, "UTF-8"));
	            String line;
	            // readLine drops the line terminators and "\n" is added back, so CRLF input comes
	            // out as LF and non-empty output always ends with "\n".
	            while ((line = reader.readLine()) != null) {
	                sb.append(line).append("\n");
	            }
	        } finally {
	            // The stream is closed here, even when reading throws, so the caller must not
	            // reuse it.
	            is.close();
	        }
	        return sb.toString();
	    } else {        
	        return "";
	    }
	}
	
	/**
	 * check if the name send in Param exist or not
	 * @param inFilename
	 * @return
	 *  1 : if exist 
	 *  0 : if not exist 
	 */
	public static int checkmyFile (String inFilename)
	{
		File	sdFile;				
		
		sdFile	= new File(inFilename);
		if(!sdFile.exists()) 
		{
			return 0; 
		}
		else return 1;					
	}
	
	/**
	 * check if the directory send in Param exist or not
	 * create if not exist
	 * @param inDirectory
	 * @return
	 *  1 : if already exist 
	 *  0 : if created 
	 *  -1 : if not exist but can't create directory 
	 */
	public static int checkmyDirectory (String inDirectory)
	{
		File	sddir;		
		sddir	= new File(inDirectory);
		if(!sddir.exists()) 
		{
			// mkdirs also creates missing parent directories.
			if (!sddir.mkdirs()) return -1;				
			return 0;
		}
		else return 1;		
	}
	
	
	/**
	 * generate the Name
	 * sample : the name given is "toto" the ext =".mp3"
	 * the result would be : toto.mp3
	 * if toto.mp3 already exist 
	 * the returned name would be : toto(1).mp3
	 * if it also exist
	 * the returned name would be : toto(2).mp3
	 * etc ...
	 * @param inDirectory
	 * @param inName
	 * @param inExt
	 * @return
	 */
	public static String GenerateOutName (String inDirectory, String inName, String inExt)
	{		
		String constructedName;
		File	sddir;
		boolean retour			= false;
		int iterator			= 1;		
		
		// Parts are joined with no separator, so inDirectory must end with one. Example: "/sd/",
		// "toto", ".mp3" gives "/sd/toto.mp3", then "/sd/toto(1).mp3". No file is created, so the
		// name is not reserved.
		constructedName = inDirectory;	
		constructedName = constructedName + inName;
		constructedName = constructedName + inExt ; 
		sddir	= new File(constructedName);
		retour = sddir.exists();
		
		while (retour)
		{		
			constructedName = inDirectory;
			constructedName = constructedName + inName;
			constructedName =  constructedName + "("+iterator+")" ;
			constructedName = constructedName + inExt;			
			sddir	= new File(constructedName);
			retour = sddir.exists();
			iterator++;
		}
				
		return constructedName;
	}
//------------------------------------------------------------------------
	public static String formatTitle(String inTitle)
	{
		String temp = inTitle;
		
		try
		{
			// Disallowed characters become spaces before trim, so ones at either end disappear.
			temp = temp.replaceAll("[^a-zA-Z0-9 éèàçù-]"," "); 
			temp = temp.trim();
			if (temp.length()>58)
			{
				// Titles over 58 characters are cut to 55 plus "...", exactly 58. A 70-character
				// title ends as 58.
				temp = temp.substring(0, 55).concat("...");
			}
		}
		catch(Exception e){}
			
		return temp;
	}
		
	
	public static void removeFile (String inDirectory)
	{
		File	sddir;		
		boolean retour	= false;
		
		sddir = new File(inDirectory);
		
		retour = sddir.exists();
		
		if (retour)
			sddir.delete();
	}
	
	//native method 
	public static native String getSourceFromPage(String inText);  
	
	public static String replaceUnwantedString(String inString)
	{ 
			
		// \r and \n become the NUL character rather than being removed. trim strips NULs only at
		// the ends, because it drops every char up to U+0020.
		return inString.replaceAll("<b>", "")				 
				 .replaceAll("</b>", "")
				 .replaceAll("&amp;", "&")
				 .replaceAll("&quot;", "\"")
				 .replaceAll("<em>", "")
				 .replaceAll("</em>", "")
				 .replaceAll("</em>", "")
				 .replaceAll("</em>", "")
				 .replace('\r','\0')
				 .replace('\n','\0')
				 .trim()
				 ;
	}
	
	public static String decodeHTML(String inString)
	{ 
			
		// %25 is decoded last, so "%253A" becomes "%3A", not ":".
		return inString.replaceAll("%3A", ":")
				 .replaceAll("%2F", "/")
				 .replaceAll("%2E", ".")
				 .replaceAll("%3F", "?")
				 .replaceAll("%3D", "=")
				 .replaceAll("%26", "&")
				 .replaceAll("%3a", ":")
				 .replaceAll("%2f", "/")
				 .replaceAll("%3f", "?")
				 .replaceAll("%3d", "=")
				 .replaceAll("%26", "&")
				 .replaceAll("%5B", "[")
				 .replaceAll("%5D", "]")
				 .replaceAll("%20", " ")
				 .replaceAll("%25", "%");
		 	
	}
	
	public static String encodeHTML(String inString)
	{ 
			
		return inString.replaceAll(":", "%3A")
				 .replaceAll("/", "%2F")
				 .replaceAll("=", "%3D")
				 .replaceAll("&", "%26");
		 	
	}
	
	 /**
	  * Get source code from url
	  * @param inText
	  * @return
	  * @throws IOException
	  */
	public static String getSourceURL(String inText) throws IOException 
	{ 
		return getSourceFromPage(inText);			
	}
		
	
	
	public static native String getVideoLinkFromPage(String inHTML);
	
	public static native String getVideoLinkFromYoutube(String inURL, int inMode);
	/**
	 * 
	 * @param inURL the youtube page url
	 * @param inMode the wanted mode 
	 * @return
	 * @throws IOException
	 */
	public static String getLinkYoutube(String inURL, int inMode) throws IOException 
	{ 		
		return getVideoLinkFromYoutube(inURL,inMode);		
	}
	
	public static native String getVideoLinkFromYoutubeSrc(String inURL, int inMode);	
	public static String getLinkYoutubeFromSource(String inSrc, int inMode) throws IOException 
	{ 		
		return getVideoLinkFromYoutubeSrc(inSrc,inMode);		
	}
	
	public static native String getSourceFromPageYoutube(String inText);
	
	public static native int getRemoteFileSize(String inURL);
	
	public static native int downloadRange(String inURL, ShortBuffer inCacheBuffer,  String startIndex, String endIndex ) ;
	
	
	public static void appendLog(String text, String logFileName) 
	{       
		// The file is opened, appended with text plus a newline, and closed on every call. IO
		// errors are printed, not thrown.
		File logFile = new File(VideoDownloader.directoryBase + VideoDownloader.directoryApp + logFileName ); 
	   if (!logFile.exists())
	   {
	      try
	      {
	         logFile.createNewFile();
	      } 
	      catch (IOException e)
	      {	         
	         e.printStackTrace();
	      }
	   }
	   try
	   {
	      //BufferedWriter for performance, true to set append to file flag
	      BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, true)); 
	      try
	      {
	      buf.append(text);
	      buf.newLine();
	      }
	      finally
	      {
	      buf.close();
	      }
	   }
	   catch (IOException e)
	   {	      
	      e.printStackTrace();
	   }
	}
}
