/*
 * Tests the folder settings screen. open makes the app folder and builds the screen, and type
 * fills both fields and presses Save. A good save must create both folders, write them to
 * config.dat, set VideoDownloader's statics and finish. A failing save must show the error, leave
 * the statics and config.dat untouched and keep the screen open. Harness sets the statics back to
 * Video/ and Music/ before each test.
 */
package com.landeza.tubetomp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Job 10: the folder settings. */
public class FoldersTest extends Harness {

	private folders open() {
		new File(base, "DroidYoutubeDownloader").mkdirs();
		return Robolectric.buildActivity(folders.class).setup().get();
	}

	private static void type(folders screen, String video, String music) {
		((EditText) screen.findViewById(R.id.editVideo)).setText(video);
		((EditText) screen.findViewById(R.id.editMusic)).setText(music);
		screen.findViewById(R.id.Save).performClick();
	}

	private static String field(folders screen, int id) {
		return ((EditText) screen.findViewById(id)).getText().toString();
	}

	@Test
	public void saveCreatesBothFoldersWritesConfigAndTakesThem() throws Exception {
		folders screen = open();
		assertEquals("Video/", field(screen, R.id.editVideo));
		// "Films" gets a trailing slash added, so it is saved as Films/; Tunes/ is kept as typed.
		type(screen, "Films", "Tunes/");
		assertTrue(new File(base, "Films").isDirectory());
		assertTrue(new File(base, "Tunes").isDirectory());
		// config.dat holds the video folder, CRLF, then the music folder.
		assertEquals("Films/\r\nTunes/", new String(Files.readAllBytes(new File(base, "DroidYoutubeDownloader/config.dat").toPath())));
		assertEquals("Films/", VideoDownloader.directoryVideo);
		assertEquals("Tunes/", VideoDownloader.directoryMusic);
		assertTrue(screen.isFinishing());
	}

	@Test
	public void aFolderThatCantBeMadeShowsTheErrorAndRestoresTheFields() throws Exception {
		// A plain file named blocked makes any folder under it impossible to create. The error
		// shows the full path with the slash added.
		new File(base, "blocked").createNewFile();
		folders screen = open();
		type(screen, "blocked/Films", "Tunes");
		assertEquals("Can't Find or Create: " + base + "/blocked/Films/", ((TextView) screen.findViewById(R.id.Texterror)).getText().toString());
		assertEquals("Video/", field(screen, R.id.editVideo));
		assertEquals("Music/", field(screen, R.id.editMusic));

		// Here only the music folder fails. The video field keeps Films/ as typed, yet
		// directoryVideo stays Video/ and no config.dat is written, so nothing is saved when
		// either folder fails.
		type(screen, "Films", "blocked/Tunes");
		assertEquals("Can't Find or Create: " + base + "/blocked/Tunes/", ((TextView) screen.findViewById(R.id.Texterror)).getText().toString());
		assertEquals("Films/", field(screen, R.id.editVideo));
		assertEquals("Music/", field(screen, R.id.editMusic));
		assertEquals("Video/", VideoDownloader.directoryVideo);
		assertFalse(new File(base, "DroidYoutubeDownloader/config.dat").exists());
		assertFalse(screen.isFinishing());
	}

	@Test
	public void cancelLeavesEverythingAsItWas() throws Exception {
		folders screen = open();
		((EditText) screen.findViewById(R.id.editVideo)).setText("Films");
		// Cancel finishes the screen without saving or creating the typed folder.
		screen.findViewById(R.id.Cancel).performClick();
		assertTrue(screen.isFinishing());
		assertEquals("Video/", VideoDownloader.directoryVideo);
		assertFalse(new File(base, "Films").exists());
	}
}
