/*
 * Drives VideoDownloader's Find tab against the stub sites. A query fills the results list and
 * switches to the Results tab, and an empty query only shows a toast. The progress dialog's button
 * cancels a slow search, and scrolling to the end of the list loads the next page. Search state is
 * read from the static VideoDownloader.mySearch, whose mStatus and finished fields the tests poll.
 */
package com.landeza.tubetomp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TabHost;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stubs.SitesServer;

/** Jobs 2 and 3: searching from the Find tab and paging through the results. */
public class SearchTest extends Harness {

	@Test
	public void findShowsTheMatchingResultsWithTheirThumbnails() throws Exception {
		VideoDownloader activity = search("guitar");
		TabHost tabs = (TabHost) activity.findViewById(R.id.tabhost);
		// Tab index 1 is Results, which the search switched to.
		assertEquals(1, tabs.getCurrentTab());
		ListAdapter results = activity.getListAdapter();
		assertEquals(3, results.getCount());
		View row = results.getView(0, null, activity.getListView());
		assertEquals("Guitar lesson for beginners", ((TextView) row.findViewById(R.id.toptext)).getText().toString());
		// Duration and views share the bottom line, and the site column shows R.drawable.youtube
		// for this result.
		assertEquals("Duration: 3:25 (1520 views)", ((TextView) row.findViewById(R.id.bottomtext)).getText().toString());
		assertEquals(R.drawable.youtube, shadowOf(((ImageView) row.findViewById(R.id.sourcesite)).getDrawable()).getCreatedFromResId());
		ImageView icon = (ImageView) row.findViewById(R.id.icon);
		// The thumbnail comes in the background; once decoded, it is 64 by 48.
		waitFor(() -> icon.getDrawable() instanceof BitmapDrawable);
		assertEquals(64, ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth());
		assertEquals(48, ((BitmapDrawable) icon.getDrawable()).getBitmap().getHeight());
	}

	@Test
	public void anEmptyQueryOnlyShowsItsToast() throws Exception {
		VideoDownloader activity = start();
		activity.findViewById(R.id.findBtn).performClick();
		// Both strings come in one toast, joined by a newline, and no progress dialog opens.
		assertEquals(activity.getString(R.string.noQueryStr) + "\n" + activity.getString(R.string.unableToFind), ShadowToast.getTextOfLatestToast());
		assertFalse(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
	}

	@Test
	public void cancelInTheDialogStopsTheSearch() throws Exception {
		// The slow server keeps the search busy long enough to be cancelled.
		SitesServer.delayPerKb = 400;
		VideoDownloader activity = start();
		// mySearch is static, so mStatus is reset first; only then does the wait for 1 mean that
		// this search has started.
		VideoDownloader.mySearch.mStatus = 0;
		((EditText) activity.findViewById(R.id.editFind)).setText("guitar");
		activity.findViewById(R.id.findBtn).performClick();
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		waitFor(() -> VideoDownloader.mySearch.mStatus == 1);
		progress.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> VideoDownloader.mySearch.finished);
		// Idling a second of main-looper time runs the posted work before the dialog is checked.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertFalse(progress.isShowing());
		assertEquals(0, activity.getListAdapter().getCount());
		// A cancelled search leaves no results and stays on tab 0, Find.
		assertEquals(0, ((TabHost) activity.findViewById(R.id.tabhost)).getCurrentTab());
	}

	@Test
	public void reachingTheEndOfTheResultsAppendsTheNextPage() throws Exception {
		VideoDownloader activity = search("guitar");
		ListAdapter results = activity.getListAdapter();
		// The arguments are first visible 1, visible count 2 and total 3, so 1 + 2 reaches the end
		// of the list, which asks for the next page.
		activity.onScroll(activity.getListView(), 1, 2, 3);
		// Page two adds two rows after the first three and keeps their order.
		waitFor(() -> results.getCount() == 5);
		assertEquals("Guitar lesson for beginners", ((VideoUint) results.getItem(0)).getTitle());
		assertEquals("Guitar tuning in five minutes", ((VideoUint) results.getItem(3)).getTitle());
		assertEquals("Jazz guitar chords", ((VideoUint) results.getItem(4)).getTitle());
	}
}
