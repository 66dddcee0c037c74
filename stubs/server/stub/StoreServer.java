package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.imageio.ImageIO;

/**
 * Stand-in for the store's web services, which cannot be had: one HTTP server on 127.0.0.1:80
 * (stubs/hosts points every host name the app uses here) answering on the Host header and path
 * what the app's parsers read. Replies are computed from the catalogue (catalogue.txt, media/)
 * and from accounts kept in memory. Covers are plain images made on request.
 *
 * Billing (mobi.vendor.example) answers unpaid unless a test has called setPaid; tiers and
 * credits change only through setTier and setCredits, which tests call in-process.
 */
public class StoreServer {

	static final String SESSION = "_tunestar_session";

	/** An account of the store, with its wishlist and its tracks to download. */
	public static class Account {
		public int userId, zeezeeId, credits, days = 14;
		public String email, password, nickname, abotype = "bronze", facebookId;
		public final List<Item> wishlist = new ArrayList<>();
		public final List<Item> downloads = new ArrayList<>();
		public final List<String> sales = new ArrayList<>();
	}

	/** A wishlist row or a track to download. */
	public static class Item {
		public int id, trackId;
		public String ts, optinfo;
		public boolean downloaded;
	}

	/** A feedback message and, once staff have answered it, the answer. */
	public static class Feedback {
		public String issue, title, description, userId, respond;
	}

	private static StoreServer instance;

	private HttpServer http;
	private final Catalogue catalogue;
	private final Path media;
	private final Map<String, Account> accounts = new LinkedHashMap<>();
	private final Map<String, Account> sessions = new HashMap<>();
	private final Set<String> secrets = new HashSet<>();
	private final Set<String> tokens = new HashSet<>();
	private final Map<String, String> smsCodes = new HashMap<>();
	private final Set<String> paid = new HashSet<>();
	public final List<Feedback> feedback = new ArrayList<>();
	private int nextId = 100;

	private StoreServer() throws Exception {
		Path dir = Paths.get(System.getProperty("stubs.dir", "stubs"), "server");
		catalogue = new Catalogue(dir.resolve("catalogue.txt"));
		media = dir.resolve("media");
	}

	/** The server, started on the first call. */
	public static synchronized StoreServer start() throws Exception {
		if (instance == null) {
			instance = new StoreServer();
			instance.restart();
		}
		return instance;
	}

	/** Makes the server unreachable until restart(). */
	public synchronized void stop() {
		http.stop(0);
	}

	public synchronized void restart() throws Exception {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
		http.createContext("/", this::handle);
		http.start();
	}

	/************************** 
	 *  calls for tests       *
	 **************************/

	public synchronized Account account(String email) {
		return accounts.get(email);
	}

	/** A new Free account, as the registration makes it. */
	public synchronized Account register(String email, String password) {
		Account a = new Account();
		a.userId = a.zeezeeId = nextId++;
		a.email = email;
		a.password = password;
		a.nickname = email.replaceFirst("@.*", "");
		accounts.put(email, a);
		return a;
	}

	/** A song in the account's wishlist, and so among its tracks to download. */
	public synchronized Item wish(String email, int trackId, String ts, String optinfo) {
		Account a = accounts.get(email);
		Item item = item(nextId++, trackId, ts, optinfo);
		a.wishlist.add(item);
		if (find(a.downloads, trackId, false) == null)
			a.downloads.add(item(trackId, trackId, ts, optinfo));
		return item;
	}

	public synchronized void setTier(String email, String abotype) {
		accounts.get(email).abotype = abotype;
	}

	public synchronized void setCredits(String email, int credits) {
		accounts.get(email).credits = credits;
	}

	public synchronized void setPaid(String msisdn) {
		paid.add(msisdn);
	}

	/** The code the billing service sent by SMS to the number, or null. */
	public synchronized String smsCode(String msisdn) {
		return smsCodes.get(msisdn);
	}

	public synchronized void setLatestVersion(String version) {
		catalogue.version = version;
	}

	/** Staff answer the feedback of this title. */
	public synchronized void answer(String title, String respond) {
		for (Feedback f : feedback)
			if (f.title.equals(title))
				f.respond = respond;
	}

	public byte[] mediaFile(int trackId) throws Exception {
		return Files.readAllBytes(media.resolve(catalogue.tracks.get(trackId).file));
	}

	/************************** 
	 *  HTTP                  *
	 **************************/

	private void handle(HttpExchange ex) {
		try {
			byte[] body = ex.getRequestBody().readAllBytes();
			String host = ex.getRequestHeaders().getFirst("Host").replaceFirst(":.*", "");
			String path = ex.getRequestURI().getPath();
			Map<String, String> q = form(ex.getRequestURI().getRawQuery());
			if ("POST".equals(ex.getRequestMethod()) && !path.startsWith("/echoprint"))
				q.putAll(form(new String(body, StandardCharsets.UTF_8)));
			Account session = sessions.get(cookie(ex.getRequestHeaders().getFirst("Cookie")));
			Object reply;
			synchronized (this) {
				reply = route(ex, host, path, q, session, body);
			}
			if (reply == null) {
				ex.sendResponseHeaders(404, -1);
			} else {
				byte[] out = reply instanceof byte[] ? (byte[]) reply : ((String) reply).getBytes(StandardCharsets.UTF_8);
				ex.sendResponseHeaders(200, out.length);
				try (OutputStream os = ex.getResponseBody()) {
					os.write(out);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			try {
				ex.sendResponseHeaders(500, -1);
			} catch (Exception ignored) {
			}
		}
		ex.close();
	}

	private Object route(HttpExchange ex, String host, String path, Map<String, String> q, Account session,
			byte[] body) throws Exception {
		switch (host) {
			case "tunestar.example":
				return path.equals("/api/version") ? "<tunestar><version>" + catalogue.version + "</version></tunestar>" : null;
			case "musicapp.example":
				if (path.equals("/echoprint/check"))
					return recognize(body);
				return path.startsWith("/api/") ? api(ex, path.substring(5), q, session) : null;
			case "api.backend.example":
				return path.equals("/api.php") ? backend(q) : null;
			case "mobi.vendor.example":
				return path.equals("/cbx/musicapp") ? billing(q) : null;
			case "www.musicapp.example":
			case "media.songshop.example":
				if (path.startsWith("/musicmonster/"))
					return list(path.substring(14).replace(".xml", ""));
				if (path.startsWith("/preview/") || path.startsWith("/download/")) {
					int id = Integer.parseInt(path.replaceAll(".*/(\\d+)\\.mp3$", "$1"));
					return catalogue.tracks.containsKey(id) ? mediaFile(id) : null;
				}
				return path.startsWith("/cover/") ? cover(path) : null;
		}
		return null;
	}

	/************************** 
	 *  musicapp.example/api  *
	 **************************/

	private Object api(HttpExchange ex, String name, Map<String, String> q, Account session) throws Exception {
		switch (name) {
			case "login": {
				Account a = accounts.get(q.get("login"));
				if (a == null)
					return error("Unbekannter Benutzer");
				if (!a.password.equals(q.get("password")))
					return error("Falsches Passwort");
				return login(ex, a);
			}
			case "fb_login": {
				Account a = accounts.get(q.get("login"));
				if (a == null || !tokens.contains(q.get("token"))
						|| (a.facebookId != null && !a.facebookId.equals(q.get("fbuid"))))
					return error("Facebook Login fehlgeschlagen");
				a.facebookId = q.get("fbuid");
				return login(ex, a);
			}
			case "register": {
				Account a = accounts.get(q.get("email"));
				if (q.containsKey("facebook_id")) {
					if (a != null)
						return "<tunestar><error type=\"2\" registration=\"2\">Konto besteht bereits</error></tunestar>";
					a = register(q.get("email"), q.get("password"));
					a.facebookId = q.get("facebook_id");
				} else {
					if (a != null)
						return error("Diese E-Mail-Adresse ist bereits registriert");
					a = register(q.get("email"), q.get("password"));
				}
				return "<tunestar><user_id>" + a.userId + "</user_id></tunestar>";
			}
			case "get_new_secret": {
				String secret = UUID.randomUUID().toString().replace("-", "");
				secrets.add(secret);
				return "<tunestar><secret>" + secret + "</secret></tunestar>";
			}
			case "get_auth_token": {
				String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
				for (String secret : secrets) {
					if (sha1(secret + today).equalsIgnoreCase(q.get("secret"))) {
						String token = UUID.randomUUID().toString();
						tokens.add(token);
						return "<tunestar><token>" + token + "</token></tunestar>";
					}
				}
				return error("Secret ungültig");
			}
			case "set_facebook_id": {
				Account a = accounts.get(q.get("email"));
				if (a == null || !tokens.contains(q.get("token")))
					return "<tunestar><error type=\"1\"/></tunestar>";
				a.facebookId = q.get("facebook_id");
				return "<tunestar>success</tunestar>";
			}
			case "genre": {
				StringBuilder x = new StringBuilder("<genres>");
				for (Catalogue.Genre g : catalogue.genres.values())
					if (g.category.equals(q.get("category_id")))
						x.append("<genre><genre_id>").append(g.id).append("</genre_id><genre_name>").append(esc(g.name))
								.append("</genre_name><genre_cover_url>cover/genre_").append(g.id)
								.append(".png</genre_cover_url></genre>");
				return x.append("</genres>").toString();
			}
			case "search":
				return search(q.get("searchterm"), q.get("artist_name"), Integer.parseInt(q.get("page")));
			case "artist": {
				StringBuilder x = new StringBuilder("<albums>");
				for (Catalogue.Album a : catalogue.albums.values())
					if (("" + a.artistId).equals(q.get("artist_id")))
						x.append("<album id=\"").append(a.id).append("\"><album_name>").append(esc(a.name))
								.append("</album_name><picture_url>http://media.songshop.example")
								.append(Catalogue.albumCover(a.id)).append("</picture_url></album>");
				return x.append("</albums>").toString();
			}
			case "album": {
				Catalogue.Album a = catalogue.albums.get(Integer.parseInt(q.get("album_id")));
				if (a == null)
					return error("Album nicht gefunden");
				StringBuilder x = new StringBuilder("<tunestar><album id=\"" + a.id + "\"><album_release_date>"
						+ a.releaseDate + "</album_release_date><tracks>");
				for (Catalogue.Track t : catalogue.tracks.values())
					if (t.albumId == a.id)
						x.append("<track id=\"").append(t.id).append("\"><artist_id>").append(a.artistId)
								.append("</artist_id><artist_name>").append(esc(catalogue.artists.get(a.artistId)))
								.append("</artist_name><track_name>").append(esc(t.name)).append("</track_name></track>");
				return x.append("</tracks></album></tunestar>").toString();
			}
			case "feedback_send": {
				Feedback f = new Feedback();
				f.issue = q.get("issue");
				f.title = q.get("title");
				f.description = q.get("description");
				f.userId = q.get("user_id");
				feedback.add(f);
				return "<tunestar>success</tunestar>";
			}
			case "feedback_get": {
				StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?><tunestar>");
				for (Feedback f : feedback)
					if (f.respond != null)
						x.append("<feedback><issue>").append(esc(f.issue)).append("</issue><title>").append(esc(f.title))
								.append("</title><description>").append(esc(f.description)).append("</description><respond>")
								.append(esc(f.respond)).append("</respond></feedback>");
				return x.append("</tunestar>").toString();
			}
		}
		// the rest act for the account of the session cookie
		if (session == null)
			return "<tunestar><error type=\"3\">Login required</error></tunestar>";
		switch (name) {
			case "credits":
				if ("1".equals(q.get("debit_credits")) && !session.abotype.equals("platin") && session.credits > 0)
					session.credits--;
				return "<tunestar><user><credits>" + session.credits + "</credits></user></tunestar>";
			case "update":
				session.nickname = q.get("nickname");
				return "<tunestar>success</tunestar>";
			case "change_password":
				session.password = q.get("new_password");
				return "<tunestar>success</tunestar>";
			case "cancel":
				session.abotype = "no abo";
				return "<tunestar>success</tunestar>";
			case "add2sale":
				session.sales.add(q.get("tracks"));
				return "<tunestar>success</tunestar>";
		}
		return null;
	}

	private String login(HttpExchange ex, Account a) {
		String id = UUID.randomUUID().toString();
		sessions.put(id, a);
		ex.getResponseHeaders().add("Set-Cookie", SESSION + "=" + id + "; Path=/");
		return "<tunestar><user_id>" + a.userId + "</user_id><zeezee_id>" + a.zeezeeId + "</zeezee_id><nickname>"
				+ esc(a.nickname) + "</nickname><abotype>" + a.abotype + "</abotype><remaining_time>" + a.days
				+ "</remaining_time></tunestar>";
	}

	private String search(String term, String artistFilter, int page) {
		String t = term.toLowerCase();
		String f = artistFilter == null ? "" : artistFilter.toLowerCase();
		List<String> tracks = new ArrayList<>(), albums = new ArrayList<>(), artists = new ArrayList<>();
		for (Catalogue.Track tr : catalogue.tracks.values()) {
			String artist = catalogue.artist(tr).toLowerCase();
			if ((tr.name.toLowerCase().contains(t) || artist.contains(t)) && artist.contains(f))
				tracks.add("<track><track_id>" + tr.id + "</track_id><artist_id>" + catalogue.artistId(tr) + "</artist_id><picture_url>"
						+ Catalogue.albumCover(tr.albumId) + "</picture_url><track_name>" + esc(tr.name) + "</track_name><artist_name>"
						+ esc(catalogue.artist(tr)) + "</artist_name></track>");
		}
		for (Catalogue.Album a : catalogue.albums.values()) {
			String artist = catalogue.artists.get(a.artistId).toLowerCase();
			if ((a.name.toLowerCase().contains(t) || artist.contains(t)) && artist.contains(f))
				albums.add("<album><album_id>" + a.id + "</album_id><album_artist_id>" + a.artistId + "</album_artist_id><picture_url>"
						+ Catalogue.albumCover(a.id) + "</picture_url><album_name>" + esc(a.name) + "</album_name><album_artist_name>"
						+ esc(catalogue.artists.get(a.artistId)) + "</album_artist_name></album>");
		}
		for (Map.Entry<Integer, String> ar : catalogue.artists.entrySet())
			if (ar.getValue().toLowerCase().contains(t) && ar.getValue().toLowerCase().contains(f))
				artists.add("<artist><artist_id>" + ar.getKey() + "</artist_id><picture_url>http://media.songshop.example/cover/artist_"
						+ ar.getKey() + ".png</picture_url><artist_name>" + esc(ar.getValue()) + "</artist_name></artist>");
		return "<tunestar>" + page("tracks", tracks, page) + page("albums", albums, page) + page("artists", artists, page)
				+ "</tunestar>";
	}

	/** Ten results a page, with the total of all pages. */
	private static String page(String tag, List<String> items, int page) {
		StringBuilder x = new StringBuilder("<" + tag + " total=\"" + items.size() + "\">");
		for (int i = (page - 1) * 10; i < Math.min(items.size(), page * 10); i++)
			x.append(items.get(i));
		return x.append("</" + tag + ">").toString();
	}

	/************************** 
	 *  musicmonster lists    *
	 **************************/

	private static final String[] TRENDS = { "up", "down", "equal", "new" };

	private String list(String code) {
		StringBuilder x = new StringBuilder("<list>");
		if (code.matches("\\d+")) {
			// a genre's or theme's tracks
			for (Catalogue.Track t : catalogue.tracksOf(Integer.parseInt(code)))
				x.append("<entry><id>").append(t.id).append("</id><artist_id>").append(catalogue.artistId(t))
						.append("</artist_id><reference_id>").append(t.id).append("</reference_id><image>")
						.append(Catalogue.albumCover(t.albumId)).append("</image><artist>").append(esc(catalogue.artist(t)))
						.append("</artist><reference_name>").append(esc(t.name)).append("</reference_name></entry>");
			return x.append("</list>").toString();
		}
		Map<String, List<Integer>> kinds = catalogue.lists.get(code);
		if (kinds == null)
			return null;
		for (Map.Entry<String, List<Integer>> kind : kinds.entrySet()) {
			int pos = 0;
			for (int id : kind.getValue()) {
				pos++;
				if (kind.getKey().equals("album")) {
					Catalogue.Album a = catalogue.albums.get(id);
					x.append("<entry><id>").append(pos).append("</id><type>album</type><pos>").append(pos).append("</pos><image>")
							.append(Catalogue.albumCover(id)).append("</image><artist_id>").append(a.artistId)
							.append("</artist_id><artist>").append(esc(catalogue.artists.get(a.artistId)))
							.append("</artist><reference_name>").append(esc(a.name)).append("</reference_name><bewertung>")
							.append(a.rating).append("</bewertung><reference_id>").append(id).append("</reference_id></entry>");
				} else {
					Catalogue.Track t = catalogue.tracks.get(id);
					x.append("<entry><id>").append(pos).append("</id><type>").append(kind.getKey()).append("</type><pos>")
							.append(pos).append("</pos><image>").append(Catalogue.albumCover(t.albumId)).append("</image><artist_id>")
							.append(catalogue.artistId(t)).append("</artist_id><artist>").append(esc(catalogue.artist(t)))
							.append("</artist><reference_name>").append(esc(t.name)).append("</reference_name><contentId>")
							.append(t.id).append("</contentId><trend>").append(TRENDS[(pos + id) % 4]).append("</trend><reference_id>")
							.append(t.id).append("</reference_id><prelisten_url>http://media.songshop.example/preview/")
							.append(t.id).append(".mp3</prelisten_url></entry>");
				}
			}
		}
		return x.append("</list>").toString();
	}

	/************************** 
	 *  api.backend.example   *
	 **************************/

	private Object backend(Map<String, String> q) {
		String key = q.containsKey("id") ? q.get("id") : q.get("user_id");
		Account a = null;
		for (Account acc : accounts.values())
			if (("" + acc.zeezeeId).equals(key))
				a = acc;
		if (a == null)
			return "<response><status>error</status><message>Unbekannter Benutzer</message></response>";
		String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
		switch (q.get("method")) {
			case "wishlist.add": {
				String[] ids = q.get("track_id").split(",");
				StringBuilder x = new StringBuilder("<result>");
				boolean added = false;
				for (String id : ids) {
					int trackId = Integer.parseInt(id);
					boolean known = catalogue.tracks.containsKey(trackId) && find(a.wishlist, trackId, false) == null;
					if (known) {
						added = true;
						wish(a.email, trackId, now, q.get("optinfo"));
					}
					x.append("<entry><track_id>").append(id).append("</track_id><status>")
							.append(known ? "success" : "failed").append("</status></entry>");
				}
				if (ids.length == 1)
					return "<response>" + (added ? "success" : "failed") + "</response>";
				return x.append("</result>").toString();
			}
			case "wishlist.delete":
				return remove(a.wishlist, q.get("wishlist_id"), true);
			case "user.wishlist": {
				StringBuilder x = new StringBuilder("<result>");
				for (Item i : a.wishlist) {
					Catalogue.Track t = catalogue.tracks.get(i.trackId);
					x.append("<entry><id>").append(i.id).append("</id><ts>").append(i.ts).append("</ts><artist>")
							.append(esc(catalogue.artist(t))).append("</artist><artistid>").append(catalogue.artistId(t))
							.append("</artistid><artistgid>0</artistgid><track>").append(esc(t.name)).append("</track><trackid>")
							.append(t.id).append("</trackid></entry>");
				}
				return x.append("</result>").toString();
			}
			case "user.gettracks": {
				StringBuilder x = new StringBuilder("<result>");
				for (Item i : a.downloads) {
					Catalogue.Track t = catalogue.tracks.get(i.trackId);
					x.append("<entry><id>").append(t.id).append("</id><artist>").append(esc(catalogue.artist(t)))
							.append("</artist><track>").append(esc(t.name)).append("</track><url>http://media.songshop.example/download/")
							.append(t.id).append(".mp3</url><downloaded>").append(i.downloaded ? 1 : 0).append("</downloaded><ts>")
							.append(i.ts).append("</ts><optinfo>").append(i.optinfo == null ? "" : esc(i.optinfo))
							.append("</optinfo></entry>");
				}
				return x.append("</result>").toString();
			}
			case "tracks.delete":
				return remove(a.downloads, q.get("track_id"), false);
			case "tracks.setdownloaded": {
				Item i = find(a.downloads, Integer.parseInt(q.get("track_id")), false);
				if (i == null)
					return "<response><status>error</status><message>Titel nicht gefunden</message></response>";
				i.downloaded = "1".equals(q.get("status"));
				return "<response><status>success</status></response>";
			}
		}
		return null;
	}

	private static Item item(int id, int trackId, String ts, String optinfo) {
		Item i = new Item();
		i.id = id;
		i.trackId = trackId;
		i.ts = ts;
		i.optinfo = optinfo;
		return i;
	}

	/** The item of the row id (byRowId) or of the track. */
	private static Item find(List<Item> items, int id, boolean byRowId) {
		for (Item i : items)
			if ((byRowId ? i.id : i.trackId) == id)
				return i;
		return null;
	}

	private static String remove(List<Item> items, String ids, boolean byRowId) {
		boolean found = false;
		for (String id : ids.split(","))
			found |= items.remove(find(items, Integer.parseInt(id), byRowId));
		return found ? "<response><status>success</status></response>"
				: "<response><status>error</status><message>Eintrag nicht gefunden</message></response>";
	}

	/************************** 
	 *  billing, recognition  *
	 **************************/

	/** First the number (a code goes out by SMS), then the code: OK once paid, else NOTPAID. */
	private String billing(Map<String, String> q) {
		String msisdn = q.get("msisdn");
		if (!q.containsKey("md5")) {
			smsCodes.put(msisdn, UUID.randomUUID().toString().replace("-", ""));
			return "OK";
		}
		return q.get("md5").equals(smsCodes.get(msisdn)) && paid.contains(msisdn) ? "OK" : "NOTPAID";
	}

	/** The catalogue tracks whose MP3 holds the uploaded sample. */
	private String recognize(byte[] sample) throws Exception {
		StringBuilder x = new StringBuilder("<tunestar><tracks>");
		for (Catalogue.Track t : catalogue.tracks.values()) {
			if (sample.length > 0 && indexOf(mediaFile(t.id), sample) >= 0)
				x.append("<track exists=\"1\"><track_id>").append(t.id).append("</track_id><artist_id>")
						.append(catalogue.artistId(t)).append("</artist_id><track_name>").append(esc(t.name))
						.append("</track_name><artist_name>").append(esc(catalogue.artist(t))).append("</artist_name></track>");
		}
		return x.append("</tracks></tunestar>").toString();
	}

	private static int indexOf(byte[] data, byte[] part) {
		outer: for (int i = 0; i + part.length <= data.length; i++) {
			for (int j = 0; j < part.length; j++)
				if (data[i + j] != part[j])
					continue outer;
			return i;
		}
		return -1;
	}

	/** A plain cover: one colour, chosen by the path. */
	private static byte[] cover(String path) throws Exception {
		BufferedImage img = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
		Graphics g = img.getGraphics();
		g.setColor(Color.getHSBColor((path.hashCode() & 0xff) / 255f, 0.55f, 0.8f));
		g.fillRect(0, 0, 96, 96);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	/************************** 
	 *  helpers               *
	 **************************/

	private static String error(String text) {
		return "<tunestar><error>" + esc(text) + "</error></tunestar>";
	}

	/** XML text in ASCII: the app decodes replies in chunks, so other characters go as references. */
	static String esc(String s) {
		StringBuilder b = new StringBuilder();
		for (char c : s.toCharArray()) {
			if (c == '<')
				b.append("&lt;");
			else if (c == '>')
				b.append("&gt;");
			else if (c == '&')
				b.append("&amp;");
			else if (c > 126)
				b.append("&#").append((int) c).append(';');
			else
				b.append(c);
		}
		return b.toString();
	}

	static String sha1(String text) throws Exception {
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8)))
			hex.append(String.format("%02x", b));
		return hex.toString();
	}

	private static Map<String, String> form(String s) throws Exception {
		Map<String, String> m = new HashMap<>();
		if (s != null)
			for (String pair : s.split("&"))
				if (pair.contains("="))
					m.put(URLDecoder.decode(pair.substring(0, pair.indexOf('=')), "UTF-8"),
							URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), "UTF-8"));
		return m;
	}

	private static String cookie(String header) {
		if (header != null)
			for (String c : header.split(";\\s*"))
				if (c.startsWith(SESSION + "="))
					return c.substring(SESSION.length() + 1);
		return null;
	}
}
