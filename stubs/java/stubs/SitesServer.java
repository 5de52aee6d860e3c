// Stand-in for the video sites the app talks to, which these machines can't reach. Reached as an
// HTTP proxy, it answers as www.youtube.com, www.google.com, www.dailymotion.com, www.metacafe.com,
// their thumbnail and media hosts, and the vendor's setup ping. Search pages are computed from
// stubs/sites/catalog.tsv in the markup that searcher.java reads; media come from stubs/sites/media.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves every site from one local catalog and one media folder, so a search gives the catalog
 * entries whose lowercased title contains every query word, in catalog order, unlike the real
 * sites, which rank their own results.
 */
public class SitesServer {

	public static final String MEDIA_HOST = "media.sites.example";
	public static final String THUMB_HOST = "thumbs.sites.example";
	/**
	 * Each search page holds at most three entries, far fewer than a results page on the real
	 * sites.
	 */
	public static final int PAGE_SIZE = 3;

	/** A slow link: milliseconds to wait before each KB of media. */
	public static volatile int delayPerKb = 0;
	/** A broken link: when positive, each media answer stops after this many bytes. */
	public static volatile int dropAfterBytes = 0;

	private final File root;
	private final List<String[]> catalog = new ArrayList<String[]>();
	private HttpServer server;

	public SitesServer(File root) throws IOException {
		this.root = root;
		for (String line : Files.readAllLines(new File(root, "catalog.tsv").toPath(), StandardCharsets.UTF_8)) {
			if (!line.startsWith("#") && line.trim().length() > 0) {
				catalog.add(line.split("\t"));
			}
		}
	}

	/** Starts on a free loopback port and points java.net's HTTP proxy settings at it. */
	public static SitesServer startAsProxy() throws IOException {
		SitesServer sites = new SitesServer(new File("stubs/sites"));
		sites.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		sites.server.createContext("/", exchange -> {
			try {
				sites.answer(exchange);
			} catch (IOException e) {
				// the client went away
			} finally {
				exchange.close();
			}
		});
		sites.server.setExecutor(Executors.newCachedThreadPool(task -> {
			Thread thread = new Thread(task);
			thread.setDaemon(true);
			return thread;
		}));
		sites.server.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(sites.server.getAddress().getPort()));
		return sites;
	}

	public void stop() {
		server.stop(0);
	}

	private void answer(HttpExchange exchange) throws IOException {
		URI uri = exchange.getRequestURI();
		String host = uri.getHost() != null ? uri.getHost() : exchange.getRequestHeaders().getFirst("Host");
		String path = uri.getRawPath();
		String query = uri.getRawQuery() == null ? "" : uri.getRawQuery();
		Matcher m;
		if ("www.youtube.com".equals(host) && path.equals("/results")) {
			text(exchange, youtubeResults(words(param(query, "search_query")), number(param(query, "page"), 1)));
		} else if ("www.youtube.com".equals(host) && path.equals("/watch")) {
			text(exchange, youtubeWatch(find("0", param(query, "v"))));
		} else if ("www.google.com".equals(host) && path.equals("/search")) {
			List<String> words = words(param(query, "q"));
			words.remove("site:google.com");
			text(exchange, googleResults(words, number(param(query, "num"), 0) / 10 + 1));
		} else if ("www.google.com".equals(host) && path.equals("/videoplay")) {
			text(exchange, mediaPage(find("1", param(query, "docid"))));
		} else if ("www.dailymotion.com".equals(host) && (m = match("/relevance/search/([^/]*)/(\\d+)", path)) != null) {
			text(exchange, dailyResults(words(m.group(1)), number(m.group(2), 1)));
		} else if ("www.dailymotion.com".equals(host) && (m = match("/video/([^/]+)", path)) != null) {
			text(exchange, mediaPage(find("2", m.group(1))));
		} else if ("www.metacafe.com".equals(host) && (m = match("/topics/([^/]*)/page-(\\d+)/", path)) != null) {
			text(exchange, metacafeResults(words(m.group(1)), number(m.group(2), 1)));
		} else if ("www.metacafe.com".equals(host) && (m = match("/watch/([^/]+)/", path)) != null) {
			text(exchange, mediaPage(find("3", m.group(1))));
		} else if ("www.vendor.example".equals(host) && path.equals("/setup.php")) {
			text(exchange, "OK");
		} else if (THUMB_HOST.equals(host) && (m = match("/([^/]+)\\.png", path)) != null && findAny(m.group(1)) != null) {
			// Every catalog id gets the same thumbnail image file, whereas the real thumbnail
			// hosts serve a picture of each video.
			media(exchange, new File(root, "media/thumb.png"), "image/png");
		} else if (MEDIA_HOST.equals(host) && (m = match("/([a-z0-9]+\\.(flv|mp4))", path)) != null
				&& new File(root, "media/" + m.group(1)).isFile()) {
			media(exchange, new File(root, "media/" + m.group(1)), m.group(2).equals("flv") ? "video/x-flv" : "video/mp4");
		} else {
			exchange.sendResponseHeaders(404, -1);
		}
	}

	// ---- search pages, each in the markup that searcher.java reads

	private String youtubeResults(List<String> words, int page) {
		// Each entry's body starts 44 characters after its marker; the last needs a marker after it.
		String marker = "<li><div class=\"yt-lockup clearfix yt-lockup-tile yt-video\">";
		StringBuilder html = new StringBuilder("<html><body><ol id=\"search-results\" class=\"results\">\n");
		for (String[] e : page(matching("0", words), page)) {
			html.append(marker)
					.append("<a href=\"/watch?v=").append(e[1]).append("\" class=\"thumb\"><img src=\"//").append(THUMB_HOST).append('/')
					.append(e[1]).append(".png\"></a>")
					.append("<span class=\"video-time\">").append(e[3]).append("</span>")
					.append("<h3><a class=\"yt-uix-tile-link\" title=\"").append(e[2]).append("\" href=\"/watch?v=").append(e[1])
					.append("\">").append(e[2]).append("</a></h3>")
					.append("<div data-context-item-views=\"").append(e[4]).append("\">")
					.append("<span class=\"metadata-separator\">|</span>").append(e[5]).append("<span class=\"metadata-separator\">|</span></div>")
					.append("<div class=\"yt-lockup-description\" dir=\"ltr\">").append(e[7]).append("</div></div></li>\n");
		}
		return html.append(marker).append("</div></li>\n</ol></body></html>\n").toString();
	}

	private String googleResults(List<String> words, int page) {
		StringBuilder html = new StringBuilder("<html><body><ol>\n");
		for (String[] e : page(matching("1", words), page)) {
			html.append("<li class=\"g videobox\" style=\"position:relative\"><table><tr><td>")
					.append("<a href=\"http://www.google.com/videoplay?docid=").append(e[1]).append("\"><img src=\"http://").append(THUMB_HOST)
					.append('/').append(e[1]).append(".png\"></a></td><td>")
					.append("<h3 class=\"r\"><a href=\"http://www.google.com/videoplay?docid=").append(e[1]).append("\" title=\"").append(e[2])
					.append("\">").append(e[2]).append("</a></h3>")
					.append("<span class=nobr>").append(e[5]).append("</span> - <span class=nobr>").append(e[3]).append("</span> ")
					.append("<div><br>").append(e[7]).append("<br></div></td></tr></table></li>\n");
		}
		return html.append("</ol></body></html>\n").toString();
	}

	private String dailyResults(List<String> words, int page) {
		StringBuilder html = new StringBuilder("<html><body><div class=\"dmpi_list\">\n");
		for (String[] e : page(matching("2", words), page)) {
			html.append("<div class=\"dmpi_video_item\"><a href=\"/video/").append(e[1]).append("\"><img data-src=\"http://").append(THUMB_HOST)
					.append('/').append(e[1]).append(".png\"></a>")
					.append("<a class=\"dmpi_video_title\" href=\"/video/").append(e[1]).append("\" >").append(e[2]).append("</a>")
					.append("<span class=\"duration\">").append(e[3]).append("</span>")
					.append("<span class=\"video_views_value\">").append(e[4]).append("</span>")
					.append("<span class=\"dmco_date\">").append(e[5]).append("</span>")
					.append("<div class=\"description foreground\"><div>").append(e[7]).append("</div></div></div>\n");
		}
		return html.append("<div class=\"dmpi_video_item_end\"></div></div></body></html>\n").toString();
	}

	private String metacafeResults(List<String> words, int page) {
		StringBuilder html = new StringBuilder("<html><body><ul>\n");
		for (String[] e : page(matching("3", words), page)) {
			html.append("<li id=\"i1_").append(e[1]).append("\"><a href=\"/watch/").append(e[1]).append("/\" title=\"").append(e[2]).append("\">")
					.append("<img src=\"http://").append(THUMB_HOST).append('/').append(e[1]).append(".png\"/></a>")
					.append("<span>").append(e[3]).append("</span>")
					.append("<p class=\"ItemInfo\">").append(e[7]).append("</p>")
					.append("<p class=\"ItemStats\">").append(e[4]).append(" Views Added ").append(e[5]).append(" By stub</p></li>\n");
		}
		return html.append("</ul></body></html>\n").toString();
	}

	// ---- video pages

	private String youtubeWatch(String[] e) {
		if (e == null) {
			return "<html><body>This video is unavailable.</body></html>\n";
		}
		StringBuilder map = new StringBuilder();
		for (String itag : e[6].split(",")) {
			String file = itag.equals("5") ? "mp3.flv" : itag.equals("34") ? "aac.flv" : "aac.mp4";
			map.append(map.length() > 0 ? "," : "").append("itag=").append(itag).append("&url=").append(encode(mediaUrl(file)))
					.append("&type=video");
		}
		return "<html><head><script>var swfConfig = {\"args\": {\"title\": \"" + e[2] + "\", \"url_encoded_fmt_stream_map\": \"" + map
				+ "\"}};</script></head><body></body></html>\n";
	}

	private String mediaPage(String[] e) {
		if (e == null) {
			return "<html><body>Video not found.</body></html>\n";
		}
		String vars = e[6].equals("-") ? "autoplay=1" : "mediaURL=" + encode(mediaUrl(e[6])) + "&autoplay=1";
		return "<html><body><embed src=\"player.swf\" flashvars=\"" + vars + "\"></embed></body></html>\n";
	}

	private static String mediaUrl(String file) {
		return "http://" + MEDIA_HOST + "/" + file;
	}

	// Encodes as the app's utils.decodeHTML decodes.
	private static String encode(String url) {
		return url.replace("%", "%25").replace(":", "%3A").replace("/", "%2F").replace("?", "%3F").replace("=", "%3D").replace("&", "%26");
	}

	// ---- media, with byte ranges

	private static void media(HttpExchange exchange, File file, String type) throws IOException {
		byte[] data = Files.readAllBytes(file.toPath());
		int from = 0;
		int to = data.length - 1;
		String range = exchange.getRequestHeaders().getFirst("Range");
		Matcher m = range == null ? null : Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(range);
		exchange.getResponseHeaders().set("Content-Type", type);
		if (m != null && m.matches()) {
			from = Integer.parseInt(m.group(1));
			if (m.group(2).length() > 0) {
				to = Math.min(to, Integer.parseInt(m.group(2)));
			}
			if (from > to) {
				exchange.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
				exchange.sendResponseHeaders(416, -1);
				return;
			}
			exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
			exchange.sendResponseHeaders(206, to - from + 1);
		} else {
			exchange.sendResponseHeaders(200, data.length);
		}
		send(exchange, data, from, dropAfterBytes > 0 ? Math.min(to + 1, from + dropAfterBytes) : to + 1);
	}

	// Writes data[from..to) in 1 KB pieces, as slowly as the link setting asks.
	private static void send(HttpExchange exchange, byte[] data, int from, int to) throws IOException {
		OutputStream out = exchange.getResponseBody();
		for (int pos = from; pos < to; pos += 1024) {
			if (delayPerKb > 0) {
				try {
					Thread.sleep(delayPerKb);
				} catch (InterruptedException e) {
					return;
				}
			}
			out.write(data, pos, Math.min(1024, to - pos));
			out.flush();
		}
	}

	// ---- catalog

	private List<String[]> matching(String site, List<String> words) {
		List<String[]> found = new ArrayList<String[]>();
		for (String[] e : catalog) {
			String title = e[2].toLowerCase(Locale.ROOT);
			boolean all = e[0].equals(site) && !words.isEmpty();
			for (String w : words) {
				all &= title.contains(w);
			}
			if (all) {
				found.add(e);
			}
		}
		return found;
	}

	private static List<String[]> page(List<String[]> entries, int page) {
		int from = Math.max(0, (page - 1) * PAGE_SIZE);
		return entries.subList(Math.min(from, entries.size()), Math.min(from + PAGE_SIZE, entries.size()));
	}

	private String[] find(String site, String id) {
		String[] e = findAny(id);
		return e != null && e[0].equals(site) ? e : null;
	}

	private String[] findAny(String id) {
		for (String[] e : catalog) {
			if (e[1].equals(id)) {
				return e;
			}
		}
		return null;
	}

	// ---- helpers

	private static void text(HttpExchange exchange, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
		exchange.sendResponseHeaders(200, bytes.length);
		send(exchange, bytes, 0, bytes.length);
	}

	private static List<String> words(String query) {
		List<String> words = new ArrayList<String>();
		for (String w : URLDecoder.decode(query, StandardCharsets.UTF_8).toLowerCase(Locale.ROOT).split("\\s+")) {
			if (w.length() > 0) {
				words.add(w);
			}
		}
		return words;
	}

	private static String param(String query, String name) {
		for (String pair : query.split("&")) {
			if (pair.startsWith(name + "=")) {
				return pair.substring(name.length() + 1);
			}
		}
		return "";
	}

	private static int number(String value, int otherwise) {
		try {
			return Integer.parseInt(value);
		} catch (NumberFormatException e) {
			return otherwise;
		}
	}

	private static Matcher match(String regex, String path) {
		Matcher m = Pattern.compile(regex).matcher(path);
		return m.matches() ? m : null;
	}
}
