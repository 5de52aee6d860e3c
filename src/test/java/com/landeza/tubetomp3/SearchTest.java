package com.landeza.tubetomp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 2 and 3: searching from the Find tab and paging through the results. */
public class SearchTest extends Harness {

	@Test
	public void findShowsTheMatchingResultsWithTheirThumbnails() throws Exception {
		VideoDownloader activity = search("guitar");
		TabHost tabs = (TabHost) activity.findViewById(R.id.tabhost);
		assertEquals(1, tabs.getCurrentTab());
		ListAdapter results = activity.getListAdapter();
		assertEquals(SitesServer_PAGE, results.getCount());
		View row = results.getView(0, null, activity.getListView());
		assertEquals("Guitar lesson for beginners", ((TextView) row.findViewById(R.id.toptext)).getText().toString());
		assertEquals("Duration: 3:25 (1520 views)", ((TextView) row.findViewById(R.id.bottomtext)).getText().toString());
		ImageView icon = (ImageView) row.findViewById(R.id.icon);
		waitFor(() -> icon.getDrawable() instanceof BitmapDrawable);
		assertEquals(64, ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth());
		assertEquals(48, ((BitmapDrawable) icon.getDrawable()).getBitmap().getHeight());
	}

	static final int SitesServer_PAGE = stubs.SitesServer.PAGE_SIZE;
}
