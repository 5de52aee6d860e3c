/*
 * Holds static values shared by the app: download tuning numbers, audio quality codes, message
 * codes, storage paths and playback state values. The path constants are computed once, when the
 * class is first loaded, from the external storage directory at that moment.
 */
package com.landeza.tubetomp3;

import android.os.Environment;

//
//	Use to centralize every static variables
//
public class Constantes {
		
	// Buffering delay
	public static final float BUFFERING_DELAY = 5f;
	
	// Download thread Number
	public static final int NUM_THREAD_DOWNLOAD = 10;
	public static final int MIN_CHUNK_BEFORE_START = 5;
	
	/**
	 * The three quality codes are distinct ints, 0 to 2, so they must stay unique if compared by
	 * value.
	 */
	public static final int AUDIO_QUALITY_HD = 0;
	public static final int AUDIO_QUALITY_HQ = 1;
	public static final int AUDIO_QUALITY_SD = 2;
	
	// Messages
	public static final int PROCESS_NOP =  0;
	/**
	 * Message codes run from 0 to 3 with no repeats.
	 */
	public static final int PROCESS_DONE = 1;
	public static final int PROCESS_GOT = 2;
	public static final int PROCESS_FAIL = 3;
	
	/**
	 * Each folder path ends with a slash so a file name can be appended directly.
	 */
	public static final String FOLDER_APP = Environment.getExternalStorageDirectory().getPath()+"/TubeToMp3/";
	
	public static final String FOLDER_PLAYLIST_SD = Environment.getExternalStorageDirectory().getPath()+"/TubeToMp3/playlist/";
	
	public static final String FOLDER_CACHE = Environment.getExternalStorageDirectory().getPath()+"/TubeToMp3/cache/";
	
	public static final String FOLDER_CACHE_PIC = Environment.getExternalStorageDirectory().getPath()+"/TubeToMp3/cache/pics/";
	
	/**
	 * These two paths are literal strings, not built from the external storage directory, and use
	 * a different folder name.
	 */
	public static final String FOLDER_CACHE_XML = "/sdcard/DroidYoutubeDownloader/xml/";
	
	public static final String CACHE_FILE = "/sdcard/DroidYoutubeDownloader/tampon.aac";	
	
	public static final String CACHE_FILE_FLV = Environment.getExternalStorageDirectory().getPath()+"/TubeToMp3/cache/"+"tampon.flv";
	
	/**
	 * States are longs: 1 means playing, 0 finished.
	 */
	public static final long STATE_PLAYING  = 1L;
    public static final long STATE_FINISHED = 0L;
	
	public static final int EXIT_PARENT_ACTIVITY = 2;
	
}
