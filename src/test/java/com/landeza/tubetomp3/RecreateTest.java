/*
 * Checks that the download list, held in VideoDownloader's static m_VideoDownload, outlives the
 * activity. A recreate keeps the same VideoUint objects and lets a running download finish. A
 * destroyed activity starts nothing that is added to the list. After a simulated process death the
 * list is rebuilt from the saved and parcelled state, and the download completes.
 */
package com.landeza.tubetomp3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import android.os.Bundle;
import android.os.Parcel;

import java.io.File;
import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import stubs.SitesServer;

/** Job 15: the download list across a recreated activity. */
public class RecreateTest extends Harness {

	@Test
	public void theListSurvivesARecreateAndTheRunningDownloadGoesOn() throws Exception {
		SitesServer.delayPerKb = 300;
		ActivityController<VideoDownloader> controller = launch();
		VideoUint unit = find(0, "guitar lesson");
		DownloadTest.queue(controller.get(), unit, VideoUint.actionTypeAudioMp3);
		waitFor(() -> unit.StatusDownload == 1);
		controller.recreate();
		// The very same object comes back after the recreate, since the list is not held by the
		// activity instance.
		assertEquals(1, downloadsList(controller.get()).getAdapter().getCount());
		assertSame(unit, download(controller.get(), 0));
		waitFor(() -> "mp3 Complete".equals(unit.Progression));
		assertArrayEquals(expected("mp3.flv.mp3"), read(unit.myFileOutput));
	}

	@Test
	public void aDestroyedActivityStartsNoMoreDownloads() throws Exception {
		ActivityController<VideoDownloader> controller = launch();
		controller.pause().stop().destroy();
		VideoUint unit = find(0, "tuning");
		unit.actionType = VideoUint.actionTypeAudioMp3;
		// Adding straight to the static list goes around the activity; after a refresh tick the
		// unit is still at status 0, so nothing from the destroyed activity picked it up.
		ArrayList<VideoUint> list = ReflectionHelpers.getStaticField(VideoDownloader.class, "m_VideoDownload");
		list.add(unit);
		waitARefreshTick();
		assertEquals(0, unit.StatusDownload);
	}

	@Test
	public void aRunningDownloadResumesInANewProcess() throws Exception {
		// The server cuts the connection after 3000 bytes, which stops the download at status 3
		// with a 3000-byte file.
		SitesServer.dropAfterBytes = 3000;
		ActivityController<VideoDownloader> controller = launch();
		VideoUint unit = find(0, "live solo");
		DownloadTest.queue(controller.get(), unit, VideoUint.actionTypeAudioMp3);
		waitFor(() -> unit.StatusDownload == 3);
		assertEquals(3000, new File(unit.myFileOutput).length());
		// The process ends while the download runs: its state is saved and parcelled, the statics go.
		unit.StatusDownload = 1;
		Bundle saved = new Bundle();
		controller.saveInstanceState(saved);
		// Writing the bundle to a Parcel and reading it back sends each VideoUint through its
		// parcel code, as a real process death would.
		Parcel parcel = Parcel.obtain();
		saved.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		Bundle restored = Bundle.CREATOR.createFromParcel(parcel);
		// With the static list cleared, the restored bundle is the only source, and the server now
		// sends the whole file.
		ReflectionHelpers.setStaticField(VideoDownloader.class, "m_VideoDownload", null);
		SitesServer.dropAfterBytes = 0;

		VideoDownloader activity = Robolectric.buildActivity(VideoDownloader.class).setup(restored).get();
		VideoUint resumed = download(activity, 0);
		// A new object shows that the unit came from the bundle, not from the old list.
		assertNotSame(unit, resumed);
		waitFor(() -> "mp3 Complete".equals(resumed.Progression));
		assertArrayEquals(expected("mp3.flv.mp3"), read(resumed.myFileOutput));
	}
}
