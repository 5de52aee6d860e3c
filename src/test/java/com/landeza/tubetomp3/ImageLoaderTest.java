/*
 * Runs the shared ImageLoader instance through its cache. A load whose third argument is true
 * fetches in the background and stores the picture, so a later load gets it at once until
 * clearCache. A load with false fetches but stores nothing, so the next load waits again. Empty
 * and null addresses leave no tag on the view.
 */
package com.landeza.tubetomp3;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The thumbnails' loader: what it keeps, and what it leaves alone. */
public class ImageLoaderTest extends Harness {

	private static final String THUMB = "http://thumbs.sites.example/yt01.png";

	@Test
	public void keptPicturesComeFromTheCacheUntilItIsCleared() {
		ImageLoader loader = ImageLoader.getInstance();
		loader.clearCache();
		ImageView first = new ImageView(RuntimeEnvironment.getApplication());
		loader.load(first, THUMB, true);
		assertNull(first.getDrawable());
		waitFor(() -> first.getDrawable() != null);

		ImageView again = new ImageView(RuntimeEnvironment.getApplication());
		loader.load(again, THUMB, false);
		assertNotNull(again.getDrawable());

		loader.clearCache();
		ImageView afterClear = new ImageView(RuntimeEnvironment.getApplication());
		loader.load(afterClear, THUMB, false);
		assertNull(afterClear.getDrawable());
		waitFor(() -> afterClear.getDrawable() != null);
		ImageView notKept = new ImageView(RuntimeEnvironment.getApplication());
		loader.load(notKept, THUMB, true);
		// The load with false stored nothing, so this one has to wait as well.
		assertNull(notKept.getDrawable());

		ImageView none = new ImageView(RuntimeEnvironment.getApplication());
		loader.load(none, "", true);
		loader.load(none, null, true);
		// Neither empty nor null text sets a tag on the view.
		assertNull(none.getTag());
	}
}
