/*
 * Runs result actions and queued downloads end to end against the stub sites. A search or
 * Harness.find yields VideoUint results, and queue puts them on the Downloads adapter. waitFor
 * then polls each unit's StatusDownload and Progression while idling the main looper. Outputs are
 * compared byte for byte with expected files and with the last media store insert. The status
 * values seen here are 0 for a unit not yet started, 1 for one running and 3 for one that ended in
 * error or failed.
 */
package com.landeza.tubetomp3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.provider.MediaStore;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowContentResolver;

import stubs.SitesServer;

/** Jobs 4 to 7: the result actions and the downloads they start. */
public class DownloadTest extends Harness {

	/**
	 * Resets the unit to status 0 and sets its action before adding it, so it waits in the
	 * Downloads list like a unit queued from the action list. The adapter cast is unchecked.
	 */
	@SuppressWarnings("unchecked")
	static void queue(VideoDownloader activity, VideoUint unit, int actionType) {
		unit.StatusDownload = 0;
		unit.actionType = actionType;
		((ArrayAdapter<VideoUint>) downloadsList(activity).getAdapter()).add(unit);
	}

	/**
	 * Takes the newest insert recorded by Robolectric's shadow resolver; with no insert the get
	 * throws IndexOutOfBoundsException.
	 */
	private static ContentValues lastInsert(VideoDownloader activity) {
		List<ShadowContentResolver.InsertStatement> inserts = shadowOf(activity.getContentResolver()).getInsertStatements();
		return inserts.get(inserts.size() - 1).getContentValues();
	}

	@Test
	public void previewAndInfoOpenTheirScreens() throws Exception {
		VideoDownloader activity = search("guitar");
		clickResult(activity, 1);
		// On the result actions, item 0 opens the preview, item 1 queues an MP3 download and item
		// 2 opens the info screen.
		pick(0);
		Intent preview = shadowOf(activity).getNextStartedActivity();
		assertEquals(player.class.getName(), preview.getComponent().getClassName());
		assertEquals("Live guitar solo", ((VideoUint) preview.getSerializableExtra("com.landeza.tubetomp3.VideoUint")).getTitle());
		clickResult(activity, 1);
		pick(2);
		Intent info = shadowOf(activity).getNextStartedActivity();
		assertEquals(infosvideos.class.getName(), info.getComponent().getClassName());
	}

	@Test
	public void downloadAsMp3ConvertsTheFlvAndRegistersTheMp3() throws Exception {
		VideoDownloader activity = search("guitar lesson");
		clickResult(activity, 0);
		pick(1);
		VideoUint unit = download(activity, 0);
		// Checked at once after the pick: the unit is queued but not yet started.
		assertEquals(0, unit.StatusDownload);
		waitFor(() -> "mp3 Complete".equals(unit.Progression));
		String mp3 = base + "/Music/Guitar lesson for beginners.mp3";
		assertEquals(mp3, unit.myFileOutput);
		assertArrayEquals(expected("mp3.flv.mp3"), read(mp3));
		// Only the MP3 is left; the downloaded .flv is gone.
		assertFalse(new File(base, "Music/Guitar lesson for beginners.flv").exists());
		ListView list = downloadsList(activity);
		TextView progress = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.bottomtext);
		assertEquals("Progress: mp3 Complete", progress.getText().toString());
		ContentValues values = lastInsert(activity);
		assertEquals(mp3, values.getAsString(MediaStore.Audio.Media.DATA));
		assertEquals("audio/mp3", values.getAsString(MediaStore.Audio.Media.MIME_TYPE));
		// The duration is in milliseconds, so 205000 is 205 seconds.
		assertEquals(205000L, (long) values.getAsLong(MediaStore.Audio.Media.DURATION));
	}

	@Test
	public void atMostTwoDownloadsRunAtOnce() throws Exception {
		VideoDownloader activity = queueThreeSlowDownloads();
		waitARefreshTick();
		// queueThreeSlowDownloads already waited for the second unit to run. One refresh tick
		// later, the third is still at 0 while the first runs, so at most two run at once.
		assertEquals(1, download(activity, 0).StatusDownload);
		assertEquals(0, download(activity, 2).StatusDownload);
	}

	@Test
	public void aVideoWithoutFormat5EndsAsAnErrorAndFreesItsSlot() throws Exception {
		VideoDownloader activity = search("jazz");
		clickResult(activity, 0);
		pick(1);
		VideoUint unit = download(activity, 0);
		// A video without format 5 ends at status 3 with "Error !". The next unit then reaches
		// "mp3 Complete", which shows the slot was freed.
		waitFor(() -> unit.StatusDownload == 3);
		assertEquals("Error !", unit.Progression);
		VideoUint next = find(0, "tuning");
		queue(activity, next, VideoUint.actionTypeAudioMp3);
		waitFor(() -> "mp3 Complete".equals(next.Progression));
	}

	@Test
	public void anMp3DownloadThatIsNoFlvEndsAsFailedWhetherNewOrResumed() throws Exception {
		VideoDownloader activity = start();
		VideoUint unit = find(3, "cello");
		queue(activity, unit, VideoUint.actionTypeAudioMp3);
		waitFor(() -> unit.StatusDownload > 1);
		assertEquals("mp3 Failed (Unknown format)", unit.Progression);

		// The stub server cuts the connection after 3000 bytes, so this second unit ends at status
		// 3 with part of the file. Drops are turned off before restartafterPauseAudio resumes it.
		// The resumed conversion must fail with the same text and stay at status 3.
		SitesServer.dropAfterBytes = 3000;
		VideoUint resumed = find(3, "cello");
		queue(activity, resumed, VideoUint.actionTypeAudioMp3);
		waitFor(() -> resumed.StatusDownload == 3);
		SitesServer.dropAfterBytes = 0;
		resumed.restartafterPauseAudio();
		waitFor(() -> resumed.Progression.startsWith("mp3 "));
		assertEquals("mp3 Failed (Unknown format)", resumed.Progression);
		assertEquals(3, resumed.StatusDownload);
	}

	@Test
	public void aSite2VideoIsConvertedFromItsMp4ToAac() throws Exception {
		VideoDownloader activity = start();
		VideoUint unit = find(2, "street");
		queue(activity, unit, VideoUint.actionTypeAudioMp3);
		waitFor(() -> "aac Complete".equals(unit.Progression));
		// A site 2 result is fetched as MP4 and saved as AAC.
		assertArrayEquals(expected("aac.mp4.aac"), read(base + "/Music/Guitar street concert.aac"));
		assertEquals("audio/aac", lastInsert(activity).getAsString(MediaStore.Audio.Media.MIME_TYPE));
	}

	@Test
	public void anAacRequestTakesFormat34ThroughTheFlvDemuxer() throws Exception {
		VideoDownloader activity = start();
		VideoUint unit = find(0, "live solo");
		// For an AAC request, format 34 goes through flvDemuxer.
		queue(activity, unit, VideoUint.actionTypeAudioAAC);
		waitFor(() -> "aac Complete".equals(unit.Progression));
		assertArrayEquals(expected("aac.flv.aac"), read(base + "/Music/Live guitar solo.aac"));
	}

	@Test
	public void anAacRequestWithoutFormat34ConvertsTheMp4ThroughMp4Demux() throws Exception {
		VideoDownloader activity = start();
		VideoUint unit = find(0, "acoustic cover");
		// For an AAC request without format 34, the MP4 goes through mp4Demux.
		queue(activity, unit, VideoUint.actionTypeAudioAAC);
		waitFor(() -> "aac Complete".equals(unit.Progression));
		assertArrayEquals(expected("aac.mp4.aac"), read(base + "/Music/Acoustic guitar cover.aac"));
	}

	@Test
	public void aStreamAt16kHzKeepsItsSampleRateInEveryAdtsHeader() throws Exception {
		byte[] flv = media("aac.flv");
		int i = 0;
		// In FLV, 0xAF opens an AAC audio tag, and packet type 0 means its body is the
		// AudioSpecificConfig. The loop stops on the first such pair.
		while (flv[i] != (byte) 0xAF || flv[i + 1] != 0) {
			i++;
		}
		// The AAC config's sample rate index goes from 7 (22.05 kHz) to 8 (16 kHz).
		flv[i + 2] = (byte) ((flv[i + 2] & 0xF8) | 0x04);
		// The 4-bit index spans the low 3 bits of byte i+2 and the top bit of byte i+3. For 8
		// (binary 1000), the mask 0xF8 keeps the object type and ORs in 100, and the top bit of
		// the next byte is cleared.
		flv[i + 3] = (byte) (flv[i + 3] & 0x7F);
		Files.write(new File(base, "16k.flv").toPath(), flv);
		assertEquals(0, new flvDemuxer().convert(base + "/16k.flv", base + "/16k.aac"));
		byte[] adts = expected("aac.flv.aac");
		// An ADTS frame length is 13 bits: the low 2 bits of byte 3, all of byte 4 and the top 3
		// bits of byte 5. Each frame's sample rate index, bits 2 to 5 of byte 2, is set to 8
		// (0x20). The mask 0xC3 keeps the profile and channel bits.
		for (int frame = 0; frame < adts.length; frame += ((adts[frame + 3] & 3) << 11) | ((adts[frame + 4] & 0xFF) << 3) | ((adts[frame + 5] & 0xFF) >> 5)) {
			adts[frame + 2] = (byte) ((adts[frame + 2] & 0xC3) | (8 << 2));
		}
		assertArrayEquals(adts, read(base + "/16k.aac"));
	}

	@Test
	public void aDownloadThatIsNoMp4EndsAsFailed() throws Exception {
		VideoDownloader activity = start();
		VideoUint unit = find(2, "old recording");
		queue(activity, unit, VideoUint.actionTypeAudioAAC);
		waitFor(() -> "aac Failed (Unknown format)".equals(unit.Progression));
		// A site 2 result that is no MP4 fails its AAC conversion with "aac Failed (Unknown
		// format)" and ends at status 3.
		assertEquals(3, unit.StatusDownload);
	}

	@Test
	public void aVideoDownloadSavesAndRegistersTheMp4() throws Exception {
		VideoDownloader activity = start();
		VideoUint unit = find(0, "tuning");
		queue(activity, unit, VideoUint.actionTypeVideo);
		waitFor(() -> "Video Complete".equals(unit.Progression));
		String mp4 = base + "/Video/Guitar tuning in five minutes.mp4";
		// The saved video is byte for byte the served aac.mp4.
		assertArrayEquals(media("aac.mp4"), read(mp4));
		ContentValues values = lastInsert(activity);
		assertEquals(mp4, values.getAsString(MediaStore.Video.Media.DATA));
		assertEquals("video/mp4", values.getAsString(MediaStore.Video.Media.MIME_TYPE));
		assertTrue(values.getAsInteger(MediaStore.Video.Media.SIZE) > 0);
	}
}
