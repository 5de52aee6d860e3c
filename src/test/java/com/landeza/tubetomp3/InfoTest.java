/*
 * Opens the infosvideos details screen with a VideoUint from the stub sites and drives the alert
 * dialog it shows. The positive button closes the screen. The negative button starts player for a
 * site 0 result, but for site 2 it only shows a toast and starts nothing.
 */
package com.landeza.tubetomp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Job 12: the details screen. */
public class InfoTest extends Harness {

	/**
	 * The unit travels in the intent under the key the activity reads, and setup() takes it
	 * through create, start and resume, so its dialog is already showing.
	 */
	private static infosvideos open(VideoUint unit) {
		Intent intent = new Intent().putExtra("com.landeza.tubetomp3.VideoUint", unit);
		return Robolectric.buildActivity(infosvideos.class, intent).setup().get();
	}

	/**
	 * Idling the main looper runs whatever the click posted, so the screen's reaction is in place
	 * for the next assertion.
	 */
	private static void press(int button) {
		latestDialog().getButton(button).performClick();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void theDetailsShowWithTheirThumbnailAndCloseEnds() {
		infosvideos screen = open(find(0, "guitar lesson"));
		AlertDialog dialog = latestDialog();
		assertEquals("Guitar lesson for beginners", shadowOf(dialog).getTitle());
		// Duration, views and date come from the search result, each placed after its label.
		assertEquals("Duration: 3:25", ((TextView) dialog.findViewById(R.id.txtDuration)).getText().toString());
		assertEquals("Views: 1520 views", ((TextView) dialog.findViewById(R.id.txtViews)).getText().toString());
		assertEquals("Date: 2 years ago", ((TextView) dialog.findViewById(R.id.txtDate)).getText().toString());
		ImageView thumb = (ImageView) dialog.findViewById(R.id.previewThumbs);
		// The thumbnail arrives in the background, so the test waits for a bitmap before it checks
		// the 64-pixel width.
		waitFor(() -> thumb.getDrawable() instanceof BitmapDrawable);
		assertEquals(64, ((BitmapDrawable) thumb.getDrawable()).getBitmap().getWidth());
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(screen.isFinishing());
	}

	@Test
	public void previewOpensThePlayerForSite0Only() {
		infosvideos screen = open(find(0, "guitar lesson"));
		press(DialogInterface.BUTTON_NEGATIVE);
		// getNextStartedActivity hands back the intent that the click started.
		assertEquals(player.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		assertTrue(screen.isFinishing());

		screen = open(find(2, "street"));
		press(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(screen.getString(R.string.MsgPreviewCompat), ShadowToast.getTextOfLatestToast());
		// Nothing is started after the compatibility toast.
		assertEquals(null, shadowOf(screen).getNextStartedActivity());
	}
}
