/*
 * Drives VideoDownloader's options menu by item title through a RoboMenu and checks Exit, Cancel
 * downloads, Settings, Home and About, plus the back key. SitesServer.delayPerKb slows the stub
 * server so that a download is still running when the menu is used. Tests wait for StatusDownload
 * 1 while a download runs and for 4 once it is cancelled, and a download still waiting in the
 * queue shows 0.
 */
package com.landeza.tubetomp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.Menu;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowLooper;

import stubs.SitesServer;

/** Jobs 9 and 17: the options menu and the back key. */
public class MenuTest extends Harness {

	/**
	 * Builds a fresh menu with onCreateOptionsMenu, finds the item whose shown title matches and
	 * passes it to onOptionsItemSelected. It then idles the looper so that dialogs or started
	 * activities are in place, and an unknown title fails the test.
	 */
	private static void choose(VideoDownloader activity, String title) {
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getTitle().toString().equals(title)) {
				activity.onOptionsItemSelected(menu.getItem(i));
				ShadowLooper.idleMainLooper();
				return;
			}
		}
		throw new AssertionError("no menu item " + title);
	}

	@Test
	public void exitAsksWhileDownloadsRunThenCancelsThemAndCloses() throws Exception {
		// The delay keeps the download going while Exit is chosen.
		SitesServer.delayPerKb = 300;
		VideoDownloader activity = start();
		VideoUint unit = find(0, "guitar lesson");
		// With a download queued, Exit asks first, and the negative button keeps the activity
		// open.
		DownloadTest.queue(activity, unit, VideoUint.actionTypeAudioMp3);
		choose(activity, "Exit");
		assertFalse(activity.isFinishing());
		assertEquals("Close", shadowOf(latestDialog()).getTitle());
		latestDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(activity.isFinishing());

		// Once the download runs, confirming Exit both finishes the activity and cancels the
		// download (status 4).
		waitFor(() -> unit.StatusDownload == 1);
		choose(activity, "Exit");
		latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(activity.isFinishing());
		waitFor(() -> unit.StatusDownload == 4);
	}

	@Test
	public void exitWithoutDownloadsCloses() throws Exception {
		VideoDownloader activity = start();
		choose(activity, "Exit");
		assertTrue(activity.isFinishing());
	}

	@Test
	public void cancelDownloadsStopsTheRunningOnes() throws Exception {
		SitesServer.delayPerKb = 300;
		VideoDownloader activity = start();
		VideoUint unit = find(0, "tuning");
		DownloadTest.queue(activity, unit, VideoUint.actionTypeVideo);
		// Waiting until the progress text ends with its size in MB means data is flowing before
		// the cancel comes.
		waitFor(() -> unit.Progression.endsWith("MB)"));
		choose(activity, "Cancel downloads");
		waitFor(() -> unit.StatusDownload == 4);
		assertFalse(activity.isFinishing());
	}

	@Test
	public void cancelDownloadsAlsoCancelsTheWaitingOnes() throws Exception {
		// The third of the three queued downloads is still waiting (status 0) when the cancel
		// comes.
		VideoDownloader activity = queueThreeSlowDownloads();
		assertEquals(0, download(activity, 2).StatusDownload);
		choose(activity, "Cancel downloads");
		waitFor(() -> download(activity, 0).StatusDownload == 4 && download(activity, 1).StatusDownload == 4);
		// A refresh tick lets the progress text catch up; all three, the waiting one included,
		// then read "Cancelled".
		waitARefreshTick();
		for (int i = 0; i < 3; i++) {
			assertEquals("Cancelled", download(activity, i).Progression);
		}
	}

	@Test
	public void settingsHomeAndAboutOpenTheirScreens() throws Exception {
		VideoDownloader activity = start();
		choose(activity, "Settings");
		assertEquals(folders.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		choose(activity, "Home");
		Intent home = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, home.getAction());
		// Home opens the vendor page as a VIEW intent rather than a screen of the app.
		assertEquals("http://www.vendor.example", home.getDataString());
		choose(activity, "About");
		assertEquals(aboutcls.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void backHidesTheAdBubbleFirstThenGoesBack() throws Exception {
		// The first back press leaves the activity open and only the second finishes it.
		VideoDownloader activity = start();
		activity.onBackPressed();
		assertFalse(activity.isFinishing());
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}
}
