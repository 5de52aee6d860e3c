/*
 * Shows the about layout and offers two handlers, each taking a View so it can serve as a click
 * handler, that act on youtube.log in the folder formed by VideoDownloader's static directoryBase
 * plus directoryApp. One sends the log by email through a chooser and the other deletes it.
 */
package com.landeza.tubetomp3;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import java.io.File;

public class aboutcls extends Activity{

    
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.about);
	}
	
	public void sendReport(View v) 
	{
		// Create custom email intent and launch
		final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		emailIntent.setType("text/plain");
		
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { "contact@mail.example" });
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,"Droid Youtube Downloader Log");
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "See log in attachment");

		// Plain concatenation, so this is a valid path only if directoryBase plus directoryApp
		// ends with a separator.
		String strFile = VideoDownloader.directoryBase +VideoDownloader.directoryApp+"youtube.log";
		
		// The attachment is added only when the log exists; otherwise the mail carries just the
		// text.
		if(new File(strFile).exists())
		{
			Uri path = Uri.parse("file://"+strFile);
			emailIntent.putExtra(Intent.EXTRA_STREAM, path);
		}

		// If launching fails, the exception is printed and the screen stays as it was.
		try {
			startActivity(Intent.createChooser(emailIntent, "Send mail..."));
		} catch (ActivityNotFoundException ex) {
			ex.printStackTrace();
		}
	}
	
	public void deleteLog(View v) 
	{
		try 
		{
			File file = new File(VideoDownloader.directoryBase +VideoDownloader.directoryApp+"youtube.log");
			// When there is no log file, nothing happens and no toast is shown.
			if(file.exists()) {
				file.delete();
				Toast.makeText(this, "Log file deleted", Toast.LENGTH_LONG).show();
			}
		} catch (ActivityNotFoundException ex) {
			ex.printStackTrace();
		}
	}	
}
