/*
 * Checks that songPacket.downloadChunk reads one byte range of a file served by the stub sites,
 * and flags a range that runs past the file.
 */
package com.landeza.tubetomp3.Demuxer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.landeza.tubetomp3.Harness;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.Test;

/** Job 18: one byte range of a file. */
public class SongPacketTest extends Harness {

	private static songPacket chunk(int offset, int size) {
		songPacket packet = new songPacket();
		packet.mFileLocation = "http://media.sites.example/mp3.flv";
		packet.offsetChunk = offset;
		packet.bufferSize = size;
		packet.downloadChunk();
		return packet;
	}

	@Test
	public void aChunkHoldsItsInclusiveRangeAndAShortOneFails() throws Exception {
		byte[] file = Files.readAllBytes(Paths.get("stubs/sites/media/mp3.flv"));
		// Offset 1000 with size 2047 is the inclusive range 1000 to 3047, which is 2048 bytes, so
		// it matches copyOfRange(file, 1000, 3048).
		songPacket packet = chunk(1000, 2047);
		assertTrue(packet.mDlDone);
		assertFalse(packet.mDlFail);
		byte[] got = new byte[2048];
		packet.chunkBuffer.get(got);
		assertArrayEquals(Arrays.copyOfRange(file, 1000, 3048), got);

		// This range starts 500 bytes before the end and asks for 1000, so the download ends and
		// is flagged failed.
		packet = chunk(file.length - 500, 1000);
		assertTrue(packet.mDlDone);
		assertTrue(packet.mDlFail);
	}
}
