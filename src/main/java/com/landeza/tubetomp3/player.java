/*
 * Plays a video full screen for a VideoUint passed in the Intent, behind a spinner dialog.
 * onCreate builds the dialog and starts a Handler that polls every 100 ms on the UI thread. The
 * handler calls retrieveFilesurlMP4, then either streams the resulting link directly or starts a
 * background thread that copies it into a temp file while reporting progress. When a playable URL
 * is known and the surface exists, playVideo builds a MediaPlayer on that surface, and onPrepared
 * dismisses the dialog and starts playback. The download thread and the handler share the volatile
 * buffered and cancelStream fields.
 */
package com.landeza.tubetomp3;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.URLUtil;
import android.widget.MediaController;
import android.widget.Toast;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class player extends Activity implements MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener, 
    MediaPlayer.OnPreparedListener, SurfaceHolder.Callback, MediaController.MediaPlayerControl  {

       
        private final String TAG = "player";
        private SurfaceView mPreview;
        private SurfaceHolder holder;
        private boolean loaded = false;
        /**
         * Stays empty until a playable location is known. The handler starts playback as soon as
         * this is non-empty and mReady is true.
         */
        private String mVideoURL = "";
        /**
         * Set by surfaceCreated. The handler waits for it because playVideo attaches the display
         * to holder.
         */
        private boolean mReady = false;
        private int mVideoWidth;
        private int mVideoHeight;
        /**
         * Makes sure the link lookup inside the polling handler runs once.
         */
        private boolean firstLaunch = false;
        private MediaPlayer mMediaPlayer;
        private VideoUint mVideoUnit;
        private static final int DIALOG_PROGRESS = 4; 
		private Handler mProgressHandler; 
		/**
		 * Each player activity has its own. onCreate and the handler assume it was built by
		 * showDialog.
		 */
		private ProgressDialog mProgressDialog;
		/**
		 * Handler stage: 0 before the first tick, 1 while the link is still to be fetched, 2 after
		 * the lookup has run.
		 */
		private int StatusCurrent = 0;
 		/**
 		 * Last buffering percentage reported by MediaPlayer, shown by the handler in stages 1 and
 		 * 2.
 		 */
 		private int mPercent = 0;
 
		private MediaController mMediaController;
		/**
		 * Download progress from 0 up, written by the download thread and read by the handler; -1
		 * means the link or download failed. It is volatile so the UI thread sees the thread's
		 * writes.
		 */
		private volatile int buffered = 0;
		/**
		 * When set true, the download loop stops at its next pass. A new download clears it.
		 */
		private volatile boolean cancelStream = false;

		
		@Override
		protected Dialog onCreateDialog(int id) {

			switch (id) {
			case DIALOG_PROGRESS:

		
				// Spinner with no fixed progress. The handler rewrites its title and message on
				// each tick.
				mProgressDialog = new ProgressDialog(player.this);

				mProgressDialog.setIcon(R.drawable.info);
				mProgressDialog.setTitle("Fetching video...");
				mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				mProgressDialog.setIndeterminate(true);
				mProgressDialog.setMessage("");

				return mProgressDialog;
			default:
				return null;
			}

		}
        /** Called when the activity is first created. */
        @Override
        public void onCreate(Bundle savedInstanceState) {
        
        	mReady = false;
            super.onCreate(savedInstanceState);
    
         		
            requestWindowFeature(Window.FEATURE_NO_TITLE);
    
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
                                 WindowManager.LayoutParams.FLAG_FULLSCREEN);
    
            mVideoUnit = (VideoUint) getIntent().getSerializableExtra("com.landeza.tubetomp3.VideoUint");
         
            setContentView(R.layout.player);
            mPreview = (SurfaceView) findViewById(R.id.surface);
            holder = mPreview.getHolder();
            holder.addCallback(this);
            holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
       
            StatusCurrent = 0;
			// Order matters here: the handler must exist and showDialog must have built
			// mProgressDialog before the first message, since handleMessage uses both.
			SetDialogProgressHandler();
			showDialog(DIALOG_PROGRESS);
			mProgressDialog.setProgress(0);
			mProgressHandler.sendEmptyMessage(0);

       
        }
        
    	/**
    	 * Polls every 100 ms. StatusCurrent moves 0 -> 1 -> 2, and the link is fetched once,
    	 * guarded by firstLaunch. Rescheduling stops when playVideo is called, which needs both a
    	 * non-empty mVideoURL and mReady, when there is nothing to play, or when the activity is
    	 * destroyed.
    	 */
    	private void SetDialogProgressHandler() {
    		mProgressHandler = new Handler() {

    			@Override
    			public void handleMessage(Message msg) {
    				super.handleMessage(msg);

    				if (StatusCurrent == 0) {
    					mProgressDialog.setTitle("Fetching video...");
    					mProgressDialog.setMessage("retrieving file link");
    					StatusCurrent = 1;
    				

    					mProgressHandler.sendEmptyMessageDelayed(0, 100);

    				} else

    				{

    					if (StatusCurrent == 1) {

    						mProgressDialog.setTitle("Buffering video...");
    						mProgressDialog.setMessage("Buffering: "+ mPercent +"%");

    					} else {
    					 
    					
    						
    						mProgressDialog.setTitle("Buffering video...");
    						mProgressDialog.setMessage("Buffering: "+ mPercent +"%");
    						

    					}
    					
    					if (mVideoURL.length() > 0) {
    						if (mReady == true) {
    							playVideo();
    						} else
    							mProgressHandler.sendEmptyMessageDelayed(0, 100);

    					} else {
    						if (!firstLaunch) {
    							firstLaunch = true;
    							cancelStream = false;
 								// Called on the UI thread, and fileURL is read right after it
 								// returns, so the link must be set by the time this call ends.
 								mVideoUnit.retrieveFilesurlMP4(false, true);
 								// sources 0 and 3 are streamed directly, others go through a temp file
     							if (	(mVideoUnit.siteSource == utils.SITE_YOUTUBE)  || (mVideoUnit.siteSource == utils.SITE_METACAFE) ) {
      								mVideoURL = mVideoUnit.fileURL;
    							} else {
  								downloadTempMovie(mVideoUnit.fileURL);
    							}
    							StatusCurrent = 2;
        						mProgressHandler.sendEmptyMessageDelayed(0, 100);
     							
    						} else {
    						
    							if (	(mVideoUnit.siteSource == utils.SITE_YOUTUBE)  || (mVideoUnit.siteSource == utils.SITE_METACAFE) ) {
    								// The link lookup found nothing to stream.
    								buffered = -1;
    							} else {
    								// Playback starts on the partly written temp file once 10% is
    								// in: with a 2,000,000-byte file, that is after 200,000 bytes.
    								// If the dialog is no longer showing, the download stops and
    								// whatever has been written is played.
    								if (buffered >= 10) {
    									mVideoURL = VideoDownloader.directoryBase + VideoDownloader.directoryApp + "temp.mp4";
    								}
    								if (mProgressDialog.isShowing()) {
    									mProgressDialog.setMessage("Buffering: "+ buffered +"%");
									} else {
										cancelStream = true;
										mVideoURL = VideoDownloader.directoryBase + VideoDownloader.directoryApp + "temp.mp4";
									}
								}
								// A failed link lookup or temp download leaves nothing to play.
								if (buffered < 0) {
									Toast.makeText(player.this, "Can't play this file!", Toast.LENGTH_LONG).show();
									finish();
									return;
								}
								mProgressHandler.sendEmptyMessageDelayed(0, 100);
    						}
    					}
    				}
    			}
    		};

    	}
    	
    	/**
    	 * Deletes the temp file and ignores any failure, such as the file not existing.
    	 */
    	public void tryRemoveFileTemp() {
			try {
				utils.removeFile(VideoDownloader.directoryBase + VideoDownloader.directoryApp + "temp.mp4");
			} catch (Exception e) {

			}
		}
		
		/**
		 * downloads the file to the temp file in a background thread. A missing link or a failed
		 * download sets buffered to -1.
		 * @param in_UrlFile
		 */
		
    	public void downloadTempMovie(final String in_UrlFile ) {
    
    			new Thread(new Runnable() {
    		
    				@Override
    				public void run() {
    					// Reset before connecting so the handler reads 0 until data arrives.
    					buffered = 0;
    					boolean isNetworkUrl = URLUtil.isNetworkUrl(in_UrlFile);
    		
    					try {
    						// check file is possible to download?
    						if (isNetworkUrl) {
    					
    						URL url = new URL(in_UrlFile);
    							URLConnection cn = url.openConnection();
    							cn.connect();

    							InputStream stream = cn.getInputStream();
    							if (stream == null) {
    							
    								throw new RuntimeException("stream is null");
    							}
    							int FileSize = cn.getContentLength(); //get im bytes the length of file
    							int percent = 0;

    							// An unknown or zero length becomes 1 so the percentage stays
    							// finite. The percentage then passes 10 on the first chunk, so
    							// playback is attempted almost at once.
    							if (FileSize <= 0) {
    								FileSize = 1; //percent protect
    							}
    						
    							// Any previous temp file is removed before the new one is opened
    							// for writing.
    							tryRemoveFileTemp();
    							
    							int bytesRead = 0;
    							cancelStream = false;
    				
    							BufferedOutputStream file = new BufferedOutputStream(
    									new FileOutputStream(VideoDownloader.directoryBase + VideoDownloader.directoryApp + "temp.mp4"));
    				
    									byte[] buf = new byte[128];
    							try {
    							// Runs until end of stream or until cancelStream is set by finish,
    							// onDestroy or the handler. Both streams are closed in finally
    							// either way.
    							while (!cancelStream) {
    					
    								int numread = stream.read(buf);
    								if (numread <= 0) {
    									break;
    								}

    								file.write(buf, 0, numread);
    						
    								bytesRead += numread;
    								float tmp = bytesRead;
    								// Worked example: 200,000 of 2,000,000 bytes gives 10.
    								tmp = (tmp / FileSize) * 100;
    								percent = Math.round(tmp);
    								buffered = percent;

    							}
    							} finally {
    							stream.close();
    							file.close();
    							}

    						} else {
    							buffered = -1;
    						}

    					} catch (IOException e) {
    						buffered = -1;
    					}
    				}
    			}).start();

    		}
    	
    	 @Override
    	 public void  onBufferingUpdate(MediaPlayer mediaPlayer, int percent) {
    	      Log.d(TAG, "onBufferingUpdate percent:" + percent);
    	      mPercent = percent;
   	    	mProgressDialog.setMessage("Buffering: "+ mPercent +"%");
    	 }
    	 
    	 @Override
    	 public void onCompletion(MediaPlayer mediaPlayer) {
    	         finish();
    	    	 
    	          Log.d(TAG, "onCompletion called");
    	 }
    	 
    	 @Override
    	 public void onPrepared(MediaPlayer mediaplayer) {
    	      Log.d(TAG, "onPrepared called");
    	      mVideoWidth = mMediaPlayer.getVideoWidth();
    	        mVideoHeight = mMediaPlayer.getVideoHeight();
    	        if (mVideoWidth != 0 && mVideoHeight != 0) {

    	        	if(mVideoWidth > 480){
        				mVideoWidth = 480;
        			}
    	        	mProgressDialog.dismiss();
    	        	mMediaPlayer.start();
    	        }
    	
    	         
    	         
    	 }
    	 
    	 @Override
    	 public void surfaceChanged(SurfaceHolder surfaceholder, int i, int j, int k) {
    	      Log.d(TAG, "surfaceChanged called");
    	         
    	 }

    	 @Override
    	 public void surfaceDestroyed(SurfaceHolder surfaceholder) {
    	      Log.d(TAG, "surfaceDestroyed called");
    	 }

    	 @Override
    	 public void surfaceCreated(SurfaceHolder holder) {
    	      Log.d(TAG, "surfaceCreated called");
    	      // This flag is what lets the polling handler call playVideo.
    	      mReady = true;

    	 }



    	 /**
    	  * A setup failure shows the toast below and closes the player. An empty URL shows the toast,
    	  * and its setup then fails too.
    	  */
    	 private void playVideo() {

    		 if (mVideoURL=="")
    		 {
    			  Toast.makeText(this,"Can't play this file!", Toast.LENGTH_LONG).show();
    		 }
    	 try {
    	    mMediaPlayer = new MediaPlayer();
    	       mMediaPlayer.setDataSource(mVideoURL);
    	    mMediaPlayer.setDisplay(holder);
    	       mMediaPlayer.setScreenOnWhilePlaying(true);
    	       // prepare blocks the UI thread until the source is ready or fails, and any failure
    	       // closes the player.
    	       mMediaPlayer.prepare();
    	 } catch (Exception e) {
    		 Toast.makeText(this,"Can't play this file!", Toast.LENGTH_LONG).show();
    		 finish();
    		 return;
    	 }

    	  // Listeners and the audio stream type are set only after prepare succeeds.
    	  mMediaPlayer.setOnBufferingUpdateListener(this);
    	  mMediaPlayer.setOnCompletionListener(this);
    	  mMediaPlayer.setOnPreparedListener(this);
    	  mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
  
       
    	 }
        @Override
        protected void onDestroy()
        {
        	
    		super.onDestroy();
    		try
        	{
        		// Stops the background download loop and the polling.
        		cancelStream =true;//const in downloader
        		mProgressHandler.removeMessages(0);
    	        
            	// Releasing and nulling the player frees it. Exceptions here are swallowed so
            	// teardown always completes.
            	if (mMediaPlayer!=null)
            	{
            		mMediaPlayer.release();
            		mMediaPlayer = null;
            	}
        	}
        	catch (Exception e)
        	{
        		
        	}
        }
        @Override
        public void finish()//add your steps before exit the Activity
        { 
        	// mMediaPlayer is null until playVideo creates it, and stop throws in some player
        	// states. The catch absorbs both cases so super.finish always runs.
        	try
        	{
        		cancelStream =true;//const in downloader
    	        
            	
              	mMediaPlayer.stop();
        	}
        	catch (Exception e)
        	{
        		
        	}
        	 super.finish();
        }



		/**
		 * These MediaPlayerControl methods report no pause or seeking and zero position, duration,
		 * buffer and session, and the control calls do nothing.
		 */
		@Override
		public boolean canPause() {
			return false;
		}


		@Override
		public boolean canSeekBackward() {
			return false;
		}


		@Override
		public boolean canSeekForward() {
			return false;
		}


		@Override
		public int getBufferPercentage() {
			return 0;
		}


		@Override
		public int getCurrentPosition() {
			return 0;
		}


		@Override
		public int getDuration() {
			return 0;
		}


		@Override
		public boolean isPlaying() {
			return false;
		}


		@Override
		public void pause() {
			
		}


		@Override
		public void seekTo(int arg0) {
			
		}


		@Override
		public void start() {
			
		}


		@Override
		public int getAudioSessionId() {
			return 0;
		}

}
