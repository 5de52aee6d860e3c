/*
 * Checks the static helpers of utils and functions against fixed inputs: duration parsing, text
 * between markers, cleaning of titles and HTML, folder and unique-name handling, time formatting,
 * and reading a file or a byte range of media. Each test calls the helpers directly and starts no
 * activity. The folder test builds its files under base step by step, so each later call sees the
 * files made before it.
 */
package com.landeza.tubetomp3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

/** Job 18: the helpers that the app's callers use. */
public class HelpersTest extends Harness {

	@Test
	public void durationsAndMarkers() {
		// "3:25" is read as minutes and seconds: (3*60+25)*1000 = 205000 ms.
		assertEquals(205000, utils.stringToDuration("3:25"));
		// "1:02:03" gives 62000, so only the first two fields count (1 min 2 s); a bare number
		// such as 95 and empty text both give 0.
		assertEquals(62000, utils.stringToDuration("1:02:03"));
		assertEquals(0, utils.stringToDuration("95"));
		assertEquals(0, utils.stringToDuration(""));
		// The result is the text between the start marker and the next end marker; with no end
		// marker, as in "a[bc", it is empty.
		assertEquals("b", utils.rGetString("a[b]c", "[", "]"));
		assertEquals("b", utils.rGetString("[b]c", "[", "]"));
		assertEquals("", utils.rGetString("a[bc", "[", "]"));
	}

	@Test
	public void textIsCleanedDecodedAndCut() {
		// The '&' becomes a space rather than being dropped, which leaves three spaces between the
		// words, while the '!' and the outer spaces go.
		assertEquals("Rock   Roll", utils.formatTitle(" Rock & Roll! "));
		String longTitle = utils.formatTitle("a".repeat(70));
		// Titles past the limit are cut to 55 characters plus "...", 58 in all, so 70 a's give 55
		// a's and the dots.
		assertEquals(58, longTitle.length());
		assertEquals("a".repeat(55) + "...", longTitle);
		// Only one level of percent-encoding is undone: %253A becomes %3A, not ':'.
		assertEquals("http://a/b?c=d&e%3A", utils.decodeHTML("http%3A%2F%2Fa%2Fb%3Fc%3Dd%26e%253A"));
		// Tags and the newline are stripped, and &quot; and &amp; turn back into their characters.
		assertEquals("a \"b\" & c", utils.replaceUnwantedString("<b>a</b> &quot;b&quot; &amp; <em>c</em>\n"));
		assertEquals("guitar+live", utils.ReplaceChar("guitar live"));
	}

	@Test
	public void foldersAndNames() throws Exception {
		String dir = base + "/Music/";
		// checkmyDirectory gives 0 when it creates the folder and 1 when the folder already
		// exists.
		assertEquals(0, utils.checkmyDirectory(dir));
		assertEquals(1, utils.checkmyDirectory(dir));
		new File(base, "plain").createNewFile();
		// It gives -1 when the folder can't be made, here because "plain" is a file.
		assertEquals(-1, utils.checkmyDirectory(base + "/plain/sub/"));
		assertEquals(dir + "toto.mp3", utils.GenerateOutName(dir, "toto", ".mp3"));
		new File(dir, "toto.mp3").createNewFile();
		// GenerateOutName returns the plain name while it is free, then appends (1), (2) and so on
		// until the name is not taken.
		assertEquals(dir + "toto(1).mp3", utils.GenerateOutName(dir, "toto", ".mp3"));
		new File(dir, "toto(1).mp3").createNewFile();
		assertEquals(dir + "toto(2).mp3", utils.GenerateOutName(dir, "toto", ".mp3"));
		assertEquals(1, utils.checkmyFile(dir + "toto.mp3"));
		utils.removeFile(dir + "toto.mp3");
		assertEquals(0, utils.checkmyFile(dir + "toto.mp3"));
	}

	@Test
	public void times() {
		// toTime shows minutes and seconds only: 3725000 ms is 1:02:05, shown as 02:05.
		assertEquals("02:05", functions.toTime(3725000));
		// Hours appear only when non-zero and days only from ONE_DAY up; 125042 ms is 2 min 5.042
		// s.
		assertEquals("02:05.042", functions.formatHMSM(125042));
		assertEquals("01:02:05.042", functions.formatHMSM(3725042));
		assertEquals("2days 01:02:05.042", functions.formatHMSM(2 * functions.ONE_DAY + 3725042));
		// formatHMSM2 gives the same fields without the milliseconds.
		assertEquals("02:05", functions.formatHMSM2(125042));
		assertEquals("01:02:05", functions.formatHMSM2(3725042));
		assertEquals("", functions.formatHMSM(null));
	}

	@Test
	public void aFileIsReadAndAByteRangeDownloaded() throws Exception {
		File text = new File(base, "notes.txt");
		String content = "line one\r\nline two" + "x".repeat(2000);
		Files.write(text.toPath(), content.getBytes());
		// The content comes back unchanged, CRLF included, past 2000 characters.
		assertEquals(content, functions.readFileAsString(text.getPath()));

		// Both ends of the range are inclusive: 100 to 1299 is 1200 bytes, matched against the
		// file's bytes from 100 up to, but not including, 1300.
		ByteBuffer range = functions.downloadFile("http://media.sites.example/aac.mp4", 100, 1299);
		byte[] got = new byte[range.capacity()];
		range.get(got);
		assertArrayEquals(Arrays.copyOfRange(media("aac.mp4"), 100, 1300), got);
	}
}
