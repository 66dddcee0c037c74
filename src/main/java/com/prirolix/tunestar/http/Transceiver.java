package com.prirolix.tunestar.http;

import com.prirolix.tunestar.R;
import com.prirolix.tunestar.TuneStar;

import java.net.URLEncoder;
import java.util.Iterator;
import java.util.LinkedList;

public class Transceiver extends TuneStarHttpClient implements Runnable
{
	public static final int STATUS_OK = 0;
	public static final int STATUS_ERROR = 1;
	
	private String name;
	private LinkedList<RequestParams> queue = null;
	private RequestParams processing;
	
	
	public Transceiver(TuneStarHttpClientListener app)
	{
		super(app);
		
		queue = new LinkedList<RequestParams>();
		
		name = app.getClass().getSimpleName() + "-" + "Transceiver";
		
		Thread thread = new Thread(this, name);
		thread.start();
	}
	
	
	public int logIn(String user, String password)
	{
		RequestParams req = new RequestParams();
		
		req.action = R.id.ACTION_SIGN_IN;
		req.user = user;
		req.password = password;
		req.name = "logIn";
		req.showProgress = false;
		
		// set uri
		req.setUri("http://musicapp.example/api/login");
		
		return add(req);
	}
	
	public int registerPremium(String msisdn, String md5, int userId, int newUser, String aboType, String system, String encoding)
	{
		RequestParams req = new RequestParams();
		
		req.action = R.id.ACTION_REGISTER_PREMIUM;
		req.name = "register premium";
		req.showProgress = false;
		req.msisdn = msisdn;
		req.encoding = encoding;
		
		String uri = "http://mobi.vendor.example/cbx/musicapp";
		if (msisdn != null)
		{
			uri += "?msisdn="+URLEncoder.encode(msisdn);
		}
		if (md5 != null)
		{
			if (msisdn == null)
				uri += "?md5="+md5;
			else
				uri += "&md5="+md5;
			uri += "&user_id="+userId;
			uri += "&new_user="+newUser;
			uri += "&abo_type="+aboType;
			uri += "&sys="+system;
		}
		
		// set uri
		req.setUri(uri);
		
		return add(req);
	}
	
	public int facebookLogIn(String id, String mail, String token)
	{
		RequestParams req = new RequestParams();
		
		req.action = R.id.ACTION_FACEBOOK_LOGIN;
		req.user = mail;
		req.password = id;
		req.facebookToken = token;
		req.name = "facebookLogIn";
		req.showProgress = false;
		
		// set uri
		req.setUri("http://musicapp.example/api/fb_login");
		
		return add(req);
	}
	
	public int getNewSecret()
	{
		RequestParams req = new RequestParams();
		
		req.action = R.id.ACTION_GET_SECRET;
		
		// set uri
		req.setUri("http://musicapp.example/api/get_new_secret");
		
		return add(req);
	}
	
	public int getAuthToken(String hash)
	{
		RequestParams req = new RequestParams();
		
		req.action = R.id.ACTION_AUTH_TOKEN;
		req.name = hash;
		
		// set uri
		req.setUri("http://musicapp.example/api/get_auth_token");
		
		return add(req);
	}
	
	public int setFacebookId(String token, String id, String mail)
	{
		RequestParams req = new RequestParams();
		
		req.action = R.id.ACTION_SET_FACEBOOK_ID;
		req.password = token;
		req.filename = id;
		req.name = mail;
		
		// set uri
		req.setUri("http://musicapp.example/api/set_facebook_id");
		
		return add(req);
	}
	
	public int getCredit()
	{
		RequestParams req = new RequestParams();
		
		req.action = R.id.ACTION_GET_CREDITS;
		req.name = "getCredit";
		req.showProgress = false;
		
		// set uri
		req.setUri("http://musicapp.example/api/credits");
		
		return add(req);
	}
	
	public int updateCredit()
	{
		RequestParams req = new RequestParams();
		
		req.action = R.id.ACTION_SET_CREDITS;
		req.name = "updateCredit";
		req.showProgress = false;
		
		// set uri
		req.setUri("http://musicapp.example/api/credits");
		
		return add(req);
	}
	
	public int updateNickName(String nickname)
	{
		RequestParams req = new RequestParams();
		
		req.action = R.id.ACTION_UPDATE_NICKNAME;
		req.name = "updateNickName";
		req.user = nickname;
		req.showProgress = false;
		
		req.setUri("http://musicapp.example/api/update");
		
		return add(req);
	}
	
	public int updatePassword(String password)
	{
		RequestParams req = new RequestParams();
		
		req.action = R.id.ACTION_UPDATE_PASSWORD;
		req.name = "updatePassword";
		req.password = password;
		req.showProgress = false;
		
		// set uri
		req.setUri("http://musicapp.example/api/change_password");
		
		return add(req);
	}
	
	public int sendFeedback(String option, String title, String description)
	{
		RequestParams req = new RequestParams();
		
		req.action = R.id.ACTION_SEND_FEEDBACK;
		req.name = "sendFeedback";
		req.user = title;
		req.album = option;
		req.filename = description;
		req.showProgress = false;
		
		// set uri
		req.setUri("http://musicapp.example/api/feedback_send");
		
		return add(req);
	}
	
	public int getFeedback()
	{
		RequestParams req = new RequestParams();
		
		req.action = R.id.ACTION_GET_FEEDBACK;
		req.name = "getFeedback";
		req.showProgress = false;
		
		// set uri
		req.setUri("http://musicapp.example/api/feedback_get");
		
		return add(req);
	}
	
	public int updateSales(String trackIdList)
	{
		RequestParams req = new RequestParams();
		
		req.action = R.id.ACTION_ADD_SALES;
		req.name = "updateSales";
		req.user = trackIdList;
		req.showProgress = false;
		
		// set uri
		req.setUri("http://musicapp.example/api/add2sale");
		
		return add(req);
	}
	
	public int deleteAbo()
	{
		RequestParams req = new RequestParams();
		
		req.action = R.id.ACTION_DELETE_ABO;
		req.name = "deleteAbo";
		req.showProgress = false;
		
		// set uri
		req.setUri("http://musicapp.example/api/cancel");
		
		return add(req);
	}
	
	public int register(String user, String password)
	{
		RequestParams req = new RequestParams();
		
		req.action = R.id.ACTION_REGISTER;
		req.user = user;
		req.password = password;
		req.name = "register";
		req.showProgress = false;
		
		// set uri
		req.setUri("http://musicapp.example/api/register");
		
		return add(req);
	}
	
	public int registerFromFacebook(String user, String password, String id)
	{
		RequestParams req = new RequestParams();
		
		req.action = R.id.ACTION_REGISTER_FROM_FACEBOOK;
		req.user = user;
		req.password = password;
		req.filename = id;
		req.name = "register";
		req.showProgress = false;
		
		// set uri
		req.setUri("http://musicapp.example/api/register");
		
		return add(req);
	}
	
	/**
	 * @param albumName, the album name
	 * @param albumId, the album id
	 * @return int value represent the status of the operation
	 */
	public int getAlbumTracks(String albumName, int albumId)
	{
		RequestParams req = new RequestParams();
		
		req.action = R.id.ACTION_GET_TRACKS;
		req.songId = albumId;
		req.album = albumName;
		req.name = "getAlbumTracks";
		req.showProgress = false;
		
		// set uri
		req.setUri("http://musicapp.example/api/album");
		
		return add(req);
	}
	
	/**
	 * @param genreId, the genre id
	 * @return int value represent the status of the operation
	 */
	public int getGenre(String genreId)
	{
		RequestParams req = new RequestParams();
		
		req.action = R.id.ACTION_GET_GENRE;
		req.name = genreId;
		req.showProgress = false;
		
		// set uri
		req.setUri("http://musicapp.example/api/genre");
		
		return add(req);
	}
	
	/**
	 * @param textSearch, the album name or artist
	 * @param searchType, the result page
	 * @return int value represent the status of the operation
	 */
	public int getSearch(String textSearch, String searchType)
	{
		RequestParams req = new RequestParams();
		
		req.action = R.id.ACTION_GET_SEARCH;
		req.name = textSearch;
		req.filename = searchType;
		req.showProgress = false;
		
		// set uri
		req.setUri("http://musicapp.example/api/search");
		
		return add(req);
	}
	
	/**
	 * @param textSearch, the album name or artist
	 * @param textFilter, the filter name
	 * @param searchType, the result page
	 * @return int value represent the status of the operation
	 */
	public int filterSearch(String textSearch, String textFilter, String searchType)
	{
		RequestParams req = new RequestParams();
		
		req.action = R.id.ACTION_FILTER_SEARCH;
		req.name = textSearch;
		req.filename = searchType;
		req.password = textFilter;
		req.showProgress = false;
		
		// set uri
		req.setUri("http://musicapp.example/api/search");
		
		return add(req);
	}
	
	/**
	 * @param artistName, the artist id
	 * @return int value represent the status of the operation
	 */
	public int getArtistAlbums(String artistName)
	{
		RequestParams req = new RequestParams();
		
		req.action = R.id.ACTION_GET_ARTIST_ALBUMS;
		req.name = artistName;
		req.showProgress = false;
		
		// set uri
		req.setUri("http://musicapp.example/api/artist");
		
		return add(req);
	}
	
	/**
	 * @param user_id, the user id
	 * @param auth_key, the authentication key
	 * @param track_id, the track id to add
	 * @return int value represent the status of the operation
	 */
	public int addTrack(int user_id, String auth_key, int track_id)
	{
		String uri = "http://api.backend.example/api.php?method=wishlist.add" + "&auth_key=" + auth_key + "&id=" + user_id + "&track_id=" + track_id;
		return getXml("addWishlist", uri, R.id.ACTION_ADD_WISHLIST, null, -1, null, false);
	}
	
	/**
	 * @param user_id, the user id
	 * @param auth_key, the authentication key
	 * @param track_id, the track id to add
	 * @param info, additional info sent as optinfo
	 * @return int value represent the status of the operation
	 */
	public int addTrack(int user_id, String auth_key, int track_id, String info)
	{
		String uri = "http://api.backend.example/api.php?method=wishlist.add" + "&auth_key=" + auth_key + "&id=" + user_id + "&track_id=" + track_id + "&optinfo=" + URLEncoder.encode(info);
		return getXml("addWishlist", uri, R.id.ACTION_ADD_WISHLIST, null, -1, null, false);
	}
	
	/**
	 * @param user_id, the user id
	 * @param auth_key, the authentication key
	 * @param track_id, all the track ids to add
	 * @return int value represent the status of the operation
	 */
	public int addTrack(int user_id, String auth_key, String track_id)
	{
		String uri = "http://api.backend.example/api.php?method=wishlist.add" + "&auth_key=" + auth_key + "&id=" + user_id + "&track_id=" + track_id;
		return getXml("addWishlist", uri, R.id.ACTION_ADD_N_WISHLIST, null, -1, null, false);
	}
	
	/**
	 * @param user_id, the user id
	 * @param auth_key, the authentication key
	 * @param track_id, all the track ids to add
	 * @param info, additional info sent as optinfo
	 * @return int value represent the status of the operation
	 */
	public int addTrack(int user_id, String auth_key, String track_id, String info)
	{
		String uri = "http://api.backend.example/api.php?method=wishlist.add" + "&auth_key=" + auth_key + "&id=" + user_id + "&track_id=" + track_id + "&optinfo=" + URLEncoder.encode(info);
		return getXml("addWishlist", uri, R.id.ACTION_ADD_N_WISHLIST, null, -1, null, false);
	}
	
	/**
	 * @param action, the request name
	 * @param actionId, the action expected
	 * @param range, appended to the list uri
	 * @return int value represent the status of the operation
	 */
	public int getList(String action, int actionId, String range)
	{
		String uri = "http://www.musicapp.example/musicmonster/" + range;
		TuneStar.log("---"+uri);
		return getXml(action, uri, actionId, null, -1, null, false);
	}
	
	/**
	 * @param action, the request name
	 * @param actionId, the action expected
	 * @param authKey, the authentication key
	 * @param listId, the list id to get entries from
	 * @return int value represent the status of the operation
	 */
	public int getList(String action, int actionId, String authKey, Integer listId)
	{
		String uri = "http://api.backend.example/api.php?method=list.entries&auth_key=" + authKey + "&list_id=" + listId.intValue();
		return getXml(action, uri, actionId, null, -1, null, false);
	}
	
	/**
	 * @param user_id, the user id
	 * @param auth_key, the authentication key
	 * @param track_id, one track to delete
	 * @return int value represent the status of the operation
	 */
	public int deleteWishlist(int user_id, String auth_key, int track_id)
	{
		String uri = "http://api.backend.example/api.php?method=wishlist.delete" + "&auth_key=" + auth_key + "&user_id=" + user_id + "&wishlist_id=" + track_id;
		return getXml("deleteWishlist", uri, R.id.ACTION_DELETE_WISHLIST, null, track_id, null, false);
	}
	
	/**
	 * @param user_id, the user id
	 * @param auth_key, the authentication key
	 * @param track_id, all the track id to delete
	 * @return int value represent the status of the operation
	 */
	public int deleteWishlist(int user_id, String auth_key, String track_id)
	{
		String uri = "http://api.backend.example/api.php?method=wishlist.delete" + "&auth_key=" + auth_key + "&user_id=" + user_id + "&wishlist_id=" + track_id;
		TuneStar.log("--- URI "+uri);
		return getXml("deleteWishlist", uri, R.id.ACTION_DELETE_N_WISHLIST, null, -1, null, false);
	}
	
	/**
	 * @param user_id, the user id
	 * @param auth_key, the authentication key
	 * @param order, the order to get list
	 * @param showProgress, whether to show progress
	 * @return int value represent the status of the operation
	 */
	public int getWishlist(int user_id, String auth_key, String order, boolean showProgress)
	{
		String uri = "http://api.backend.example/api.php?method=user.wishlist" + "&auth_key=" + auth_key + "&id=" + user_id + "&order=" + order;
		return getXml("getWishlist", uri, R.id.ACTION_GET_WISHLIST, null, -1, null, showProgress);
	}
	
	/**
	 * @param user_id, the user id
	 * @param auth_key, the authentication key
	 * @param order, the order to get list
	 * @param showProgress, whether to show progress
	 * @return int value represent the status of the operation
	 */
	public int getDownloads(int user_id, String auth_key, String order, boolean showProgress)
	{
		String uri = "http://api.backend.example/api.php?method=user.gettracks" + "&auth_key=" + auth_key + "&id=" + user_id + "&order=" + order;
		return getXml("getDownloads", uri, R.id.ACTION_GET_DOWNLOADS, null, -1, null, showProgress);
	}
	
	/**
	 * @param user_id, the user id
	 * @param auth_key, the authentication key
	 * @param track_id, the track id
	 * @return int value represent the status of the operation
	 */
	public int deleteTrack(int user_id, String auth_key, int track_id)
	{
		String uri = "http://api.backend.example/api.php?method=tracks.delete" + "&auth_key=" + auth_key + "&user_id=" + user_id + "&track_id=" + track_id;
		return getXml("deleteTrack", uri, R.id.ACTION_DELETE_TRACK, null, track_id, null, false);
	}
	
	/**
	 * @param user_id, the user id
	 * @param auth_key, the authentication key
	 * @param track_id, the track id
	 * @param status, the status number value
	 * @return int value represent the status of the operation
	 */
	public int downloadTrack(int user_id, String auth_key, int track_id, int status)
	{
		String uri = "http://api.backend.example/api.php?method=tracks.setdownloaded" + "&auth_key=" + auth_key + "&user_id=" + user_id + "&track_id=" + track_id + "&status=" + status;
		return getXml("downloadTrack", uri, R.id.ACTION_DOWNLOAD_TRACK, null, track_id, null, false);
	}
	
	/**
	 * @param user_id, the user id
	 * @param auth_key, the authentication key
	 * @return int value represent the status of the operation
	 */
	public int deleteAll(int user_id, String auth_key)
	{
		String uri = "http://api.backend.example/api.php?method=tracks.deleteall" + "&auth_key=" + auth_key + "&user_id=" + user_id;
		return getXml("deleteAll", uri, R.id.ACTION_DELETE_ALL, null, -1, null, false);
	}
	
	/**
	 * @param code, the code given by the echonest
	 * @return int value represent the status of the operation
	 */
	public int fingerprint(String code)
	{
		String uri = "http://developer.echonest.com/api/v4/song/identify?api_key=YOUR_API_KEY&version=4.11&code=" + code;
		return getXml("fingerprint", uri, R.id.ACTION_GET_FINGERPRINT, null, -1, null, false);
	}
	
	/**
	 * @param filepath, the location of the file to upload
	 * @return int value represent the status of the operation
	 */
	public int upload(String filepath)
	{
		RequestParams req = new RequestParams();
		
		req.action = R.id.ACTION_UPLOAD_FILE;
		req.filename = filepath;
		req.showProgress = false;
		
		// set uri
		req.setUri("http://musicapp.example/echoprint/check");
		
		return add(req);
	}
	
	public int getVersion()
	{
		RequestParams req = new RequestParams();
		
		// set uri
		req.setUri("http://musicapp.example/api/version");
		
		return add(req);
	}
	
	public int getPreview(String uri, String filepath)
	{
		RequestParams req = new RequestParams();
		
		req.action = R.id.ACTION_GET_PREVIEW;
		req.setUri(uri);
		req.name = "getPreview";
		req.filename = filepath;
		req.showProgress = false;
		
		return add(req);
	}
	
	/**
	 * @param uri, the uri to get images
	 * @param localStorage, the local file
	 * @param imgSize, the size of the image to download
	 * @param showProgress, whether to show progress
	 * @return int value represent the status of the operation
	 */
	public int getImage(String uri, String localStorage, int imgSize, boolean showProgress)
	{
		RequestParams req = new RequestParams();
		
		req.action = R.id.ACTION_GET_IMAGE;
		req.setUri(uri);
		req.name = "getImage";
		req.filename = localStorage;
		req.imgSize = imgSize;
		req.showProgress = showProgress;
		
		return add(req);
	}
	
	/**
	 * @param info, the info of the request like login or getCredit
	 * @param uri, the uri to get xml
	 * @param action, the action of the operation
	 * @param encoding, the encoding schema
	 * @param songId, the track id sent by the user
	 * @param msisdn, unused
	 * @param showProgress, whether to show progress
	 * @return int value represent the status of the operation
	 */
	private int getXml(String info, String uri, int action, String encoding, int songId, String msisdn, boolean showProgress)
	{
		RequestParams req = new RequestParams();
		
		req.action = action;
		req.name = info;
		req.setUri(uri);
		req.encoding = encoding;
		req.songId = songId;
		req.showProgress = showProgress;
		
		return add(req);
	}
	
	private synchronized int add(RequestParams req)
	{
		boolean dontAdd = false;
		int status = STATUS_OK;
		
		if (!queue.isEmpty())
		{
			Iterator<RequestParams> i = queue.listIterator();
			while (i.hasNext())
			{
				RequestParams reqInQueue;
				
				if (req.action == R.id.ACTION_GET_IMAGE)
				{
					reqInQueue = i.next();
					if (req.getUri().equals(reqInQueue.getUri()))
					{
						dontAdd = true;
						TuneStar.log("request already in queue: " + req.name + ", uri: " + req.getUri());
						break;
					}
				}
				else
				{
					reqInQueue = i.next();
					if (reqInQueue.equals(req))
					{
						dontAdd = true;
						TuneStar.log("request already in queue: " + req.name);
						break;
					}
				}
			}
			if (!dontAdd)
			{
				TuneStar.log("---- "+name+" - queue size: "+queue.size()+", adding req: "+req.name);
			}
		}
		else if (processing != null)
		{
			if (processing.equals(req))
			{
				dontAdd = true;
				TuneStar.log("--- request is currently processed: " + req.name);
			}
		}
		else
		{
			TuneStar.log("---- "+name+" - queue is empty, adding req: "+req.name);
		}
		
		if (!dontAdd)
		{
			queue.add(req);
			notify();
		}
		else
			status = STATUS_ERROR;
		
		return status;
	}
	
	@Override
	public void run()
	{
		while (true)
		{
			try
			{
				synchronized(this)
				{
					if (!queue.isEmpty())
						processing = queue.removeFirst();
				}
				
				if (processing != null)
				{
					switch (processing.action)
					{
						case R.id.ACTION_GET_FEEDBACK:
						case R.id.ACTION_UPDATE_NICKNAME:
						case R.id.ACTION_UPDATE_PASSWORD:
						case R.id.ACTION_SIGN_IN:
						case R.id.ACTION_REGISTER:
						case R.id.ACTION_REGISTER_FROM_FACEBOOK:
						case R.id.ACTION_FACEBOOK_LOGIN:
						case R.id.ACTION_AUTH_TOKEN:
						case R.id.ACTION_SET_FACEBOOK_ID:
						case R.id.ACTION_GET_GENRE:
						case R.id.ACTION_FILTER_SEARCH:
						case R.id.ACTION_GET_SEARCH:
						case R.id.ACTION_GET_SECRET:
						case R.id.ACTION_GET_CREDITS:
						case R.id.ACTION_SET_CREDITS:
						case R.id.ACTION_GET_ARTIST_ALBUMS:
						case R.id.ACTION_ADD_SALES:
						case R.id.ACTION_SEND_FEEDBACK:
						case R.id.ACTION_DELETE_ABO:
							signInUp(processing);
							break;
						case R.id.ACTION_GET_TRACKS:
							getTracks(processing);
							break;
						case R.id.ACTION_REGISTER_PREMIUM:
							registerPremium(processing);
							break;
						case R.id.ACTION_GET_IMAGE:
							getImage(processing);
							break;
						case R.id.ACTION_UPLOAD_FILE:
							uploadSample(processing);
							break;
						case R.id.ACTION_GET_PREVIEW:
							getPreview(processing);
							break;
						default:
							getXml(processing);
							break;
					}
				}
				else {
					synchronized(this) {
						// a request may have been added since the queue was checked
						if (queue.isEmpty())
							wait();
					}
				}
			}
			catch (Exception e)
			{
				TuneStar.logError(Thread.currentThread().getName()+": "+e.toString());
				try {
					Thread.sleep(1000);
				} catch (InterruptedException exce) {
				}
			}
			
			// add reads it under the same lock
			synchronized(this) {
				processing = null;
			}
		}
	}
}
