/*
 * Covers VideoDownloader's start: its three tabs, the disclaimer shown while config.dat is
 * missing, and the folders read from config.dat when it exists. Accepting the disclaimer writes
 * config.dat under DroidYoutubeDownloader and keeps the activity open, while declining finishes
 * it. When config.dat is present, its first line becomes the video folder and its second the music
 * folder, and both are created under base.
 */
package com.landeza.tubetomp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.TabHost;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

/** Job 1: the start, the disclaimer and the folders of config.dat. */
public class StartTest extends Harness {

	@Test
	public void firstStartShowsTheDisclaimerOverTheTabsAndAcceptWritesConfig() {
		VideoDownloader activity = Robolectric.buildActivity(VideoDownloader.class).setup().get();
		TabHost tabs = (TabHost) activity.findViewById(R.id.tabhost);
		// Tabs are found by tag; the tag "Find Video" carries the label "Find".
		assertEquals("Find", shadowOf(shadowOf(tabs).getSpecByTag("Find Video")).getIndicatorLabel());
		assertEquals("Results", shadowOf(shadowOf(tabs).getSpecByTag("Results")).getIndicatorLabel());
		assertEquals("Downloads", shadowOf(shadowOf(tabs).getSpecByTag("Downloads")).getIndicatorLabel());

		AlertDialog disclaimer = latestDialog();
		assertTrue(disclaimer.isShowing());
		assertEquals("Disclaimer", shadowOf(disclaimer).getTitle());
		File config = new File(base, "DroidYoutubeDownloader/config.dat");
		// config.dat is written when the disclaimer is accepted, not before.
		assertFalse(config.exists());
		disclaimer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(config.exists());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void declineCloses() {
		VideoDownloader activity = Robolectric.buildActivity(VideoDownloader.class).setup().get();
		latestDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void configFoldersAreTakenAndCreated() throws Exception {
		File app = new File(base, "DroidYoutubeDownloader");
		app.mkdirs();
		// The two lines are the video folder, then the music folder, each ending in '/'.
		Files.write(new File(app, "config.dat").toPath(), "Films/\nTunes/\n".getBytes());
		VideoDownloader activity = Robolectric.buildActivity(VideoDownloader.class).setup().get();
		assertEquals("Films/", VideoDownloader.directoryVideo);
		assertEquals("Tunes/", VideoDownloader.directoryMusic);
		assertTrue(new File(base, "Films").isDirectory());
		assertTrue(new File(base, "Tunes").isDirectory());
		assertFalse(activity.isFinishing());
	}
}
