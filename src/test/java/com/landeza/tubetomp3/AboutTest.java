/*
 * Drives the About screen in the fresh storage folder from Harness. open makes the app folder and
 * builds the activity, press clicks a button by its index in the screen's layout, and mail unwraps
 * the send intent from the chooser that the click started. Each test presses its button once with
 * no log and once after creating the log, both times on the same screen.
 */
package com.landeza.tubetomp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Job 11: About's two buttons. */
public class AboutTest extends Harness {

	/**
	 * Set by open, so open must run before a test creates or checks the log.
	 */
	private File log;

	private aboutcls open() {
		new File(base, "DroidYoutubeDownloader").mkdirs();
		log = new File(base, "DroidYoutubeDownloader/youtube.log");
		return Robolectric.buildActivity(aboutcls.class).setup().get();
	}

	private static void press(aboutcls screen, int button) {
		// The content frame's first child is the screen's layout. Button 0 sends the report and
		// button 1 deletes the log.
		ViewGroup layout = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
		layout.getChildAt(button).performClick();
	}

	private static Intent mail(aboutcls screen) {
		Intent chooser = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		return mail;
	}

	@Test
	public void sendReportAttachesTheLogOnlyWhenItExists() throws Exception {
		aboutcls screen = open();
		press(screen, 0);
		assertNull(mail(screen).getParcelableExtra(Intent.EXTRA_STREAM));

		log.createNewFile();
		press(screen, 0);
		assertEquals(Uri.parse("file://" + log.getPath()), mail(screen).getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void deleteLogRemovesItAndSaysSo() throws Exception {
		aboutcls screen = open();
		press(screen, 1);
		assertNull(ShadowToast.getLatestToast());

		log.createNewFile();
		press(screen, 1);
		assertFalse(log.exists());
		assertEquals("Log file deleted", ShadowToast.getTextOfLatestToast());
	}
}
