/*
 * Turns XML replies from the music service, plus one JSON reply, into entry lists, status strings
 * or updates of shared static state. Each public method builds its own DOM parser from
 * newDocumentBuilderFactory, parses the reply string, looks up elements by tag name and reads the
 * text of their child elements. Results reach callers in one of three ways: as a list of entry
 * objects, as a String in which "" marks success, or by writing static fields such as
 * TuneStarUser.user, TuneStar.albumReleaseDates and the SearchActivity result totals. The XML
 * methods catch and log parse failures, so callers get an empty or partial list or a default
 * status instead of an exception. Calls share no parser state, but the credits branch of the login
 * parser needs TuneStarUser.user to be set first.
 */
package com.prirolix.tunestar.util;

import com.prirolix.tunestar.LoginActivity;
import com.prirolix.tunestar.R;
import com.prirolix.tunestar.SearchActivity;
import com.prirolix.tunestar.TuneStar;
import com.prirolix.tunestar.TuneStarUser;
import com.prirolix.tunestar.adapter.AlbumEntry;
import com.prirolix.tunestar.adapter.AnswerEntry;
import com.prirolix.tunestar.adapter.ChartsEntry;
import com.prirolix.tunestar.adapter.DownloadsEntry;
import com.prirolix.tunestar.adapter.GenreEntry;
import com.prirolix.tunestar.adapter.WishlistEntry;
import com.prirolix.tunestar.service.TuneStarService;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class TuneStarXmlParser {
	
	/**
	 * Mutable holder that lets a parser hand back a second result to its caller.
	 * parseXmlFromLoginRegister writes intValue, and parseXmlFacebookRegistration writes
	 * booleanValue.
	 */
	public static class ResultWrapper {
		public boolean booleanValue;
		public int intValue;
		public String stringValue;
	}

	/**
	 * Symbols that parseXmlFromDownloads removes from artist and track names before it builds each
	 * DownloadsEntry.
	 */
	static final String[] reservedChars = {"|", "\\", "?", "*", "<", "\"", ":", ">", "/"};

	// Creates a factory whose parsers do not load external entities or DTDs
	private static DocumentBuilderFactory newDocumentBuilderFactory() {
		// Every parse method calls this, so each reply is read with a fresh factory and builder
		// and no parser object is shared between calls.
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		String[] disabledFeatures = {
			"http://xml.org/sax/features/external-general-entities",
			"http://xml.org/sax/features/external-parameter-entities",
			"http://apache.org/xml/features/nonvalidating/load-external-dtd"
		};
		// Each feature is set in its own try, so a parser that rejects one feature still gets the
		// others turned off.
		for(String feature : disabledFeatures) {
			try {
				dbf.setFeature(feature, false);
			} catch(ParserConfigurationException e) {
				// Feature not supported by this parser
			}
		}
		try {
			// Secure processing is requested separately; when it is not supported, the factory is
			// returned with only the features that were accepted.
			dbf.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
		} catch(ParserConfigurationException e) {
			// Feature not supported by this parser
		}
		return dbf;
	}

	// Parses the result of deleting all tracks
	public static String parseXmlFromDeleteAll(String xmlResult) {
		// Same contract as parseXmlFromDeleteTrack: "" on success, otherwise an error text.
		return parseXmlFromDeleteTrack(xmlResult);
	}

	
	// Parses the result of adding a track
	public static String parseXmlFromAddTrack(String xmlResult) {
		// Stays "failed" unless a success status is found; a message element can replace it with
		// the service's own text.
		String result = "failed";
		try {
			DocumentBuilderFactory dbf = newDocumentBuilderFactory();
			DocumentBuilder db = dbf.newDocumentBuilder();

			InputStream is = new ByteArrayInputStream(xmlResult.getBytes("UTF-8")); 
			Document doc = db.parse(is);
			// Three reply shapes are tried in order: a response element, then entry elements, then
			// a message element. Only the first shape present is used.
			NodeList nodes = doc.getElementsByTagName("response");

			if(nodes.getLength() > 0) {
				Element element = (Element)nodes.item(0);
				// Reads only the first child of the first response element; an empty response
				// element has no child, throws, and the method returns "failed".
				String xmlStatus = element.getFirstChild().getNodeValue();
				System.out.println("response : " + xmlStatus);
				int compare = xmlStatus.compareToIgnoreCase("success"); 
				if(compare == 0) {
					result = "";
				}
			} else {
				// With several entries, the first entry whose status reads success (in any case)
				// returns "" at once. Entries without a status compare "" and are skipped.
				nodes = doc.getElementsByTagName("entry");
				if(nodes.getLength() > 0) {
					for(int i = 0; i < nodes.getLength(); i++) {
						Element element = (Element)nodes.item(i);
						NodeList childlist = element.getChildNodes();
						String xmlStatus = "";
						for(int j = 0; j < childlist.getLength(); j++) {
							Node childitem = childlist.item(j);
							if(childitem.getFirstChild() != null) {
								String nodeName = childitem.getNodeName();
								if(nodeName.equals("status")) {
									// When an entry holds several status children, the last one
									// wins.
									xmlStatus = childitem.getFirstChild().getNodeValue();
								}
							}
						}
						int compare = xmlStatus.compareToIgnoreCase("success"); 
						if(compare == 0) {
							result = "";
							return result;
						}
					}
				} else {
					nodes = doc.getElementsByTagName("message");
					if(nodes.getLength() > 0) {
						Element element = (Element)nodes.item(0);
						// The failure text from the service is returned in place of "failed", so a
						// non-empty result can be either.
						result = element.getFirstChild().getNodeValue();
					}
				}
			}
		}
		catch(Exception e) {
			TuneStar.log("--- Error : " + e.toString());
		}
		return result;
	}

	
	// Parses the result of downloading a track
	public static String parseXmlFromDownloadTrack(String xmlResult) {
		// Shares the delete parser because both replies carry the same status/message layout.
		return parseXmlFromDeleteTrack(xmlResult);
	}
	
	
	// Parses the result of deleting a track
	public static String parseXmlFromDeleteTrack(String xmlResult) {
		// "" means success; any other value is text that can be shown to the user.
		String result = "";
		try {
			DocumentBuilderFactory dbf = newDocumentBuilderFactory();
			DocumentBuilder db = dbf.newDocumentBuilder();

			InputStream is = new ByteArrayInputStream(xmlResult.getBytes("UTF-8")); 
			Document doc = db.parse(is);
			NodeList nodes = doc.getElementsByTagName("status");

			// Only the first status element counts. With no status element, item(0) is null, the
			// next line throws, and the catch returns "Unknown error".
			Element element = (Element)nodes.item(0);
			// The comparison ignores case, so "SUCCESS" and "Success" also count as success.
			int compare = element.getFirstChild().getNodeValue().compareToIgnoreCase("success"); 
			if(compare != 0) {
				nodes = doc.getElementsByTagName("message");
				// Fall back to the status text when there is no message
				if(nodes.getLength() > 0 && nodes.item(0).getFirstChild() != null) {
					// The status element is kept when there is no message, so the result is then
					// the status text itself, for example "failed".
					element = (Element)nodes.item(0);
				}
				result = element.getFirstChild().getNodeValue();
				// Turns an empty text into a readable fallback so callers never get "" (which
				// means success) for a failed reply.
				if(result.equals("")) {
					result = "Unknown error";
				}
			}
		}
		catch(Exception e) {
			TuneStar.log("--- Error : " + e.toString());
			// A reply that cannot be read, or has no status, is no success either.
			result = "Unknown error";
		}
		return result;
	}


	// Parsing XML from genres
	public static ArrayList<GenreEntry> parseXmlFromGenre(String xmlResult, String sort) {
		// An empty list is returned when parsing fails before the first genre; genres read before
		// a failure are kept.
		ArrayList<GenreEntry> result = new ArrayList<GenreEntry>();
		try {
			DocumentBuilderFactory dbf = newDocumentBuilderFactory();
			DocumentBuilder db = dbf.newDocumentBuilder();

			InputStream is = new ByteArrayInputStream(xmlResult.getBytes("UTF-8")); 
			Document doc = db.parse(is);
			NodeList nodes = doc.getElementsByTagName("genre");
			
			for(int i = 0; i < nodes.getLength(); i++) {
				Element element = (Element)nodes.item(i);
				NodeList childlist = element.getChildNodes();
				
				String id = "";
				String xmlGenre = "";
				String xmlImage = "";
				for(int j = 0; j < childlist.getLength(); j++) {
					Node childitem = childlist.item(j);
					// Children without a first child are skipped. This covers whitespace text
					// between elements and empty elements, whose getFirstChild would be null.
					if(childitem.getFirstChild() != null) {
						String nodeName = childitem.getNodeName();
						if(nodeName.equals("genre_id")) {
							id = childitem.getFirstChild().getNodeValue();
						}
						if(nodeName.equals("genre_cover_url")) {
							xmlImage = childitem.getFirstChild().getNodeValue();
						}
						if(nodeName.equals("genre_name")) {
							// The name is joined from all of its child nodes because a single
							// element's text can arrive as several nodes, such as text and CDATA
							// sections.
							NodeList genrenamelist = childitem.getChildNodes();
							for(int k = 0; k < genrenamelist.getLength(); k++) {
								xmlGenre += genrenamelist.item(k).getNodeValue();
							}
						}
					}
				}
				// The cover value is relative and gets the fixed media host prefix; a genre with
				// no cover gets the bare prefix.
				result.add(new GenreEntry(id, "", "", "http://media.songshop.example/"+xmlImage, "", "", xmlGenre, "", ""));
			}
		}
		catch(Exception e) {
			TuneStar.log("--- Error : " + e.toString());
		}
		
		// Reversal runs after the try, so it also applies to a partial list. It happens only when
		// sort equals the code mapped to the second entry of TuneStar.genreFilterList.
		if(sort.equals(TuneStar.genreCodes.get(TuneStar.genreFilterList[1]))) {
			Collections.reverse(result);
		}
		
		return result;
	}
	

	// Charts from albums
	public static ArrayList<AlbumEntry> parseXmlFromAlbums(String xmlResult) {
		// Each entry element becomes one AlbumEntry; the list is capped at 100.
		ArrayList<AlbumEntry> result = new ArrayList<AlbumEntry>();
		try {
			DocumentBuilderFactory dbf = newDocumentBuilderFactory();
			DocumentBuilder db = dbf.newDocumentBuilder();

			InputStream is = new ByteArrayInputStream(xmlResult.getBytes("UTF-8")); 
			Document doc = db.parse(is);
			NodeList nodes = doc.getElementsByTagName("entry");
			
			for(int i = 0; i < nodes.getLength(); i++) {
				Element element = (Element)nodes.item(i);
				NodeList childlist = element.getChildNodes();

				String id = "";
				String type = "";
				String pos = "";
				String xmlImage = "";
				String artistid = "";
				String artist = "";
				String xmlName = "";
				String xmlRate = "";
				String reference_id = "";

				for(int j = 0; j < childlist.getLength(); j++) {
					Node childitem = childlist.item(j);
					if(childitem.getFirstChild() != null) {
						String nodeName = childitem.getNodeName();
						if(nodeName.equals("id")) {
							id = childitem.getFirstChild().getNodeValue();
						}
						if(nodeName.equals("type")) {
							type = childitem.getFirstChild().getNodeValue();
						}
						if(nodeName.equals("pos")) {
							pos = childitem.getFirstChild().getNodeValue();
						}
						if(nodeName.equals("image")) {
							xmlImage = childitem.getFirstChild().getNodeValue();
						}
						if(nodeName.equals("artist_id")) {
							artistid = childitem.getFirstChild().getNodeValue();
						}
						if(nodeName.equals("artist")) {
							NodeList artistlist = childitem.getChildNodes();
							for(int k = 0; k < artistlist.getLength(); k++) {
								artist += artistlist.item(k).getNodeValue();
							}
						}
						if(nodeName.equals("reference_name")) {
							NodeList namelist = childitem.getChildNodes();
							for(int k = 0; k < namelist.getLength(); k++) {
								xmlName += namelist.item(k).getNodeValue();
							}
						}
						if(nodeName.equals("bewertung")) {
							xmlRate = childitem.getFirstChild().getNodeValue();
						}
						if(nodeName.equals("reference_id")) {
							reference_id = childitem.getFirstChild().getNodeValue();
						}
					}
				}
				// Entries with neither an artist nor a name are dropped and do not count toward
				// the cap.
				if(!artist.equals("") || !xmlName.equals("")) {
					result.add(new AlbumEntry(id, type, pos, xmlImage, artistid, artist, xmlName, xmlRate, reference_id));
				}
				// The size is checked after the filtered add, so 100 kept albums end the loop even
				// when more entries follow; for example, 130 entries with 10 nameless ones still
				// stop at the 100th kept one.
				if(result.size() == 100) {
					return result;
				}
			}
		}
		catch(Exception e) {
			TuneStar.log("--- Error : " + e.toString());
		}
		return result;
	}


	// Parsing XML from Answerbox
	public static ArrayList<AnswerEntry> parseXmlFromAnswer(String xmlResult) {
		ArrayList<AnswerEntry> result = new ArrayList<AnswerEntry>();
		try {
			DocumentBuilderFactory dbf = newDocumentBuilderFactory();
			DocumentBuilder db = dbf.newDocumentBuilder();

			// Unlike the other parsers, this one encodes the reply as ISO-8859-1. Characters
			// outside that set become '?' before the parser sees them.
			InputStream is = new ByteArrayInputStream(xmlResult.getBytes("ISO-8859-1")); 
			Document doc = db.parse(is);
			NodeList nodes = doc.getElementsByTagName("feedback");
			
			for(int i = 0; i < nodes.getLength(); i++) {
				Element element = (Element)nodes.item(i);
				NodeList childlist = element.getChildNodes();
				
				String xmlIssues = "";
				String xmlTitle = "";
				String question = "";
				String respond = "";
				for(int j = 0; j < childlist.getLength(); j++) {
					Node childitem = childlist.item(j);
					if(childitem.getFirstChild() != null) {
						String nodeName = childitem.getNodeName();
						if(nodeName.equals("issue")) {
							xmlIssues = childitem.getFirstChild().getNodeValue();
						}
						if(nodeName.equals("title")) {
							NodeList titlelist = childitem.getChildNodes();
							for(int k = 0; k < titlelist.getLength(); k++) {
								xmlTitle += titlelist.item(k).getNodeValue();
							}
						}
						if(nodeName.equals("description")) {
							NodeList questionlist = childitem.getChildNodes();
							for(int k = 0; k < questionlist.getLength(); k++) {
								question += questionlist.item(k).getNodeValue();
							}
						}
						if(nodeName.equals("respond")) {
							NodeList respondlist = childitem.getChildNodes();
							for(int k = 0; k < respondlist.getLength(); k++) {
								respond += respondlist.item(k).getNodeValue();
							}
						}
					}
				}
				// Every feedback element is added, even when all four fields stayed "".
				result.add(new AnswerEntry(xmlIssues, xmlTitle, question, respond));
			}
		}
		catch(Exception e) {
			TuneStar.log("--- Error : " + e.toString());
		}
		return result;
	}

	
	// Tracks from albums
	public static ArrayList<ChartsEntry> parseXmlFromTracks(String path, String xmlResult) {
		ArrayList<ChartsEntry> result = new ArrayList<ChartsEntry>();
		// Declared outside the try so a release date read before a later parse failure is still
		// stored below.
		String albumReleaseDate = "";
		String albumId = "";
		try {
			DocumentBuilderFactory dbf = newDocumentBuilderFactory();
			DocumentBuilder db = dbf.newDocumentBuilder();

			InputStream is = new ByteArrayInputStream(xmlResult.getBytes("UTF-8")); 
			Document doc = db.parse(is);
			
			NodeList nodes = doc.getElementsByTagName("album");
			// When several album elements are present, the id and date of the last one are kept.
			// Each album's child scan stops at its first release date child.
			for(int i = 0; i < nodes.getLength(); i++) {
				Element element = (Element)nodes.item(i);
				albumId = element.getAttribute("id");
				NodeList childlist = element.getChildNodes();
				for(int j = 0; j < childlist.getLength(); j++) {
					Node childitem = childlist.item(j);
					if(childitem.getFirstChild() != null) {
						String nodeName = childitem.getNodeName();
						if(nodeName.equals("album_release_date")) {
							albumReleaseDate = childitem.getFirstChild().getNodeValue();
							break;
						}
					}
				}
			}

			nodes = doc.getElementsByTagName("track");
			for(int i = 0; i < nodes.getLength(); i++) {
				Element element = (Element)nodes.item(i);
				NodeList childlist = element.getChildNodes();

				String id = "";
				String type = "";
				String pos = "";
				String image = "";
				String artist_id = "";
				String artist = "";
				String reference_name = "";
				String bitrate_ok = "";
				String size_ok = "";
				// The track's id attribute is used as the reference id; id, type, pos, image and
				// the other placeholders stay "".
				String reference_id = element.getAttribute("id");
				String prelisten = "";
				
				for(int j = 0; j < childlist.getLength(); j++) {
					Node childitem = childlist.item(j);
					if(childitem.getFirstChild() != null) {
						String nodeName = childitem.getNodeName();
						if(nodeName.equals("artist_id")) {
							artist_id = childitem.getFirstChild().getNodeValue();
						}
						if(nodeName.equals("artist_name")) {
							NodeList artistlist = childitem.getChildNodes();
							for(int k = 0; k < artistlist.getLength(); k++) {
								artist += artistlist.item(k).getNodeValue();
							}
						}
						if(nodeName.equals("track_name")) {
							NodeList namelist = childitem.getChildNodes();
							for(int k = 0; k < namelist.getLength(); k++) {
								reference_name += namelist.item(k).getNodeValue();
							}
						}
					}
				}
				
				// Tracks with neither an artist name nor a track name are skipped.
				if(!artist.equals("") || !reference_name.equals("")) {
					result.add(new ChartsEntry(id, type, pos, image, artist_id, artist, reference_name, bitrate_ok, size_ok, reference_id, prelisten, path));
				}
			}
		}
		catch(Exception e) {
			TuneStar.log("--- Error : " + e.toString());
		}
		
		// Writes into the shared TuneStar.albumReleaseDates map keyed by the album id attribute.
		// With no album element, the key would be "", but then the date is "" too, so nothing is
		// written.
		if(!albumReleaseDate.equals("")) {
			TuneStar.albumReleaseDates.put(albumId, albumReleaseDate);
		}

		return result;
	}
	
	
	// Charts from genres
	public static ArrayList<ChartsEntry> parseXmlFromGenreTracks(String path, String xmlResult) {
		ArrayList<ChartsEntry> result = new ArrayList<ChartsEntry>();
		try {
			DocumentBuilderFactory dbf = newDocumentBuilderFactory();
			DocumentBuilder db = dbf.newDocumentBuilder();

			InputStream is = new ByteArrayInputStream(xmlResult.getBytes("UTF-8")); 
			Document doc = db.parse(is);
			// Reads chart entries of a genre; every entry is kept, and the stored path is passed
			// through to each ChartsEntry.
			NodeList nodes = doc.getElementsByTagName("entry");

			for(int i = 0; i < nodes.getLength(); i++) {
				Element element = (Element)nodes.item(i);
				NodeList childlist = element.getChildNodes();

				String id = "";
				String type = "";
				String pos = "";
				String image = "";
				String artist_id = "";
				String artist = "";
				String reference_name = "";
				String bitrate_ok = "";
				String size_ok = "";
				String reference_id = "";
				String prelisten = "";

				for(int j = 0; j < childlist.getLength(); j++) {
					Node childitem = childlist.item(j);
					if(childitem.getFirstChild() != null) {
						String nodeName = childitem.getNodeName();
						if(nodeName.equals("id")) {
							id = childitem.getFirstChild().getNodeValue();
						}
						if(nodeName.equals("artist_id")) {
							artist_id = childitem.getFirstChild().getNodeValue();
						}
						if(nodeName.equals("reference_id")) {
							reference_id = childitem.getFirstChild().getNodeValue();
						}
						if(nodeName.equals("image")) {
							image = childitem.getFirstChild().getNodeValue();
						}
						if(nodeName.equals("artist")) {
							NodeList artistlist = childitem.getChildNodes();
							for(int k = 0; k < artistlist.getLength(); k++) {
								artist += artistlist.item(k).getNodeValue();
							}
						}
						if(nodeName.equals("reference_name")) {
							NodeList namelist = childitem.getChildNodes();
							for(int k = 0; k < namelist.getLength(); k++) {
								reference_name += namelist.item(k).getNodeValue();
							}
						}
					}
				}
				// No name filter here, unlike parseXmlFromTracks, so an entry with every field
				// empty is still added.
				result.add(new ChartsEntry(id, type, pos, image, artist_id, artist, reference_name, bitrate_ok, size_ok, reference_id, prelisten, path));
				// Caps the list at 99 entries; a reply with 150 entries yields the first 99 in
				// document order.
				if(result.size() == 99) {
					return result;
				}
			}
		}
		catch(Exception e) {
			TuneStar.log("--- Error : " + e.toString());
		}
		return result;
	}
	

	// Charts
	public static ArrayList<ChartsEntry> parseXmlFromCharts(String xmlResult) {
		ArrayList<ChartsEntry> result = new ArrayList<ChartsEntry>();
		try {
			DocumentBuilderFactory dbf = newDocumentBuilderFactory();
			DocumentBuilder db = dbf.newDocumentBuilder();

			InputStream is = new ByteArrayInputStream(xmlResult.getBytes("UTF-8")); 
			Document doc = db.parse(is);
			NodeList nodes = doc.getElementsByTagName("entry");
			
			for(int i = 0; i < nodes.getLength(); i++) {
				Element element = (Element)nodes.item(i);
				NodeList childlist = element.getChildNodes();

				String id = "";
				String type = "";
				String pos = "";
				String image = "";
				String artistid = "";
				String artist = "";
				String track = "";
				String contentId = "";
				String trend = "";
				String trackid = "";
				String prelistenUrl = "";

				for(int j = 0; j < childlist.getLength(); j++) {
					Node childitem = childlist.item(j);
					if(childitem.getFirstChild() != null) {
						String nodeName = childitem.getNodeName();
						if(nodeName.equals("id")) {
							id = childitem.getFirstChild().getNodeValue();
						}
						if(nodeName.equals("type")) {
							type = childitem.getFirstChild().getNodeValue();
						}
						if(nodeName.equals("pos")) {
							pos = childitem.getFirstChild().getNodeValue();
						}
						if(nodeName.equals("image")) {
							image = childitem.getFirstChild().getNodeValue();
						}
						if(nodeName.equals("artist_id")) {
							artistid = childitem.getFirstChild().getNodeValue();
						}
						if(nodeName.equals("artist")) {
							NodeList artistnamelist = childitem.getChildNodes();
							for(int k = 0; k < artistnamelist.getLength(); k++) {
								artist += artistnamelist.item(k).getNodeValue();
							}
						}
						if(nodeName.equals("reference_name")) {
							NodeList tracklist = childitem.getChildNodes();
							for(int k = 0; k < tracklist.getLength(); k++) {
								track += tracklist.item(k).getNodeValue();
							}
						}
						if(nodeName.equals("contentId")) {
							contentId = childitem.getFirstChild().getNodeValue();
						}
						if(nodeName.equals("trend")) {
							trend = childitem.getFirstChild().getNodeValue();
						}
						if(nodeName.equals("reference_id")) {
							trackid = childitem.getFirstChild().getNodeValue();
						}
						if(nodeName.equals("prelisten_url")) {
							prelistenUrl = childitem.getFirstChild().getNodeValue();
						}
					}
				}
				// contentId and trend go into the eighth and ninth arguments, the slots the other
				// callers fill with bitrate_ok and size_ok. The path argument is null because
				// chart entries carry none.
				result.add(new ChartsEntry(id, type, pos, image, artistid, artist, track, contentId, trend, trackid, prelistenUrl, null));
				// Same cap of 99 entries as parseXmlFromGenreTracks.
				if(result.size() == 99) {
					return result;
				}
			}
		}
		catch(Exception e) {
			TuneStar.log("--- Error : " + e.toString());
		}
		return result;
	}

	
	// Parsing XML from the wishlist
	public static ArrayList<WishlistEntry> parseXmlFromWishlist(String xmlResult) {
		ArrayList<WishlistEntry> result = new ArrayList<WishlistEntry>();
		try {
			DocumentBuilderFactory dbf = newDocumentBuilderFactory();
			DocumentBuilder db = dbf.newDocumentBuilder();

			InputStream is = new ByteArrayInputStream(xmlResult.getBytes("UTF-8")); 
			Document doc = db.parse(is);
			NodeList nodes = doc.getElementsByTagName("entry");

			for(int i = 0; i < nodes.getLength(); i++) {
				Element element = (Element)nodes.item(i);
				NodeList childlist = element.getChildNodes();
				
				String id = "";
				String ts = "";
				String xmlArtist = "";
				String xmlAid = "";
				String xmlAgid = "";
				String xmlTrack = "";
				String xmlTid = "";
				for(int j = 0; j < childlist.getLength(); j++) {
					Node childitem = childlist.item(j);
					if(childitem.getFirstChild() != null) {
						String nodeName = childitem.getNodeName();
						if(nodeName.equals("id")) {
							id = childitem.getFirstChild().getNodeValue();
						}
						if(nodeName.equals("ts")) {
							ts = childitem.getFirstChild().getNodeValue();
						}
						if(nodeName.equals("artist")) {
							NodeList artistlist = childitem.getChildNodes();
							for(int k = 0; k < artistlist.getLength(); k++) {
								xmlArtist += artistlist.item(k).getNodeValue();
							}
						}
						if(nodeName.equals("track")) {
							NodeList tracklist = childitem.getChildNodes();
							for(int k = 0; k < tracklist.getLength(); k++) {
								xmlTrack += tracklist.item(k).getNodeValue();
							}
						}
						if(nodeName.equals("artistid")) {
							xmlAid = childitem.getFirstChild().getNodeValue();
						}
						if(nodeName.equals("artistgid")) {
							xmlAgid = childitem.getFirstChild().getNodeValue();
						}
						if(nodeName.equals("trackid")) {
							xmlTid = childitem.getFirstChild().getNodeValue();
						}
					}
				}
				// Every entry element becomes a WishlistEntry with its ids and timestamp as
				// strings; missing children leave "".
				result.add(new WishlistEntry(id, ts, xmlArtist, xmlAid, xmlAgid, xmlTrack, xmlTid));
			}
		}
		catch(Exception e) {
			TuneStar.log("--- Error : " + e.toString());
		}
		return result;
	}


	// Parsing XML from the downloads
	public static ArrayList<DownloadsEntry> parseXmlFromDownloads(String xmlResult) {
		ArrayList<DownloadsEntry> result = new ArrayList<DownloadsEntry>();
		try {
			DocumentBuilderFactory dbf = newDocumentBuilderFactory();
			DocumentBuilder db = dbf.newDocumentBuilder();

			InputStream is = new ByteArrayInputStream(xmlResult.getBytes("UTF-8")); 
			Document doc = db.parse(is);
			NodeList nodes = doc.getElementsByTagName("entry");

			for(int i = 0; i < nodes.getLength(); i++) {
				Element element = (Element)nodes.item(i);
				NodeList childlist = element.getChildNodes();

				String id = "";
				String artist = "";
				String track = "";
				String url = "";
				String downloaded = "";
				String timestamp = "";
				String optinfo = "";
				
				for(int j = 0; j < childlist.getLength(); j++) {
					Node childitem = childlist.item(j);
					if(childitem.getFirstChild() != null) {
						String nodeName = childitem.getNodeName();
						if(nodeName.equals("id")) {
							id = childitem.getFirstChild().getNodeValue();
						}
						if(nodeName.equals("artist")) {
							NodeList artistlist = childitem.getChildNodes();
							for(int k = 0; k < artistlist.getLength(); k++) {
								artist += artistlist.item(k).getNodeValue();
							}
						}
						if(nodeName.equals("track")) {
							NodeList tracklist = childitem.getChildNodes();
							for(int k = 0; k < tracklist.getLength(); k++) {
								track += tracklist.item(k).getNodeValue();
							}
						}
						if(nodeName.equals("url")) {
							url = childitem.getFirstChild().getNodeValue();
						}
						if(nodeName.equals("downloaded")) {
							downloaded = childitem.getFirstChild().getNodeValue();
						}
						if(nodeName.equals("ts")) {
							timestamp = childitem.getFirstChild().getNodeValue();
						}
						if(nodeName.equals("optinfo")) {
							optinfo = childitem.getFirstChild().getNodeValue();
						}
					}
				}
				
				// Removes every listed symbol from both names, for example "AC/DC" becomes "ACDC"
				// and "Why?" becomes "Why".
				for(String symbol : reservedChars) {
					if(artist.contains(symbol)) {
						artist = artist.replace(symbol, "");
					}
					if(track.contains(symbol)) {
						track = track.replace(symbol, "");
					}
				}

				// The url, downloaded flag, timestamp and optinfo are passed on unchanged.
				result.add(new DownloadsEntry(id, artist, track, url, downloaded, timestamp, optinfo));
			}
		}
		catch(Exception e) {
			TuneStar.log("--- Error : " + e.toString());
		}
		return result;
	}
	

	// Parsing XML from Login, Facebook Login and Register
	public static String parseXmlFromLoginRegister(String xmlResult, int action, String user, String cookie, ResultWrapper wrapper) {
		// "" means success; otherwise the result holds the service's error text or "Exception "
		// followed by the exception text.
		String result = "";

		try {
			DocumentBuilderFactory dbf = newDocumentBuilderFactory();
			DocumentBuilder db = dbf.newDocumentBuilder();

			InputStream is = new ByteArrayInputStream(xmlResult.getBytes("UTF-8")); 
			Document doc = db.parse(is);
			NodeList nodes = doc.getElementsByTagName("error");

			// Only the first error element is read. Its child node values are joined and returned
			// before any user state is touched.
			if(nodes.getLength() > 0) {
				Element element = (Element)nodes.item(0);
				NodeList elementChildList = element.getChildNodes();
				for(int i = 0; i < elementChildList.getLength(); i++) {
					Node node = elementChildList.item(i);
					result += node.getNodeValue();
				}
				return result;
			}

			// Sign-in, social login and register replies share one layout under the tunestar
			// element; the credits reply is read from user elements instead.
			if(action == R.id.ACTION_SIGN_IN || action == R.id.ACTION_FACEBOOK_LOGIN || action == R.id.ACTION_REGISTER) {
				nodes = doc.getElementsByTagName("tunestar");
				// With several tunestar elements, each one is processed, so the last one decides
				// the stored user or wrapper value.
				for(int k = 0; k < nodes.getLength(); k++) {
					Element element = (Element)nodes.item(k);
					NodeList childlist = element.getChildNodes();

					String userId = "";
					String zeezeeId = "";
					String nickname = "";
					String abotype = "";
					String remainingTime = "";
					int seconds = 0;
					for(int j = 0; j < childlist.getLength(); j++) {
						Node childitem = childlist.item(j);
						if(childitem.getFirstChild() != null) {
							String nodeName = childitem.getNodeName();
							if(nodeName.equals("user_id")) {
								userId = childitem.getFirstChild().getNodeValue();
							}
							if(nodeName.equals("zeezee_id")) {
								zeezeeId = childitem.getFirstChild().getNodeValue();
							}
							if(nodeName.equals("nickname")) {
								nickname = childitem.getFirstChild().getNodeValue();
							}
							if(nodeName.equals("abotype")) {
								abotype = childitem.getFirstChild().getNodeValue();
							}
							if(nodeName.equals("remaining_time")) {
								remainingTime = childitem.getFirstChild().getNodeValue();
							}
						}
					}
					
					// A missing or non-numeric remaining_time gives 0 seconds instead of failing
					// the login.
					try {
						seconds = Integer.parseInt(remainingTime);
					} catch(NumberFormatException e) {
						seconds = 0;
					}

					// Sign-in and social login replace the shared TuneStarUser.user with the
					// parsed fields plus the given user name and cookie; credit starts at 0.
					if(action != R.id.ACTION_REGISTER) {
						// Set the signed-in user
						TuneStarUser.user = new TuneStarUser(userId, zeezeeId, user, abotype, "", 0, seconds, cookie, nickname);
					} else {
						// After registration the new user id is handed back through the wrapper. A
						// non-numeric id throws here, and the outer catch then returns "Exception
						// ..." instead of "".
						if(wrapper != null && userId.length() > 0) {
							wrapper.intValue = Integer.parseInt(userId);
						}
					}
				}
			}
			else if(action == R.id.ACTION_GET_CREDITS) {
				nodes = doc.getElementsByTagName("user");
				String xmlCredit = "";
				// When several user or credits elements are present, the last credits value wins;
				// with none, xmlCredit stays "".
				for(int k = 0; k < nodes.getLength(); k++) {
					Element element = (Element)nodes.item(k);
					NodeList childlist = element.getChildNodes();
					for(int j = 0; j < childlist.getLength(); j++) {
						Node childitem = childlist.item(j);
						if(childitem.getFirstChild() != null) {
							String nodeName = childitem.getNodeName();
							if(nodeName.equals("credits")) {
								xmlCredit = childitem.getFirstChild().getNodeValue();
							}
						}
					}
				}

				// A missing or non-numeric credits value sets the credit to 0 and returns the
				// NumberFormatException text. TuneStarUser.user must already be set, otherwise the
				// outer catch returns "Exception ...".
				int coins = 0;
				try {
					coins = Integer.parseInt(xmlCredit);
				} catch(NumberFormatException e) {
					result = e.toString();
				}

				// Set user in TuneStarUser
				TuneStarUser.user.setCredit(coins);
			}
		}
		catch(Exception e) {
			// The prefix lets callers tell a parse failure from an error message sent by the
			// service.
			result = "Exception " + e.toString();
			TuneStar.log("--- Error : " + e.toString());
		}

		return result;
	}
	

	// Parsing XML from Facebook Login
	public static boolean parseXmlFromFacebookLogin(String xmlResult, int action, String user, String cookie) {
		// True unless the reply holds an error element anywhere or cannot be parsed.
		boolean result = true;
		try {
			DocumentBuilderFactory dbf = newDocumentBuilderFactory();
			DocumentBuilder db = dbf.newDocumentBuilder();

			InputStream is = new ByteArrayInputStream(xmlResult.getBytes("UTF-8")); 
			Document doc = db.parse(is);
			NodeList errorNode = doc.getElementsByTagName("error");

			if(errorNode.getLength() > 0) {
				result = false;
			}
		}
		catch(Exception e) {
			result = false;
			TuneStar.log("--- Error : " + e.toString());
		}

		return result;
	}

	
	// Parsing XML for the Facebook registration
	public static String parseXmlFacebookRegistration(String xmlResult, ResultWrapper res) {
		// Returns "" unless the error element matches one specific case; that case and parse
		// failures return text.
		String result = "";
		
		try {
			DocumentBuilderFactory dbf = newDocumentBuilderFactory();
			DocumentBuilder db = dbf.newDocumentBuilder();

			InputStream is = new ByteArrayInputStream(xmlResult.getBytes("UTF-8")); 
			Document doc = db.parse(is);
			NodeList nodes = doc.getElementsByTagName("error");

			// Only the first error element's type and registration attributes are read; missing
			// attributes compare as "".
			if(nodes.getLength() > 0) {
				Element element = (Element)nodes.item(0);
				String type = element.getAttribute("type");
				String registration = element.getAttribute("registration");
				
				// Type "2" with registration "2" is reported only through res.booleanValue; res
				// must be non-null or the catch returns the exception text.
				if(type.equals("2") && registration.equals("2")) {
					res.booleanValue = true;
				}
				
				// Type "2" with registration "4" returns the error element's first text. Other
				// combinations leave the result "".
				if(type.equals("2") && registration.equals("4")) {
					result = nodes.item(0).getFirstChild().getNodeValue();
				}
			}
		}
		catch(Exception e) {
			result = e.toString();
			TuneStar.log("--- Error : " + e.toString());
		}
		
		return result;
	}

	// Parsing the secret
	public static String parseXmlSecret(String xmlResult) {
		// Returns the text of the last secret child found under any tunestar element, or "" when
		// there is none.
		String result = "";
		try {
			DocumentBuilderFactory dbf = newDocumentBuilderFactory();
			DocumentBuilder db = dbf.newDocumentBuilder();

			InputStream is = new ByteArrayInputStream(xmlResult.getBytes("UTF-8")); 
			Document doc = db.parse(is);
			NodeList nodes = doc.getElementsByTagName("tunestar");

			for(int i = 0; i < nodes.getLength(); i++) {
				Element element = (Element)nodes.item(i);
				NodeList childlist = element.getChildNodes();
				for(int j = 0; j < childlist.getLength(); j++) {
					Node childitem = childlist.item(j);
					if(childitem.getFirstChild() != null) {
						String nodeName = childitem.getNodeName();
						if(nodeName.equals("secret")) {
							result = childitem.getFirstChild().getNodeValue();
						}
					}
				}
			}
		}
		catch(Exception e) {
			// Resets the result so a value read before a failure is not returned.
			result = "";
			TuneStar.log("--- Error : " + e.toString());
		}
		return result;
	}

	
	// Parsing the token; "" when there is none, e.g. on an error reply
	public static String parseXmlToken(String xmlResult) {
		// Same walk as parseXmlSecret, but for token children: the last one found wins.
		String result = "";
		try {
			DocumentBuilderFactory dbf = newDocumentBuilderFactory();
			DocumentBuilder db = dbf.newDocumentBuilder();

			InputStream is = new ByteArrayInputStream(xmlResult.getBytes("UTF-8")); 
			Document doc = db.parse(is);
			NodeList nodes = doc.getElementsByTagName("tunestar");

			for(int i = 0; i < nodes.getLength(); i++) {
				Element element = (Element)nodes.item(i);
				NodeList childlist = element.getChildNodes();
				for(int j = 0; j < childlist.getLength(); j++) {
					Node childitem = childlist.item(j);
					if(childitem.getFirstChild() != null) {
						String nodeName = childitem.getNodeName();
						if(nodeName.equals("token")) {
							result = childitem.getFirstChild().getNodeValue();
						}
					}
				}
			}
		}
		catch(Exception e) {
			result = "";
			TuneStar.log("--- Error : " + e.toString());
		}
		return result;
	}

	
	// Parsing the result of the Facebook Id request
	public static String parseXmlFacebookId(String xmlResult) {
		// "" on success, otherwise "failed"; no message text from the service is passed on.
		String result = "failed";
		try {
			DocumentBuilderFactory dbf = newDocumentBuilderFactory();
			DocumentBuilder db = dbf.newDocumentBuilder();

			InputStream is = new ByteArrayInputStream(xmlResult.getBytes("UTF-8")); 
			Document doc = db.parse(is);
			NodeList nodes = doc.getElementsByTagName("tunestar");

			// Uses the first tunestar element. With none, element is null, the call below throws,
			// and the result stays "failed".
			Element element = (Element)nodes.item(0);
			NodeList errorlist = element.getElementsByTagName("error");
			if(errorlist.getLength() == 0) {
				// Success means the element's first child is the text "success", in any case, and
				// there is no error element anywhere beneath it.
				int compare = element.getFirstChild().getNodeValue().compareToIgnoreCase("success"); 
				if(compare == 0) {
					result = "";
				}
			}
		}
		catch(Exception e) {
			TuneStar.log("--- Error : " + e.toString());
		}
		return result;
	}

	// Search results
	public static ArrayList<ChartsEntry> parseXmlFromSearch(String xmlResult) {
		ArrayList<ChartsEntry> result = new ArrayList<ChartsEntry>();
		// The totals live outside the try so setTotalResult still runs with whatever was read
		// before a failure.
		String track_total = "";
		String artist_total = "";
		String album_total = "";
		try {
			DocumentBuilderFactory dbf = newDocumentBuilderFactory();
			DocumentBuilder db = dbf.newDocumentBuilder();

			InputStream is = new ByteArrayInputStream(xmlResult.getBytes("UTF-8")); 
			Document doc = db.parse(is);
			NodeList nodes = doc.getElementsByTagName("tracks");
			
			// The first tracks, albums and artists elements must all exist. If albums is missing,
			// the track total is kept, the other two stay "", and no entries are built.
			Element tracksElement = (Element)nodes.item(0);
			track_total = tracksElement.getAttribute("total");

			nodes = doc.getElementsByTagName("albums");
			
			Element element = (Element)nodes.item(0);
			album_total = element.getAttribute("total");

			nodes = doc.getElementsByTagName("artists");
			
			element = (Element)nodes.item(0);
			artist_total = element.getAttribute("total");

			
			// Tracks are taken only from under the tracks element, while album and artist elements
			// are collected from the whole document.
			nodes = tracksElement.getElementsByTagName("track");
			NodeList nodesAlbum = doc.getElementsByTagName("album");
			NodeList nodesArtist = doc.getElementsByTagName("artist");

			for(int i = 0; i < nodes.getLength(); i++) {
				element = (Element)nodes.item(i);
				NodeList childlist = element.getChildNodes();

				String artistid = "";
				String artistName = "";
				String trackid = "";
				String trackName = "";
				String imageUrl = "";
				for(int j = 0; j < childlist.getLength(); j++) {
					Node childitem = childlist.item(j);
					if(childitem.getFirstChild() != null) {
						String nodeName = childitem.getNodeName();
						if(nodeName.equals("track_id")) {
							trackid = childitem.getFirstChild().getNodeValue();
						}
						if(nodeName.equals("artist_id")) {
							artistid = childitem.getFirstChild().getNodeValue();
						}
						if(nodeName.equals("picture_url")) {
							imageUrl = childitem.getFirstChild().getNodeValue();
						}
						if(nodeName.equals("track_name")) {
							NodeList tracknamelist = childitem.getChildNodes();
							for(int k = 0; k < tracknamelist.getLength(); k++) {
								trackName += tracknamelist.item(k).getNodeValue();
							}
						}
						if(nodeName.equals("artist_name")) {
							NodeList artistnamelist = childitem.getChildNodes();
							for(int k = 0; k < artistnamelist.getLength(); k++) {
								artistName += artistnamelist.item(k).getNodeValue();
							}
						}
					}
				}
				// The results are ordered songs, then albums, then artists, each tagged with its
				// type string. Song and album pictures are relative paths joined to the media host
				// prefix.
				result.add(new ChartsEntry(null, "SONG", null, "http://media.songshop.example"+imageUrl, artistid, artistName, trackName, null, null, trackid, null, null));
			}
			
			for(int i = 0; i < nodesAlbum.getLength(); i++) {
				element = (Element)nodesAlbum.item(i);
				NodeList childlist = element.getChildNodes();

				String albumid = "";
				String album_artist_id = "";
				String albumName = "";
				String album_artist = "";
				String imageUrl = "";
				for(int j = 0; j < childlist.getLength(); j++) {
					Node childitem = childlist.item(j);
					if(childitem.getFirstChild() != null) {
						String nodeName = childitem.getNodeName();
						if(nodeName.equals("album_id")) {
							albumid = childitem.getFirstChild().getNodeValue();
						}
						if(nodeName.equals("album_artist_id")) {
							album_artist_id = childitem.getFirstChild().getNodeValue();
						}
						if(nodeName.equals("picture_url")) {
							imageUrl = childitem.getFirstChild().getNodeValue();
						}
						if(nodeName.equals("album_name")) {
							NodeList tracknamelist = childitem.getChildNodes();
							for(int k = 0; k < tracknamelist.getLength(); k++) {
								albumName += tracknamelist.item(k).getNodeValue();
							}
						}
						if(nodeName.equals("album_artist_name")) {
							NodeList tracknamelist = childitem.getChildNodes();
							for(int k = 0; k < tracknamelist.getLength(); k++) {
								album_artist += tracknamelist.item(k).getNodeValue();
							}
						}
					}
				}
				result.add(new ChartsEntry(null, "ALBUM", null, "http://media.songshop.example"+imageUrl, album_artist_id, album_artist, albumName, null, null, albumid, null, null));
			}

			for(int i = 0; i < nodesArtist.getLength(); i++) {
				element = (Element)nodesArtist.item(i);
				NodeList childlist = element.getChildNodes();

				String artistid = "";
				String artistName = "";
				String imageUrl = "";
				for(int j = 0; j < childlist.getLength(); j++) {
					Node childitem = childlist.item(j);
					if(childitem.getFirstChild() != null) {
						String nodeName = childitem.getNodeName();
						if(nodeName.equals("artist_id")) {
							artistid = childitem.getFirstChild().getNodeValue();
						}
						if(nodeName.equals("picture_url")) {
							imageUrl = childitem.getFirstChild().getNodeValue();
						}
						if(nodeName.equals("artist_name")) {
							NodeList tracknamelist = childitem.getChildNodes();
							for(int k = 0; k < tracknamelist.getLength(); k++) {
								artistName += tracknamelist.item(k).getNodeValue();
							}
						}
					}
				}
				// Artist pictures are used as given, without the host prefix, and artist rows have
				// an empty name field.
				result.add(new ChartsEntry(null, "ARTIST", null, imageUrl, artistid, artistName, "", null, null, null, null, null));
			}

			
		}
		catch(Exception e) {
			TuneStar.log("--- Error : " + e.toString());
		}
		
		// Runs after the try, so a failed parse still resets the SearchActivity totals, to 0 for
		// any total that was not read.
		setTotalResult(track_total, album_total, artist_total);
		
		return result;
	}
	
	
	// Charts from artist albums
	public static ArrayList<AlbumEntry> parseXmlFromArtistAlbums(String xmlResult) {
		ArrayList<AlbumEntry> result = new ArrayList<AlbumEntry>();
		try {
			DocumentBuilderFactory dbf = newDocumentBuilderFactory();
			DocumentBuilder db = dbf.newDocumentBuilder();

			InputStream is = new ByteArrayInputStream(xmlResult.getBytes("UTF-8")); 
			Document doc = db.parse(is);			
			// Each album element becomes an AlbumEntry with its id attribute as the reference id;
			// position, artist and rating fields are left "".
			NodeList nodes = doc.getElementsByTagName("album");
			
			for(int i = 0; i < nodes.getLength(); i++) {
				Element element = (Element)nodes.item(i);
				String albumId = element.getAttribute("id");

				String xmlName = "";
				String xmlImage = "";
				NodeList childlist = element.getChildNodes();
				for(int j = 0; j < childlist.getLength(); j++) {
					Node childitem = childlist.item(j);
					if(childitem.getFirstChild() != null) {
						String nodeName = childitem.getNodeName();
						if(nodeName.equals("album_name")) {
							NodeList artistlist = childitem.getChildNodes();
							for(int k = 0; k < artistlist.getLength(); k++) {
								xmlName += artistlist.item(k).getNodeValue();
							}
						}
						if(nodeName.equals("picture_url")) {
							xmlImage = childitem.getFirstChild().getNodeValue();
						}
					}
				}
				// Unlike parseXmlFromAlbums, there is no name filter or size cap here.
				result.add(new AlbumEntry("", "", "", xmlImage, "", "", xmlName, "", albumId));
			}
		}
		catch(Exception e) {
			TuneStar.log("--- Error : " + e.toString());
		}
		return result;
	}
	

	// Parsing XML for new Nick Name
	public static String parseXmlFromNickName(String xmlResult) {
		// "" on success, otherwise "failed"; the error type is only logged.
		String result = "failed";
		try {
			DocumentBuilderFactory dbf = newDocumentBuilderFactory();
			DocumentBuilder db = dbf.newDocumentBuilder();

			InputStream is = new ByteArrayInputStream(xmlResult.getBytes("UTF-8")); 
			Document doc = db.parse(is);
			NodeList nodes = doc.getElementsByTagName("tunestar");

			// Only the first tunestar element is checked. A missing element throws, and the result
			// stays "failed".
			Element element = (Element)nodes.item(0);
			NodeList childlist = element.getElementsByTagName("error");
			if(childlist.getLength() > 0) {
				Element errorElement = (Element)childlist.item(0);
				String errorString = errorElement.getAttribute("type");
				TuneStarService.log("--- error: " + errorString);
				
			} else {
				// Without an error child, success requires the element's first child to be the
				// text "success", in any case.
				int compare = element.getFirstChild().getNodeValue().compareToIgnoreCase("success"); 
				if(compare == 0) {
					result = "";
				}
			}
		}
		catch(Exception e) {
			TuneStar.log("--- Error : " + e.toString());
		}
		return result;
	}


	// Parsing XML for new password
	public static String parseXmlFromPassword(String xmlResult) {
		// "" on success; otherwise the service's error text or the fixed failure text below.
		String result = "";
		try {
			DocumentBuilderFactory dbf = newDocumentBuilderFactory();
			DocumentBuilder db = dbf.newDocumentBuilder();

			InputStream is = new ByteArrayInputStream(xmlResult.getBytes("UTF-8")); 
			Document doc = db.parse(is);
			// The first error element anywhere wins: its joined child values are returned at once.
			NodeList nodes = doc.getElementsByTagName("error");

			if(nodes.getLength() > 0) {
				Element element = (Element)nodes.item(0);
				NodeList elementChildList = element.getChildNodes();
				for(int i = 0; i < elementChildList.getLength(); i++) {
					Node node = elementChildList.item(i);
					result += node.getNodeValue();
				}
				return result;
			}

			// The status is the joined values of the first tunestar element's direct children;
			// with no such element it stays "" and the result is the failure text.
			String tunestarStatus = "";
			nodes = doc.getElementsByTagName("tunestar");

			if(nodes.getLength() > 0) {
				Element element = (Element)nodes.item(0);
				NodeList elementChildList = element.getChildNodes();
				for(int i = 0; i < elementChildList.getLength(); i++) {
					Node node = elementChildList.item(i);
					tunestarStatus += node.getNodeValue();
				}
			}
			
			int compare = tunestarStatus.compareToIgnoreCase("success"); 
			if(compare == 0) {
				result = "";
			} else {
				// A user-visible text, also given for a reply that cannot be read.
				result = "Passwort wurde nicht gespeichert";
			}
		}
		catch(Exception e) {
			TuneStar.log("--- Error : " + e.toString());
			result = "Passwort wurde nicht gespeichert";
		}
		return result;
	}
	

	// Get the number of respond messages, or -3 on error type 3
	public static int parseXmlFromNotify(String xmlResult) {
		// The default 0 is returned when parsing fails and no number is read.
		int result = 0;
		
		String notifyString = "";
		try {
			DocumentBuilderFactory dbf = newDocumentBuilderFactory();
			DocumentBuilder db = dbf.newDocumentBuilder();

			InputStream is = new ByteArrayInputStream(xmlResult.getBytes("UTF-8")); 
			Document doc = db.parse(is);
			NodeList nodes = doc.getElementsByTagName("tunestar");

			// Uses only the first tunestar element. A missing element throws before notifyString
			// is set, and 0 is returned.
			Element element = (Element)nodes.item(0);
			NodeList childlist = element.getElementsByTagName("error");
			if(childlist.getLength() > 0) {
				Element errorElement = (Element)childlist.item(0);
				String errorString = errorElement.getAttribute("type");
				TuneStarService.log("--- error: " + errorString);
				// Error type "3" sets -3, but the status text is still read below and replaces it
				// when it parses as a number. The -3 is kept only when that text is not numeric.
				if(errorString.equals("3")) {
					result = -3;
				}
			}
					
			notifyString = element.getFirstChild().getNodeValue();
			TuneStarService.log("--- status: " + notifyString);
		}
		catch(Exception e) {
			TuneStar.log("--- Error : " + e.toString());
		}
		
		// Parsed outside the try, so a status read before a later failure still counts.
		// Non-numeric text leaves the previous result, for example "7" gives 7 and "failed" keeps
		// 0 or -3.
		try {
			result = Integer.parseInt(notifyString);
		} catch (NumberFormatException ne) {
		}
		
		return result;
	}
	

	// Parsing XML for feedback
	public static String parseXmlFromFeedback(String xmlResult) {
		// "" when the first tunestar element's first child reads "success" in any case; "failed"
		// in every other case, including parse errors.
		String result = "failed";
		try {
			DocumentBuilderFactory dbf = newDocumentBuilderFactory();
			DocumentBuilder db = dbf.newDocumentBuilder();

			InputStream is = new ByteArrayInputStream(xmlResult.getBytes("UTF-8")); 
			Document doc = db.parse(is);
			NodeList nodes = doc.getElementsByTagName("tunestar");

			if(nodes.getLength() > 0) {
				Element element = (Element)nodes.item(0);
				String xmlStatus = element.getFirstChild().getNodeValue();
				System.out.println("response : " + xmlStatus);
				int compare = xmlStatus.compareToIgnoreCase("success"); 
				if(compare == 0) {
					result = "";
				}
			}
		}
		catch(Exception e) {
			TuneStar.log("--- Error : " + e.toString());
		}
		return result;
	}


	/**
	 * Parses each total on its own, so a bad value only zeroes its own count; for example "12",
	 * "", "x" become 12, 0 and 0.
	 */
	private static void setTotalResult(String track_total, String album_total, String artist_total) {
		int trackTotal = 0;
		try {
			trackTotal = Integer.parseInt(track_total);
		} catch(NumberFormatException e) {
			trackTotal = 0;
		}
		int albumTotal = 0;
		try {
			albumTotal = Integer.parseInt(album_total);
		} catch(NumberFormatException e) {
			albumTotal = 0;
		}
		int artistTotal = 0;
		try {
			artistTotal = Integer.parseInt(artist_total);
		} catch(NumberFormatException e) {
			artistTotal = 0;
		}
		
		// Writes the shared static counters on SearchActivity; no other value is returned.
		SearchActivity.trackResults = trackTotal;

		SearchActivity.albumResults = albumTotal;

		SearchActivity.artistResults = artistTotal;
	}

	
	// Parsing XML from Fingerprint
	public static ArrayList<ChartsEntry> parseXmlFromFingerprint(String xmlResult, boolean bSecond) {
		// bSecond is false on the first call and true on the single retry below, which limits the
		// repair to one attempt.
		ArrayList<ChartsEntry> result = new ArrayList<ChartsEntry>();
		try {
			DocumentBuilderFactory dbf = newDocumentBuilderFactory();
			DocumentBuilder db = dbf.newDocumentBuilder();

			InputStream is = new ByteArrayInputStream(xmlResult.getBytes("UTF-8")); 
			Document doc = db.parse(is);
			NodeList nodes = doc.getElementsByTagName("track");
			
			// Counts every track element, so positions run 1, 2, 3 in document order.
			int trackPos = 0;
			for(int i = 0; i < nodes.getLength(); i++) {
				Element element = (Element)nodes.item(i);
				NodeList childlist = element.getChildNodes();

				String trackName = "";
				String artistName = "";
				String trackId = "";
				String artistId = "";
				// The exists attribute is copied to the entry unchanged, and is "" when it is
				// absent.
				String trackAvailable = element.getAttribute("exists");
				for(int j = 0; j < childlist.getLength(); j++) {
					Node childitem = childlist.item(j);
					if(childitem.getFirstChild() != null) {
						String nodeName = childitem.getNodeName();
						if(nodeName.equals("track_id")) {
							trackId = childitem.getFirstChild().getNodeValue();
						}
						if(nodeName.equals("artist_id")) {
							artistId = childitem.getFirstChild().getNodeValue();
						}
						if(nodeName.equals("track_name")) {
							NodeList namelist = childitem.getChildNodes();
							for(int k = 0; k < namelist.getLength(); k++) {
								trackName += namelist.item(k).getNodeValue();
							}
						}
						if(nodeName.equals("artist_name")) {
							NodeList namelist = childitem.getChildNodes();
							for(int k = 0; k < namelist.getLength(); k++) {
								artistName += namelist.item(k).getNodeValue();
							}
						}
					}
				}
				trackPos ++;
				// The id is always "0" and the position is the running count as a string.
				ChartsEntry chartsEntry = new ChartsEntry("0", "", new Integer(trackPos).toString(), "", artistId, artistName, trackName, "", "", trackId, "", null);  
				chartsEntry.setTrackAvailable(trackAvailable);
				result.add(chartsEntry);
			}
		}
		catch(Exception e) {
			TuneStar.log("--- Error : " + e.toString());
			// A reply cut off mid-stream fails to parse. The text is then trimmed after the last
			// complete track and closed by hand before one more parse.
			if(!bSecond) {
				// lastIndexOf returns -1 when no track closed, so no retry happens. A match at
				// index 0 is also skipped by the > 0 test.
				int position = xmlResult.lastIndexOf("</track>");
				if(position > 0) {
					// 8 is the length of "</track>", so the substring keeps that closing tag. For
					// example, a tag found at index 500 keeps characters 0 to 507 and then appends
					// the two closing tags.
					String newXmlResult = xmlResult.substring(0, position + 8) + "</tracks>" + "</tunestar>";
					TuneStar.log("--- New Xml : " + newXmlResult);
					// The retry replaces any entries read before the failure with the result of
					// the repaired text, which may itself be empty if it fails too.
					result = parseXmlFromFingerprint(newXmlResult, true);
				}
			}
		}
		return result;
	}
	
	
	// Parsing JSON from Facebook
	public static void parseJSONFromFacebook(LoginActivity login, String result) {
		// Both stay null when the JSON cannot be read. Because id is read first, a reply without
		// email gives a non-null id and a null mail.
		String id = null, mail = null;
		
		try {
			JSONObject jsonObj = new JSONObject(result);
			id = jsonObj.getString("id");
			mail = jsonObj.getString("email");

		} catch (JSONException je) {
			TuneStar.log("Facebook JSON Exception");
		}

		// Runs even after a JSON error, so the activity must handle null values.
		login.setFacebookCredentials(id, mail);
	}
	
	
	// Parse XML version result
	public static String parseXmlVersion(String result) {
		// Returns the joined child values of the first version element, or "" when there is none.
		String message = "";
		try {
			DocumentBuilderFactory dbf = newDocumentBuilderFactory();
			DocumentBuilder db = dbf.newDocumentBuilder();

			InputStream is = new ByteArrayInputStream(result.getBytes("UTF-8")); 
			Document doc = db.parse(is);
			NodeList nodes = doc.getElementsByTagName("version");

			if(nodes.getLength() > 0) {
				Element element = (Element)nodes.item(0);
				NodeList elementChildList = element.getChildNodes();
				for(int i = 0; i < elementChildList.getLength(); i++) {
					Node node = elementChildList.item(i);
					message += node.getNodeValue();
				}
			}
		}
		catch(Exception e) {
			// Any failure, including a reply that cannot be parsed, yields "" without logging.
			message = "";
		}
		return message;
	}
}
