/*
 * Covers player, which previews a search result through a MediaPlayer drawn on a SurfaceView, and
 * playerstatic, which plays a file or an address in a VideoView. ShadowMediaPlayer is told
 * beforehand which data source to accept or reject, and the surface callbacks are fired by hand.
 * The tests read the private mMediaPlayer field to see what was played and in which state. A site
 * 0 result plays its link directly, while a site 2 result is first written to temp.mp4 under the
 * app folder and played from there.
 */
package com.landeza.tubetomp3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.VideoView;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 13 and 14: the preview player and the player of downloaded files. */
public class PlayerTest extends Harness {

	/** Opens the preview and lets its surface appear. */
	private static ActivityController<player> open(VideoUint unit) {
		Intent intent = new Intent().putExtra("com.landeza.tubetomp3.VideoUint", unit);
		ActivityController<player> controller = Robolectric.buildActivity(player.class, intent).setup();
		SurfaceView surface = (SurfaceView) controller.get().findViewById(R.id.surface);
		// Robolectric makes no real surface, so each callback the activity registered gets
		// surfaceCreated by hand; without this those callbacks never hear of a surface.
		for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(surface.getHolder());
		}
		return controller;
	}

	/** Opens the preview and returns the player once it plays. */
	private void preview(VideoUint unit, String expectedSource) {
		// ShadowMediaPlayer refuses a source it has no media info for; here 1000 is the duration
		// in ms and 0 the preparation delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(expectedSource), new ShadowMediaPlayer.MediaInfo(1000, 0));
		player screen = open(unit).get();
		// mMediaPlayer is set some time after setup returns, so the test polls the private field
		// until it is filled.
		waitFor(() -> ReflectionHelpers.getField(screen, "mMediaPlayer") != null);
		MediaPlayer mediaPlayer = ReflectionHelpers.getField(screen, "mMediaPlayer");
		assertEquals(DataSource.toDataSource(expectedSource), shadowOf(mediaPlayer).getDataSource());
		assertEquals(ShadowMediaPlayer.State.PREPARED, shadowOf(mediaPlayer).getState());
		// Finishing the screen moves the player from PREPARED to STOPPED.
		screen.finish();
		assertEquals(ShadowMediaPlayer.State.STOPPED, shadowOf(mediaPlayer).getState());
	}

	@Test
	public void site0PreviewPlaysItsFormat18Link() {
		preview(find(0, "jazz"), "http://media.sites.example/aac.mp4");
	}

	@Test
	public void site2PreviewBuffersThroughTheTempFile() throws Exception {
		// The app folder is made so the temp file can be written; 7661 bytes is the whole of
		// aac.mp4, which is then compared byte for byte.
		new File(base, "DroidYoutubeDownloader").mkdirs();
		String temp = base + "/DroidYoutubeDownloader/temp.mp4";
		preview(find(2, "street"), temp);
		waitFor(() -> new File(temp).length() == 7661);
		assertArrayEquals(media("aac.mp4"), read(temp));
	}

	@Test
	public void aPreviewThatCannotPlaySaysSoAndCloses() {
		// The registered IOException makes setDataSource fail for the site 0 link.
		ShadowMediaPlayer.addException(DataSource.toDataSource("http://media.sites.example/aac.mp4"), new IOException("unplayable"));
		// Site 0's link can't be played, site 2's temp file can't be written, site 3's page has no link.
		VideoUint[] units = { find(0, "jazz"), find(2, "street"), find(3, "pedal") };
		for (int i = 0; i < units.length; i++) {
			player screen = open(units[i]).get();
			waitFor(screen::isFinishing);
			// Toasts add up across the loop, so after screen i the count is i + 1.
			assertEquals(i + 1, ShadowToast.shownToastCount());
			assertEquals("Can't play this file!", ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void leavingBeforePlaybackStopsThePreview() {
		ActivityController<player> controller = open(find(0, "jazz"));
		// Leaving before playback: after a second of idle time the player field is null, so
		// nothing is left open.
		controller.pause().stop().destroy();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertNull(ReflectionHelpers.getField(controller.get(), "mMediaPlayer"));
	}

	/**
	 * playerstatic reads the unit and a urltoview extra; an empty urltoview makes it play the
	 * unit's output file.
	 */
	private static ShadowVideoView play(VideoUint unit, String urltoview) {
		Intent intent = new Intent().putExtra("com.landeza.tubetomp3.VideoUint", unit).putExtra("urltoview", urltoview);
		playerstatic screen = Robolectric.buildActivity(playerstatic.class, intent).setup().get();
		return shadowOf((VideoView) screen.findViewById(R.id.surface_view));
	}

	@Test
	public void playerstaticPlaysTheDownloadedFileOrTheGivenAddress() {
		VideoUint unit = new VideoUint();
		unit.myFileOutput = "/music/Guitar lesson for beginners.mp3";
		ShadowVideoView video = play(unit, "");
		assertEquals(unit.myFileOutput, video.getVideoURIString());
		// START shows that playback was started, not only that the URI was set.
		assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
		assertEquals("http://media.sites.example/aac.mp4", play(unit, "http://media.sites.example/aac.mp4").getVideoURIString());
	}
}
