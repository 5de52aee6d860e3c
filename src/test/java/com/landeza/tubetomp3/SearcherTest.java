/*
 * Checks searcher and the link helpers of utils against each site's stub pages. Sites 1 to 3 each
 * parse their own markup into VideoUint fields. An empty metacafe page leaves the list as it was
 * and writes metacafe.err under the app folder. The link helpers return a media address, "Fail",
 * empty text or "Can't connect to host", depending on what the page offers.
 */
package com.landeza.tubetomp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

/** Job 16, and the natives that the searcher and the downloads rest on. */
public class SearcherTest extends Harness {

	@Test
	public void eachSiteIsReadFromItsOwnMarkup() {
		VideoUint google = find(1, "guitar");
		assertEquals(1, google.siteSource);
		assertEquals("http://www.google.com/videoplay?docid=gv01", google.getUrl());
		assertEquals("Guitar history documentary", google.getTitle());
		assertEquals("12:40", google.getDuration());
		// Where the page gives no view count, the text is "n/a"; other sites keep their own
		// wording, such as "15230 Views".
		assertEquals("n/a", google.getViews());

		VideoUint daily = find(2, "guitar street");
		assertEquals(2, daily.siteSource);
		assertEquals("http://www.dailymotion.com/video/dm01", daily.getUrl());
		assertEquals("Guitar street concert", daily.getTitle());
		assertEquals("3:58", daily.getDuration());
		assertEquals("2290", daily.getViews());

		VideoUint metacafe = find(3, "guitar");
		assertEquals(3, metacafe.siteSource);
		assertEquals("http://www.metacafe.com/watch/mc01/", metacafe.getUrl());
		assertEquals("Guitar amp review", metacafe.getTitle());
		assertEquals("6:12", metacafe.getDuration());
		assertEquals("15230 Views", metacafe.getViews());
	}

	@Test
	public void anEmptyPageWritesItsErrFileAndClearEmptiesTheList() {
		// The app folder is made so the err file has somewhere to go.
		new File(base, "DroidYoutubeDownloader").mkdirs();
		searcher s = new searcher();
		// Only metacafeSearch is set here, and page 1 gives 2 results.
		s.metacafeSearch = true;
		s.textToFind = "guitar";
		s.Launchresearch(1);
		waitFor(() -> s.finished);
		assertEquals(2, s.getCount());
		// finished is cleared by hand so that the wait below sees the end of page 2, not of page
		// 1.
		s.finished = false;
		s.Launchresearch(2);
		waitFor(() -> s.finished);
		assertEquals(2, s.getCount());
		assertTrue(new File(base, "DroidYoutubeDownloader/metacafe.err").exists());
		s.Clear();
		assertEquals(0, s.getCount());
	}

	@Test
	public void linksComeFromTheFormatMapOrTheMediaUrl() throws Exception {
		assertEquals("http://media.sites.example/aac.mp4", utils.getLinkYoutube("http://www.youtube.com/watch?v=yt05", 18));
		// There is no link for format 5, so the answer is "Fail".
		assertEquals("Fail", utils.getLinkYoutube("http://www.youtube.com/watch?v=yt05", 5));
		assertEquals("http://media.sites.example/mp3.flv", utils.getVideoLinkFromPage("http://www.metacafe.com/watch/mc01/"));
		// A page without a media address gives empty text.
		assertEquals("", utils.getVideoLinkFromPage("http://www.metacafe.com/watch/mc02/"));
		assertEquals("Can't connect to host", utils.getSourceURL("http://www.metacafe.com/nothing-here"));
		// A fetched page is any answer that does not start with "Can't".
		assertFalse(utils.getSourceURL("http://www.vendor.example/setup.php?soft=TubeToMp3Droid").startsWith("Can't"));
	}
}
