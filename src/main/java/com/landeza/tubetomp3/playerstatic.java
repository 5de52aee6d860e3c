/*
 * Plays a video full screen on a black background in a VideoView with standard media controls. The
 * source is the "urltoview" Intent extra when it is present and non-empty. Otherwise it is the
 * myFileOutput path of the VideoUint passed in the same Intent.
 */
package com.landeza.tubetomp3;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.VideoView;


public class playerstatic extends Activity {

	private VideoUint mVideoUnit ;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.BLACK));
		 
		setContentView(R.layout.playerstaticxml);
		VideoView videoView = (VideoView) findViewById(R.id.surface_view);
        MediaController mediaController = new MediaController(this);
        videoView.setMediaController(mediaController);
        String urltoview = "";
      // Any failure while reading the extras is swallowed, leaving urltoview empty. That routes
      // playback to the VideoUint path, which then needs mVideoUnit to be non-null.
      try
        {
             mVideoUnit = (VideoUint) getIntent().getSerializableExtra("com.landeza.tubetomp3.VideoUint");
              urltoview = getIntent().getStringExtra("urltoview");
        }
        catch (Exception e)
        {
        	
        }
        // no explicit url: play the downloaded output file
        if (urltoview == null || urltoview.length() == 0)
        {
        	videoView.setVideoURI(Uri.parse(mVideoUnit.myFileOutput));
        }
        else
        {
        	videoView.setVideoURI(Uri.parse(urltoview));
        }
        // start may be called before preparation finishes; VideoView begins playback once the
        // video is prepared.
        videoView.requestFocus();
        videoView.start();
       
	}
	

}
