/*
 * Checks the Downloads tab actions by status. clickDownload opens a row's action list, and pick
 * chooses an item whose meaning depends on the unit's status. delayPerKb slows the stub server so
 * a download is still running when it is cancelled. dropAfterBytes cuts the connection to leave a
 * partial file at status 3. Each is reset to 0 before the step that needs a normal transfer.
 * Status 4 with "Cancelled" is the cancelled state.
 */
package com.landeza.tubetomp3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.io.File;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import stubs.SitesServer;

/** Job 8: the actions of the Downloads tab, by status. */
public class DownloadsTabTest extends Harness {

	private VideoUint queued(VideoDownloader activity, int site, String query, int actionType) {
		VideoUint unit = find(site, query);
		DownloadTest.queue(activity, unit, actionType);
		return unit;
	}

	@Test
	public void cancelThenDownloadTheCancelledAsMp3ThenPlayShowAndRemove() throws Exception {
		SitesServer.delayPerKb = 300;
		VideoDownloader activity = start();
		VideoUint unit = queued(activity, 0, "guitar lesson", VideoUint.actionTypeAudioMp3);
		// A Progression ending in "MB)" shows bytes are arriving, so the cancel hits a running
		// download.
		waitFor(() -> unit.Progression.endsWith("MB)"));
		clickDownload(activity, 0);
		pick(0);
		waitFor(() -> unit.StatusDownload == 4);
		assertEquals("Cancelled", unit.Progression);
		// After the cancel, the Music folder holds no file.
		assertEquals(0, new File(base, "Music").list().length);

		SitesServer.delayPerKb = 0;
		clickDownload(activity, 0);
		// On a cancelled unit, item 1 downloads it again as MP3.
		pick(1);
		waitFor(() -> "mp3 Complete".equals(unit.Progression));
		assertArrayEquals(expected("mp3.flv.mp3"), read(unit.myFileOutput));

		clickDownload(activity, 0);
		// On a complete unit, item 0 plays in playerstatic with an empty urltoview, item 2 shows a
		// toast ending in the file path, and item 1 removes the row.
		pick(0);
		Intent play = shadowOf(activity).getNextStartedActivity();
		assertEquals(playerstatic.class.getName(), play.getComponent().getClassName());
		assertEquals("", play.getStringExtra("urltoview"));
		clickDownload(activity, 0);
		pick(2);
		assertTrue(ShadowToast.getTextOfLatestToast().endsWith(unit.myFileOutput));
		clickDownload(activity, 0);
		pick(1);
		assertEquals(0, downloadsList(activity).getAdapter().getCount());
	}

	@Test
	public void cancelAndRemoveStopsTheDownloadAndDropsIt() throws Exception {
		SitesServer.delayPerKb = 300;
		VideoDownloader activity = start();
		VideoUint unit = queued(activity, 0, "tuning", VideoUint.actionTypeVideo);
		waitFor(() -> unit.Progression.endsWith("MB)"));
		clickDownload(activity, 0);
		// Item 1 on a running unit removes its row at once. The test then waits for status 4 and
		// checks the partial file was deleted.
		pick(1);
		assertEquals(0, downloadsList(activity).getAdapter().getCount());
		waitFor(() -> unit.StatusDownload == 4);
		assertFalse(new File(unit.myFileOutput).exists());
	}

	@Test
	public void retryResumesFromTheBytesDone() throws Exception {
		SitesServer.dropAfterBytes = 3000;
		VideoDownloader activity = start();
		VideoUint unit = queued(activity, 0, "tuning", VideoUint.actionTypeVideo);
		waitFor(() -> unit.StatusDownload == 3);
		assertEquals("Uncomplete (Check connection)", unit.Progression);
		// The partial file holds exactly the 3000 bytes sent. Retry with item 0 resumes from
		// there, and the whole file must match.
		assertEquals(3000, new File(unit.myFileOutput).length());

		SitesServer.dropAfterBytes = 0;
		clickDownload(activity, 0);
		pick(0);
		waitFor(() -> "Video Complete".equals(unit.Progression));
		assertArrayEquals(media("aac.mp4"), read(unit.myFileOutput));
	}

	@Test
	public void retryAsMp3AfterAFailedVideo() throws Exception {
		SitesServer.dropAfterBytes = 3000;
		VideoDownloader activity = start();
		VideoUint unit = queued(activity, 0, "tuning", VideoUint.actionTypeVideo);
		waitFor(() -> unit.StatusDownload == 3);

		SitesServer.dropAfterBytes = 0;
		clickDownload(activity, 0);
		// On an errored video, item 2 retries it as MP3, which moves the output to the Music
		// folder with .mp3.
		pick(2);
		waitFor(() -> "mp3 Complete".equals(unit.Progression));
		assertEquals(base + "/Music/Guitar tuning in five minutes.mp3", unit.myFileOutput);
		assertArrayEquals(expected("mp3.flv.mp3"), read(unit.myFileOutput));
	}
}
