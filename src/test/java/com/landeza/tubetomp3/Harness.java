package com.landeza.tubetomp3;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import stubs.SitesServer;

/** The host's part for the tests: storage, a fresh folder, the stub sites and the app's statics. */
@RunWith(RobolectricTestRunner.class)
public abstract class Harness {

	private static SitesServer sites;
	protected File base;

	@Before
	public void prepareHost() throws IOException {
		if (sites == null) {
			sites = SitesServer.startAsProxy();
		}
		SitesServer.delayPerKb = 0;
		SitesServer.dropAfterBytes = 0;
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Files.createDirectories(Paths.get("target"));
		base = Files.createTempDirectory(Paths.get("target").toAbsolutePath(), "sdcard").toFile();
		VideoDownloader.directoryBase = base.getPath() + "/";
		VideoDownloader.directoryVideo = "Video/";
		VideoDownloader.directoryMusic = "Music/";
		VideoDownloader.mPage = 1;
		ReflectionHelpers.setStaticField(VideoDownloader.class, "m_VideoDownload", null);
		ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new LegacyMediaStore());
	}

	/** The device's media store as it answers an app of this age: it takes the file path too. */
	public static class LegacyMediaStore extends ContentProvider {
		private long lastId;

		public boolean onCreate() {
			return true;
		}

		public Uri insert(Uri uri, ContentValues values) {
			return ContentUris.withAppendedId(uri, ++lastId);
		}

		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			return null;
		}

		public String getType(Uri uri) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}

	// Earlier activities' refresh threads go on; an empty list gives them nothing to start.
	@After
	public void emptyDownloads() {
		ArrayList<VideoUint> list = ReflectionHelpers.getStaticField(VideoDownloader.class, "m_VideoDownload");
		if (list != null) {
			for (VideoUint unit : list) {
				unit.cancelDownload();
			}
			list.clear();
		}
	}

	/** Starts the app after its disclaimer was accepted once. */
	protected ActivityController<VideoDownloader> launch() throws IOException {
		File app = new File(base, "DroidYoutubeDownloader");
		app.mkdirs();
		new File(app, "config.dat").createNewFile();
		return Robolectric.buildActivity(VideoDownloader.class).setup();
	}

	protected VideoDownloader start() throws IOException {
		return launch().get();
	}

	/** Types the query on the Find tab, presses Find and waits for the progress dialog to close. */
	protected VideoDownloader search(String query) throws IOException {
		VideoDownloader activity = start();
		((EditText) activity.findViewById(R.id.editFind)).setText(query);
		activity.findViewById(R.id.findBtn).performClick();
		Dialog progress = ShadowDialog.getLatestDialog();
		waitFor(() -> !progress.isShowing());
		return activity;
	}

	protected static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		ShadowLooper.idleMainLooper();
	}

	/** Lets a little more than one refresh tick (2000 ms) pass. */
	protected static void waitARefreshTick() {
		long end = System.currentTimeMillis() + 2500;
		waitFor(() -> System.currentTimeMillis() > end);
	}

	/** Clicks a row of the Results tab, which opens the result's actions. */
	protected static void clickResult(VideoDownloader activity, int position) {
		ListView list = activity.getListView();
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	/** Queues the first three "guitar" results as slowed MP3 downloads and waits until two run. */
	protected VideoDownloader queueThreeSlowDownloads() throws IOException {
		SitesServer.delayPerKb = 1000;
		VideoDownloader activity = search("guitar");
		for (int i = 0; i < 3; i++) {
			clickResult(activity, i);
			pick(1);
		}
		waitFor(() -> download(activity, 1).StatusDownload == 1);
		return activity;
	}

	protected static AlertDialog latestDialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** Picks an item of the action list that the last click opened. */
	protected static void pick(int item) {
		shadowOf(latestDialog()).clickOnItem(item);
		ShadowLooper.idleMainLooper();
	}

	protected static ListView downloadsList(VideoDownloader activity) {
		return (ListView) activity.findViewById(R.id.android_myviewdownload);
	}

	protected static VideoUint download(VideoDownloader activity, int position) {
		return (VideoUint) downloadsList(activity).getAdapter().getItem(position);
	}

	/** Clicks a row of the Downloads tab, which opens the actions of its status. */
	protected static void clickDownload(VideoDownloader activity, int position) {
		ListView list = downloadsList(activity);
		View row = list.getAdapter().getView(position, null, list);
		list.performItemClick(row, position, position);
		ShadowLooper.idleMainLooper();
	}

	protected static byte[] expected(String name) throws IOException {
		try (InputStream in = Harness.class.getResourceAsStream("/expected/" + name)) {
			return in.readAllBytes();
		}
	}

	protected static byte[] media(String name) throws IOException {
		return Files.readAllBytes(Paths.get("stubs/sites/media", name));
	}

	protected static byte[] read(String path) throws IOException {
		return Files.readAllBytes(Paths.get(path));
	}

	/** A result of one site, found the way the app finds it. */
	protected static VideoUint find(int site, String query) {
		searcher s = new searcher();
		s.youTubeSearch = site == 0;
		s.googleSearch = site == 1;
		s.dailySearch = site == 2;
		s.metacafeSearch = site == 3;
		s.textToFind = query;
		s.Launchresearch(1);
		waitFor(() -> s.finished);
		return s.getItem(0);
	}
}
