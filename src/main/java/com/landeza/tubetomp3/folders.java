/*
 * Settings screen for the video and music folder names, both relative to
 * VideoDownloader.directoryBase. On Save, each entry gets a trailing slash and is checked with
 * utils.checkmyDirectory, video first and then music. A negative result shows an error and
 * restores the saved fields. Only when both checks pass are the names written to config.dat in the
 * app directory, video on the first line, after which VideoDownloader's static fields are updated
 * and the screen closes.
 */
package com.landeza.tubetomp3;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.FileWriter;
import java.io.IOException;

public class folders extends Activity{
	
	String _videoText = "";
	String _musicText = "";
	/**
	 * These keep the values from when the screen opened, so a failed check can put them back.
	 */
	String memVideo = "";
	String memAudio = "";
	
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.folders);
		_videoText = VideoDownloader.directoryVideo;
		_musicText = VideoDownloader.directoryMusic;
		
		memVideo = _videoText;
		memAudio = _musicText;
		
        EditText myEdit = (EditText)findViewById(R.id.editVideo);
        myEdit.setText(_videoText);	
        myEdit = (EditText)findViewById(R.id.editMusic);
        myEdit.setText(_musicText);	
        
        Button cancel = (Button) findViewById(R.id.Cancel);
        // Cancel closes the screen without writing the file or changing the static fields.
        cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
        
        Button apply = (Button) findViewById(R.id.Save);
        apply.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
			        EditText myEdit = (EditText)  findViewById(R.id.editVideo);
			        String whereVideo = myEdit.getText().toString();
			        
			        // For example, "Movies" becomes "Movies/", and the field is updated to show
			        // it.
			        if(!whereVideo.endsWith("/")) {
			        	whereVideo+="/";
			        	myEdit.setText(whereVideo);
			        }
			        
			        int retour = utils.checkmyDirectory(VideoDownloader.directoryBase+whereVideo);
			        
			        // A negative result means failure; the music entry is then restored too and is
			        // never checked.
			        if(retour < 0) {
				       	   TextView myErrorText = (TextView)  findViewById(R.id.Texterror);
				           myErrorText.setText("Can't Find or Create: " + VideoDownloader.directoryBase+whereVideo);
					       myEdit = (EditText)findViewById(R.id.editVideo);
					       myEdit.setText(memVideo);
					       myEdit = (EditText)findViewById(R.id.editMusic);
					       myEdit.setText(memAudio);
			        }
			        else {
				        myEdit = (EditText) findViewById(R.id.editMusic);
				        String whereAudio = myEdit.getText().toString();
				        
				        if(!whereAudio.endsWith("/")) {
				        	whereAudio+="/";
				        	myEdit.setText(whereAudio);
				        }
				        
				        retour = utils.checkmyDirectory(VideoDownloader.directoryBase+whereAudio);
				        
				        // Only the music field is restored here; the video field keeps its
				        // normalized entry.
				        if(retour < 0) {
					       	   TextView myErrorText = (TextView)  findViewById(R.id.Texterror);
					           myErrorText.setText("Can't Find or Create: " + VideoDownloader.directoryBase+whereAudio);
						       myEdit = (EditText)findViewById(R.id.editMusic);
						       myEdit.setText(memAudio);
						       myEdit = (EditText)findViewById(R.id.editMusic);
						       myEdit.setText(memAudio);
				        }
				        else {
				    		
						    	FileWriter f;
								try {
									// Overwrites config.dat; "\r\n" separates the two names and
									// nothing follows the music name.
									f = new FileWriter(VideoDownloader.directoryBase+VideoDownloader.directoryApp +"config.dat");
									try {
									f.write(whereVideo + "\r\n");
							    	f.write(whereAudio);
									} finally {
							    	f.close();
									}
								} catch (IOException e) {
									e.printStackTrace();
								}
				     			   
							// Setting the static fields makes the new names visible to code that
							// reads them in this process, since writing the file does not change
							// them.
							VideoDownloader.directoryMusic = whereAudio;
							VideoDownloader.directoryVideo = whereVideo;
							
							finish();
				        }
			        }
			}
		});
	}
}
