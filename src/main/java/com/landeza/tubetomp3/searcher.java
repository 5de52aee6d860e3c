/*
 * Searches several video sites for a text on a background thread and scrapes each result page's
 * HTML into VideoUint entries, which all go into one list. Launchresearch starts a thread that
 * runs the enabled site searches in a fixed order: YouTube, Dailymotion, Google, then Metacafe.
 * Each search builds a URL from textToFind and mPage, fetches the page, then repeatedly cuts out
 * one entry between marker strings and parses its fields. The cursor mit is shared between the
 * extract methods and the search loops: each extract call moves it past the entry it returned, or
 * to the end of the source. The list is only touched under this object's lock, and the status
 * flags are volatile so other threads can poll them.
 */
package com.landeza.tubetomp3;

import java.io.BufferedReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class searcher {

	/**
	 * Cleared when the thread starts and set only if run reaches its last statements without an
	 * exception escaping.
	 */
	volatile boolean finished = false;
	/**
	 * Query text that the thread reads; the caller sets it before Launchresearch.
	 */
	String textToFind = "";
	/**
	 * Checked before each site search, so a cancel takes effect between sites; a site whose parse
	 * loop is already running finishes its page.
	 */
	volatile boolean mCancel = false;
	/**
	 * Scan position into the current page source; the search loops pass it back into the extract
	 * methods.
	 */
	int mit = 0;
	/**
	 * Codes stored in mStatus to show which site is being searched; 0 means none has started yet.
	 * The numbers do not follow run order: Dailymotion (3) runs second.
	 */
	public static final int ONYOUTUBE = 1;
	public static final int ONDAILY = 3;
	public static final int ONGOOGLE=2;
	public static final int ONMETACAFE=4;
	
	volatile int mStatus = 0;
	/**
	 * Choose which sites the thread searches; they are read when the thread reaches each site.
	 */
	public boolean youTubeSearch;
	public boolean googleSearch;
	public boolean dailySearch;
	public boolean metacafeSearch;
	/**
	 * Initially true and reset by Clear; Launchresearch makes it false for any page above 1.
	 */
	public boolean newSearch = true;

	/**
	 * Guarded by this object's lock: parse methods append to it and readers copy or index it.
	 */
	private ArrayList<VideoUint> m_VideoFound = new ArrayList<VideoUint>();
	/**
	 * One-based page number; each site turns it into its own URL form.
	 */
	private int mPage = 1;
	/**
	 * Set to false at thread start and to true together with finished.
	 */
	public volatile boolean flagReadyUpdate = false;

	public searcher() {

	}

	/**
	 * Returns a copy of the entries found so far. The search thread adds to the list under this
	 * object's lock, so it is read under the same lock.
	 */
	public synchronized ArrayList<VideoUint> retriveListe() {
		return new ArrayList<VideoUint>(m_VideoFound);
	}

	/**
	 * Index is zero-based, so item i carries setIndex value i+1, because indexes come from the
	 * list size at append and only Clear removes entries.
	 */
	public synchronized VideoUint getItem(int i) {
		return m_VideoFound.get(i);
	}

	public synchronized int getCount() {
		return m_VideoFound.size();
	}

	/**
	 * Leaves mCancel alone, so a running thread keeps appending after the list is cleared.
	 */
	public synchronized void Clear() {
		newSearch = true;
		mPage = 1;
		m_VideoFound.clear();
	}

	/**
	 * Entries already in the list are kept, so a later page's results are appended after the
	 * earlier ones. Page 1 does not set newSearch back to true; only Clear does.
	 */
	public void Launchresearch(int PageNumber) {
		if (PageNumber > 1)
			newSearch = false;
		mPage = PageNumber;
		// Cleared before the thread starts, so a Cancel right after this call is kept.
		mCancel = false;
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					// Reset inside the thread, so flags from a previous run stay visible until the
					// new thread actually starts.
					mStatus = 0;
					finished = false;
					flagReadyUpdate = false;

					// Search for Youtube
					if ((!mCancel) & youTubeSearch)
						youtubeSearch(textToFind);

					// Search for DailyMotion
					if ((!mCancel) & dailySearch)
						dailySearch(textToFind);

					// Search for google
					if ((!mCancel) & googleSearch)
						googleSearch(textToFind);
					
					// Search for Metacafe
					if ((!mCancel) & metacafeSearch)
						metacafeSearch(textToFind);


					finished = true;
					flagReadyUpdate = true;
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
		}).start();

	}

	public void Cancel() {
		mCancel = true;
	}

	/**
	 * For page 2 the URL ends in "&page=2", with the query passed through utils.ReplaceChar.
	 */
	public void youtubeSearch(String inWhat) {
		try {
			if (!mCancel) {
				mStatus = ONYOUTUBE;
				
				String YoutubeSearch = "http://www.youtube.com/results?search_query=";
				YoutubeSearch = YoutubeSearch.concat(utils.ReplaceChar(inWhat))
						.concat("&page=");
				YoutubeSearch = YoutubeSearch.concat(Integer.toString(mPage));
				
				// The page is narrowed with utils.rGetString between the search-results marker and
				// "</ol>" before entries are scanned.
				String mySrc = utils
						.rGetString(getUrlString(YoutubeSearch),
								"id=\"search-results", "</ol>");
				mit = 0;
				String myEntry = extractVentryFromYoutube(mySrc, mit);
				// If no entry is found, the page is fetched again through the HttpClient reader
				// and its whole source is scanned without narrowing.
				if (myEntry.length() == 0){
				    mySrc = getUrlStringOldVersion(YoutubeSearch);
	                mit = 0;
	                myEntry = extractVentryFromYoutube(mySrc, mit);				    
				}
				int counterCorrect = 0;
				while (myEntry.length() > 0) {
					counterCorrect++;
					parseYoutubeVentry(myEntry);
					myEntry = extractVentryFromYoutube(mySrc, mit);
				}
				// When no entry parsed, the URL and the scanned source go to youtube.err in the
				// app directory. FileWriter without append replaces the previous file.
				if (counterCorrect == 0)
					try {
						FileWriter f = new FileWriter(VideoDownloader
								.directoryBase
								+ VideoDownloader.directoryApp
								+ "youtube.err");
						f.write(YoutubeSearch + "\r\n" + "\r\n");
						f.write(mySrc);
						f.close();
					} catch (IOException e1) {
						e1.printStackTrace();
					}

			}
		} catch (Exception e) {
			e.printStackTrace();

		}

	}

	/**
	 * Synchronized so the append happens under the same lock as the readers. An exception drops
	 * only this entry, and the loop goes on to the next.
	 */
	private synchronized void parseYoutubeVentry(String inVentry) {
		try {
			VideoUint newEntry = new VideoUint();
			// get URL
			newEntry.setUrl("http://www.youtube.com" + utils.rGetString(inVentry, "href=\"", "\""));
			//get thumbs
			newEntry.setThumbs("http:" + utils.rGetString(inVentry, "src=\"",
					"\""));
			// When the src attribute holds this placeholder gif, the thumbnail is taken from the
			// thumb attribute instead.
			if (utils.checkStrExist(newEntry.getThumbs(),
					"pixel-vfl3z5WfW.gif"))
			{
			    newEntry.setThumbs("http:" + utils.rGetString(inVentry, "thumb=\"",
                        "\""));
			}
			
			// get Title
			newEntry.setTitle(utils
					.rGetString(utils.rGetString(inVentry, "yt-uix-tile-link",
							"</a>"), "title=\"", "\""));
			newEntry.setTitle(utils.replaceUnwantedString(newEntry.getTitle()));
			String tmpFormat = newEntry.getTitle();
			tmpFormat = utils.formatTitle(tmpFormat);

			newEntry.setTitle(tmpFormat);
			
			// get Description
			tmpFormat = utils.rGetString(inVentry, "yt-lockup-description",
					"/div>");
			tmpFormat = utils.rGetString(tmpFormat, "dir=\"ltr\">", "<");
			newEntry.setDescription(tmpFormat);
			newEntry.setDescription(utils.replaceUnwantedString(newEntry
					.getDescription()));
			
			// Get views
			String temp=utils.rGetString(inVentry, "data-context-item-views=\"",
					"\"").trim();
            newEntry.setViews(temp);

			// Get Duration
			temp = utils.rGetString(inVentry,
					"video-time\">", "</");
			newEntry.setDuration(temp);

			// Get Added
			temp = utils.rGetString(inVentry,
					"metadata-separator", "metadata-separator");
			temp = utils.rGetString(temp,
					"</span>", "<span");
			// Control characters 1 to 31 become NUL. trim removes all characters up to the space,
			// including NUL, so they vanish at either end but stay inside as NUL.
			for (int i = 1; i <= 31; i++)
				temp = temp.replace((char) i, (char) 0);
			temp = temp.trim();
			newEntry.setDateAdded(temp);

			// set index
			newEntry.setIndex(m_VideoFound.size() + 1);
			// set source site
			newEntry.siteSource = utils.SITE_YOUTUBE;
			// add entry to list
			m_VideoFound.add(newEntry);

		}  catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	
	/**
	 * The num parameter gets (mPage-1)*10: page 1 gives 0 and page 3 gives 20. Unlike YouTube and
	 * Metacafe, no error file is written when nothing parses.
	 */
	public void googleSearch(String inWhat) {
		try {
			if (!mCancel) {
				mStatus = ONGOOGLE;
				String GoogleSearch = "http://www.google.com/search?q=";
				GoogleSearch = GoogleSearch.concat(utils.ReplaceChar(inWhat))
						.concat("+site%3Agoogle.com&tbm=vid&tbo=p&source=vgc&num=");
				GoogleSearch = GoogleSearch.concat(Integer.toString((mPage-1)*10));
				// getUrlString returns null when the fetch throws IOException. indexOf on null
				// then throws inside the try, so this site adds nothing.
				String mySrc = getUrlString(GoogleSearch);
				mit = 0;
				String myEntry =extractVentryFromGoogle(mySrc, mit); 
				while (myEntry.length() > 0) {
					parseGoogleVentry(myEntry);
					myEntry = extractVentryFromGoogle(mySrc, mit);
				}

			}
		} catch (Exception e) {
			e.printStackTrace();

		}
	}

	private synchronized void parseGoogleVentry(String inVentry) {
		try {
		    VideoUint newEntry = new VideoUint();
			//get URL
			newEntry.setUrl(utils.rGetString(inVentry, "<h3 class=\"r\"><a href=\"", "\""));
			// get thumbs
			newEntry.setThumbs(utils.replaceUnwantedString(utils.rGetString(inVentry, "<img src=\"",
					"\"")));
			// get Title
			newEntry.setTitle(utils.formatTitle(utils
					.replaceUnwantedString(utils.rGetString(inVentry, "title=\"",
							"\""))));
			// Title fallbacks, in order: the title attribute, then the link text between "return
			// rwt(" and "</h3>", then the text from "<em>" to "</a>".
			if("".equals(newEntry.getTitle().trim())){
				newEntry.setTitle(utils.formatTitle(utils.replaceUnwantedString(utils.rGetString(utils
				.rGetString(inVentry,"return rwt(",	"</h3>"), ">", "</a>"))));
				if("".equals(newEntry.getTitle().trim())){
					newEntry.setTitle(utils.formatTitle(utils.replaceUnwantedString(utils
    						.rGetString(inVentry,"<em>",	"</a>"))));
					}
				
			}
			// Get Description
			newEntry.setDescription(utils.rGetString(utils.rGetString(inVentry,
					"nobr>", "</div>"), "<br>", "<br"));
			newEntry.setDescription(utils.replaceUnwantedString(newEntry
					.getDescription()));
			// Get Duration
			newEntry.setDuration(utils.rGetString(inVentry,"</span> - <span class=nobr>","</span> "));
			
			// Get views
			newEntry.setViews("n/a");

			// Get Added
			utils.rGetString(inVentry,"nobr>", "span");
			newEntry.setDateAdded(utils.rGetString(inVentry,"nobr>", "</span"));
			
			// set index
			newEntry.setIndex(m_VideoFound.size() + 1);
			// set source site
			newEntry.siteSource = utils.SITE_GOOGLE;
			// add entry to list
			m_VideoFound.add(newEntry);

		}  catch (Exception e) {
			e.printStackTrace();
		}
			
	}

	/**
	 * URL form is .../search/<query>/<page>. Entries are cut between successive occurrences of the
	 * same item marker.
	 */
	public void dailySearch(String inWhat) {
		try {
			if (!mCancel) {
				mStatus = ONDAILY;
				String DailySearch = "http://www.dailymotion.com/relevance/search/";
				DailySearch = DailySearch.concat(utils.ReplaceChar(inWhat));
				DailySearch = DailySearch.concat("/"+Integer.toString(mPage));
				String mySrc = getUrlString(DailySearch);
				mit = 0;
				// Both marker arguments are equal literals, and Java interns string literals, so
				// the == check in extractVentryFromAll holds. mit then stops at the next marker
				// instead of passing it.
				String myEntry = extractVentryFromAll(mySrc, mit,"class=\"dmpi_video_item", "class=\"dmpi_video_item");
				while (myEntry.length() > 0) {
					parseDailyVentry(myEntry);
					myEntry = extractVentryFromAll(mySrc, mit,
							"class=\"dmpi_video_item","class=\"dmpi_video_item");
				}

			}
		} catch (Exception e) {
			e.printStackTrace();

		}

	}

	private synchronized void parseDailyVentry(String inVentry) {
		try {
			VideoUint newEntry = new VideoUint();
			//get URL
			newEntry.setUrl("http://www.dailymotion.com" + utils.rGetString(
					inVentry, "href=\"", "\""));
			// get thumbs
			newEntry.setThumbs(utils.rGetString(inVentry, "data-src=\"", "\""));
			// get Title
			newEntry.setTitle(utils
					.rGetString(utils.rGetString(inVentry,"dmpi_video_title", "/a>"), "\" >", "<"));
			newEntry.setTitle(utils.replaceUnwantedString(newEntry.getTitle()));

			String tmpFormat = newEntry.getTitle();
			tmpFormat = utils.formatTitle(tmpFormat);
			newEntry.setTitle(tmpFormat);
			// Get Description
			String tempStr = utils
					.rGetString(inVentry,"description foreground\"><div>", "/div>");

			newEntry.setDescription(tempStr);
			newEntry.setDescription(utils.replaceUnwantedString(newEntry
					.getDescription()));
			// Get Duration
			newEntry.setDuration(utils.rGetString(inVentry,
					"class=\"duration\">", "<"));
			// Get views
			newEntry.setViews(utils.rGetString(inVentry,
					"video_views_value\">", "<"));
			// Get Added
			newEntry.setDateAdded(utils.rGetString(inVentry,
					"dmco_date\">", "<"));
			// set index
			newEntry.setIndex(m_VideoFound.size() + 1);
			// set source site
			newEntry.siteSource = utils.SITE_DAILYMOTION;
			// add entry to list
			m_VideoFound.add(newEntry);

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * URL form is .../topics/<query>/page-<n>/. Because the start and stop markers differ, mit
	 * moves past each "</li>".
	 */
	public void metacafeSearch(String inWhat) {
		try {
			if (!mCancel) {
				mStatus = ONMETACAFE;
				String metacafeSearch = "http://www.metacafe.com/topics/";
				metacafeSearch = metacafeSearch
						.concat(utils.ReplaceChar(inWhat));
				metacafeSearch = metacafeSearch.concat(
						"/page-" + Integer.toString(mPage)).concat("/");
				String mySrc = getUrlString(metacafeSearch);
				mit = 0;
				String myEntry = extractVentryFromAll(mySrc, mit,
						"<li id=\"i1_", "</li>");
				int counterCorrect = 0;
				while (myEntry.length() > 0) {
					counterCorrect++;
					parseMetacafeVentry(myEntry);
					myEntry = extractVentryFromAll(mySrc, mit,
							"<li id=\"i1_", "</li>");
				}
				// As with YouTube, an empty parse writes the URL and source to metacafe.err,
				// replacing any previous file.
				if (counterCorrect == 0)
					try {
						FileWriter f = new FileWriter(VideoDownloader
								.directoryBase
								+ VideoDownloader.directoryApp
								+ "metacafe.err");
						f.write(metacafeSearch + "\r\n" + "\r\n");
						f.write(mySrc);
						f.close();
					} catch (IOException e1) {
						e1.printStackTrace();
					}

			}
		} catch (Exception e) {
			e.printStackTrace();

		}

	}

	private synchronized void parseMetacafeVentry(String inVentry) {
		try {
			VideoUint newEntry = new VideoUint();
			// get url
			
			newEntry.setUrl("http://www.metacafe.com"
					+ utils.rGetString(inVentry, "href=\"", "\""));

			// get thumbs

			newEntry.setThumbs(utils.rGetString(inVentry, "<img src=\"", "\""));

			// get Title
			
			newEntry.setTitle(utils.rGetString(inVentry, "title=\"", "\""));
			newEntry.setTitle(utils.formatTitle(utils.replaceUnwantedString(newEntry
					.getTitle())));

			// Get Description

			newEntry.setDescription(utils.replaceUnwantedString(utils
					.rGetString(inVentry, "<p class=\"ItemInfo\">", "</p>")));

			// Get Duration

			newEntry.setDuration(utils.rGetString(inVentry, "<span>", "</span>")
					.trim());

			// get views

			newEntry.setViews(utils.rGetString(inVentry,
					"<p class=\"ItemStats\">", "Views").trim().concat(" Views"));

			// Get Added

			newEntry.setDateAdded(utils.rGetString(inVentry, "Added ", "By"));

			// set index
			newEntry.setIndex(m_VideoFound.size() + 1);
			// set source site
			newEntry.siteSource = utils.SITE_METACAFE;
			// add entry to list
			m_VideoFound.add(newEntry);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}



	/**
	 * Returns null when utils.getSourceURL throws IOException; the exception is only printed.
	 */
	public String getUrlString(String inText)  {
		String myResultPage = null;
		try {
			myResultPage = utils.getSourceURL(inText);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return myResultPage;
	}
	 /**
	  * Each call creates its own client. On a connection failure it returns the literal text
	  * "Can't connect to host", which contains no entry markers, so the scan finds nothing.
	  */
	 public String getUrlStringOldVersion(String url) throws IOException
     {
        InputStream content ;
		HttpClient httpclient = new DefaultHttpClient();
		try {
			httpclient.getConnectionManager().closeExpiredConnections();
			HttpResponse response = httpclient.execute(new HttpGet(url));
			content = response.getEntity().getContent();
		} catch (Exception e) {
			e.printStackTrace();
			httpclient.getConnectionManager().shutdown();
			return "Can't connect to host";
		} 
		try {
			return convertStreamToString(content);
		} finally {
			// Each call has its own client, so its connections go with it.
			httpclient.getConnectionManager().shutdown();
		}
     }
    /**
     * Decodes as UTF-8 line by line and appends "\n" after every line. CRLF endings become "\n",
     * and a final "\n" is added even if the source lacked one. A null stream gives an empty
     * string, and the stream is closed after reading.
     */
    public static String convertStreamToString(InputStream is)  throws IOException
     {
         String s;
         if (is != null)
         { 
             StringBuilder sb = new StringBuilder();
             try {
                  BufferedReader reader = new BufferedReader(new InputStreamReader(is,"UTF-8"));                
                  String line = null;
                  while ((line = reader.readLine()) != null)
                  {
                      sb.append(line).append("\n");
                  }
             } finally {
                 is.close();
             }
             s = sb.toString();
         } 
         else 
         { 
             s = ""; 
         }
         return s;
     }

	// Extract the next entry between start and stop markers, moving mit past it
	

	

	private String extractVentryFromYoutube(String inSrc, int starter) {
		// Start and stop are the same marker, so an entry runs from 44 characters past one marker
		// up to the next marker. An entry is returned only when another marker follows it.
		String StartStr = "yt-lockup clearfix";
		String StopStr =  "yt-lockup clearfix";
		int EntryStart = 0;
		int EntryEnd = 0;
		boolean entryStartFound = false;
		boolean entryEndFound = false;

		int iterateur = inSrc.indexOf(StartStr, starter);
		if (iterateur >= 0) {
			// skips a fixed 44 characters from the start of the marker
			EntryStart = iterateur + 44;
			entryStartFound = true;
		}
		if (entryStartFound) {
			iterateur = inSrc.indexOf(StopStr, EntryStart);
			if (iterateur >= 0) {
				EntryEnd = iterateur;
				entryEndFound = true;
			}
		}
		if (entryStartFound & entryEndFound) {
			// mit lands on the following marker itself, so the next call finds that marker as its
			// start.
			mit = EntryEnd;
			return inSrc.substring(EntryStart, EntryEnd);
		} else {
			// On no match, mit moves to the end of the source so further calls also return "" and
			// the caller's loop ends.
			mit = inSrc.length();
			return "";
		}
	}
	
	/**
	 * The entry runs from just after the 49-character list-item marker to the next "</table>".
	 */
	private String extractVentryFromGoogle(String inSrc, int starter) {
		String StartStr = "<li class=\"g videobox\" style=\"position:relative\">"; // longueur 49
		String StopStr = "</table>"; //longueur 8
		int EntryStart = 0;
		int EntryEnd = 0;
		boolean entryStartFound = false;
		boolean entryEndFound = false;

		int iterateur = inSrc.indexOf(StartStr, starter);
		if (iterateur >= 0) {
			EntryStart = iterateur + StartStr.length();
			entryStartFound = true;
		}
		if (entryStartFound) {
			iterateur = inSrc.indexOf(StopStr, EntryStart);
			if (iterateur >= 0) {
				EntryEnd = iterateur;
				entryEndFound = true;
			}
		}
		if (entryStartFound & entryEndFound) {
			// mit skips the 8 characters of "</table>" so the next search begins after this entry.
			mit = EntryEnd + StopStr.length();
			return inSrc.substring(EntryStart, EntryEnd);
		} else {
			mit = inSrc.length();
			return "";
		}
	}

	private String extractVentryFromDaily(String inSrc, int starter) {
		String StartStr = "class=\"dmpi_video_item";
		String StopStr = "class=\"dmpi_video_item";
		int EntryStart = 0;
		int EntryEnd = 0;
		boolean entryStartFound = false;
		boolean entryEndFound = false;

		int iterateur = inSrc.indexOf(StartStr, starter);
		if (iterateur >= 0) {
			EntryStart = iterateur + StartStr.length();
			entryStartFound = true;
		}
		if (entryStartFound) {
			iterateur = inSrc.indexOf(StopStr, EntryStart);
			if (iterateur >= 0) {
				EntryEnd = iterateur;
				entryEndFound = true;
			}
		}
		if (entryStartFound & entryEndFound) {
			mit = EntryEnd;
			return inSrc.substring(EntryStart, EntryEnd);
		} else {
			mit = inSrc.length();
			return "";
		}
	}

	

	
	/**
	 * Finds strStart at or after starter, then strEnd after the start marker's text, and returns
	 * the text between them.
	 */
	private String extractVentryFromAll(String inSrc, int starter,
			String strStart, String strEnd) {
		String StartStr = strStart;
		String StopStr = strEnd;
		int EntryStart = 0;
		int EntryEnd = 0;
		boolean entryStartFound = false;
		boolean entryEndFound = false;

		int iterateur = inSrc.indexOf(StartStr, starter);
		if (iterateur >= 0) {
			EntryStart = iterateur + StartStr.length();
			entryStartFound = true;
		}
		if (entryStartFound) {
			iterateur = inSrc.indexOf(StopStr, EntryStart);
			if (iterateur >= 0) {
				EntryEnd = iterateur;
				entryEndFound = true;
			}
		}
		if (entryStartFound & entryEndFound) {
			// This is a reference comparison. Equal literals passed from the callers are the same
			// interned object, so shared-marker scans leave mit on the next start marker, while
			// distinct markers move mit past the stop text.
			if (strStart == strEnd)
				mit = EntryEnd;
			else
				mit = EntryEnd + StopStr.length();
			return inSrc.substring(EntryStart, EntryEnd);
		} else {
			// No complete entry left: mit goes to the source length and "" ends the caller's loop.
			mit = inSrc.length();
			return "";
		}
	}

}
