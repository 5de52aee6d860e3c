package com.landeza.tubetomp3;

import static org.junit.Assert.assertEquals;

import java.nio.file.Paths;

import org.junit.Test;

/** mp4Demux's answers, which VideoUint reads as success or "Failed (Unknown format)". */
public class Mp4DemuxTest extends Harness {

	@Test
	public void anMp4WithoutAnAacTrackIsRefused() throws Exception {
		String videoOnly = Paths.get(Harness.class.getResource("/media/video-only.mp4").toURI()).toString();
		assertEquals(-1, new mp4Demux().convert(videoOnly, base + "/out.aac"));
	}
}
