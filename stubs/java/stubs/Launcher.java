// Starts the app as its host would, with Robolectric playing Android: it starts the stub sites
// server, mounts external storage, points VideoDownloader.directoryBase at a new folder under
// target/, builds the VideoDownloader activity and prints what its screen shows.
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;
import android.widget.Button;
import android.widget.TabHost;
import android.widget.TextView;

import com.landeza.tubetomp3.R;
import com.landeza.tubetomp3.VideoDownloader;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Launcher {

	public static void main(String[] args) {
		Result result = new JUnitCore().run(Launcher.class);
		for (Failure failure : result.getFailures()) {
			System.out.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() throws Exception {
		SitesServer.startAsProxy();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Files.createDirectories(Paths.get("target"));
		// Unlike a device's storage, the app's files go to a new temp folder under target/ on each
		// run, so every start finds no earlier files.
		VideoDownloader.directoryBase = Files.createTempDirectory(Paths.get("target").toAbsolutePath(), "sdcard").toString() + "/";
		VideoDownloader activity = Robolectric.buildActivity(VideoDownloader.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		System.out.println("TubeToMp3 started, files in " + VideoDownloader.directoryBase);
		TabHost tabs = (TabHost) activity.findViewById(R.id.tabhost);
		StringBuilder line = new StringBuilder("Tabs:");
		for (String tag : new String[] { "Find Video", "Results", "Downloads" }) {
			line.append(" [").append(shadowOf(shadowOf(tabs).getSpecByTag(tag)).getIndicatorLabel()).append("]");
		}
		System.out.println(line);

		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog instanceof AlertDialog && dialog.isShowing()) {
			AlertDialog alert = (AlertDialog) dialog;
			System.out.println("Dialog: " + shadowOf(alert).getTitle());
			TextView text = (TextView) alert.findViewById(R.id.txtDescriptionDiag);
			System.out.println("  " + (text != null ? text.getText() : shadowOf(alert).getMessage()));
			for (int which : new int[] { DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE }) {
				Button button = alert.getButton(which);
				if (button != null && button.getVisibility() == android.view.View.VISIBLE) {
					System.out.println("  [" + button.getText() + "]");
				}
			}
		}
	}
}
