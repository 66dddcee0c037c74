/*
 * Keeps the app's local state in an SQLite database: one user row, one settings row, the saved
 * playlist, a token and date per social-login mail address, and two sets of file names (normalized
 * and deleted). A caller builds the adapter with a Context and calls open before any other method;
 * open makes the nested helper create or upgrade the schema and hand back the writable handle that
 * every other method uses, and close releases it. Reading the user and settings rows fills the
 * shared static TuneStarUser.user and TuneStarSettings.settings objects. Several setters write
 * both the table and those objects so the two agree. Most updates and reads have no WHERE clause,
 * so they assume each of those two tables holds at most one row.
 */
package com.prirolix.tunestar.adapter;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.prirolix.tunestar.TuneStar;
import com.prirolix.tunestar.TuneStarSettings;
import com.prirolix.tunestar.TuneStarUser;
import com.prirolix.tunestar.player.TrackInfo;

import java.util.ArrayList;
import java.util.Date;

public class DataBaseAdapter {
	
	/**
	 * Raising this number makes the helper run onUpgrade on an existing database, which drops and
	 * recreates every table, so all stored user, settings, playlist and file-list data is lost.
	 */
	private static final int DATABASE_VERSION = 19;
	
	private static String DATABASE_NAME = "tunestar_app";
	private static String TABLE_USER = "user";
	private static String TABLE_SETTINGS = "settings";
	private static String TABLE_PLAYLIST = "playlist";
	private static String TABLE_FACEBOOK = "facebook";
	private static String TABLE_NORMALIZED = "normalized";
	private static String TABLE_DELETED = "deleted";
	
	public static String COLUMN_USER_ID = "user_id";
	public static String COLUMN_USER_NAME = "user_name";
	public static String COLUMN_PASSWORD = "user_password";
	public static String COLUMN_ZEEZEE_ID = "zeezee_id";
	public static String COLUMN_ABO_TYPE = "abo_type";
	public static String COLUMN_NICK_NAME = "nick_name";
	public static String COLUMN_COOKIE = "cookie";
	public static String COLUMN_DAYS = "days";
	public static String COLUMN_CREDIT = "credit";
	
	public static String COLUMN_ID = "id";
	public static String COLUMN_HEADPHONE = "headphone";
	public static String COLUMN_SPLASH = "splash";
	public static String COLUMN_NOTIFICATIONS = "notifications";
	public static String COLUMN_DOWNLOADS_DIR = "downloads_dir";
	public static String COLUMN_RECOMMEND = "recommend";
	public static String COLUMN_OPENING_DATE = "opening_date";
	public static String COLUMN_LAST_LOGIN_DATE = "login_date";
	public static String COLUMN_LAST_LOGIN_TIME = "login_time";
	public static String COLUMN_LAST_DOWNLOAD_NOTIFY = "download_notify";
	public static String COLUMN_KEY = "key";
	public static String COLUMN_POPUP = "popup";
	public static String COLUMN_FINGERPRINT = "fingerprint";
	
	public static String COLUMN_ARTIST = "artist";
	public static String COLUMN_TRACK = "track";
	public static String COLUMN_FILE = "file";
	
	public static String COLUMN_MAIL = "email";
	public static String COLUMN_TOKEN = "token";
	public static String COLUMN_DATE = "date";
	
	/**
	 * Only the first row is ever read back, and cookie, credit and nick-name updates touch every
	 * row, so the code treats this table as holding a single logged-in user.
	 */
	private static final String CREATE_USER = 
		"create table " + TABLE_USER + " (" + 
		COLUMN_USER_ID + " integer primary key, " +
		COLUMN_USER_NAME + " varchar not null, " +
		COLUMN_PASSWORD + " varchar not null, " +
		COLUMN_ZEEZEE_ID + " integer, " +
		COLUMN_ABO_TYPE + " varchar not null, " + 
		COLUMN_NICK_NAME + " varchar not null, " + 
		COLUMN_COOKIE + " varchar not null, " + 
		COLUMN_DAYS + " integer, " + 
		COLUMN_CREDIT + " integer);";
	
	/**
	 * Flags are stored as the text "yes" or "no". download_notify holds a millisecond timestamp as
	 * text, and the fingerprint column holds a request count that starts at 10.
	 */
	private static final String CREATE_SETTINGS = 
		"create table if not exists " + TABLE_SETTINGS + " (" + 
		COLUMN_ID + " integer primary key, " +
		COLUMN_HEADPHONE + " varchar not null, " +
		COLUMN_SPLASH + " varchar not null, " +
		COLUMN_NOTIFICATIONS + " varchar not null, " +
		COLUMN_DOWNLOADS_DIR + " varchar not null, " +
		COLUMN_RECOMMEND + " varchar not null, " + 
		COLUMN_LAST_DOWNLOAD_NOTIFY + " varchar not null, " +
		COLUMN_OPENING_DATE + " integer, " + 
		COLUMN_LAST_LOGIN_DATE + " integer, " + 
		COLUMN_LAST_LOGIN_TIME + " integer, " + 
		COLUMN_KEY + " varchar not null, " +
		COLUMN_POPUP + " varchar not null, " + 
		COLUMN_FINGERPRINT + " integer);";
	
	/**
	 * The id is the track's 1-based position, written by savePlaylist.
	 */
	private static final String CREATE_PLAYLIST = 
		"create table if not exists " + TABLE_PLAYLIST + " (" + 
		COLUMN_ID + " integer primary key, " +
		COLUMN_ARTIST + " varchar not null, " +
		COLUMN_TRACK + " varchar not null, " + 
		COLUMN_FILE + " varchar not null);";
	
	/**
	 * Mail is the key, so each address has at most one token; updateFacebookToken deletes before
	 * inserting for that reason.
	 */
	private static final String CREATE_FACEBOOK = 
		"create table if not exists " + TABLE_FACEBOOK + " (" + 
		COLUMN_MAIL + " varchar primary key, " +
		COLUMN_TOKEN + " varchar not null, " +
		COLUMN_DATE + " varchar not null);";
	
	/**
	 * File is the key, so inserting a name that is already present is rejected and the set keeps
	 * one copy.
	 */
	private static final String CREATE_NORMALIZED = 
		"create table if not exists " + TABLE_NORMALIZED + " (" + 
		COLUMN_FILE + " varchar primary key);";
	
	private static final String CREATE_DELETED =
		"create table if not exists " + TABLE_DELETED + " (" + 
		COLUMN_FILE + " varchar primary key);";
	
	private Context ctx = null;
	private DatabaseHelper dbHelper;
	/**
	 * Stays null until open runs, so calling any query or update method first throws a
	 * NullPointerException.
	 */
	private SQLiteDatabase db;
	
	public DataBaseAdapter(Context ctx) {
		
		super();
		
		this.ctx = ctx;
		
	}
	
	public void open() throws SQLException {
		TuneStar.log("database -> open");
		
		// The null check makes repeated open calls reuse the existing helper and handle; close
		// clears dbHelper so a later open builds them again.
		if(dbHelper == null) {
		
			dbHelper = new DatabaseHelper(ctx);
			// The first writable open is where SQLiteOpenHelper runs onCreate for a new file or
			// onUpgrade when the stored version differs from DATABASE_VERSION.
			db = dbHelper.getWritableDatabase();
			
		}
		
	}
	
	/**
	 * Loads the first user row into TuneStarUser.user and reports whether it has a non-zero id.
	 * With an empty table the static user is left unchanged and the result is false; a row whose
	 * id is 0 still replaces the static user but gives false.
	 */
	public boolean getLogin() {
		
		int userId = 0;
		
		Cursor c = db.query(
			TABLE_USER, 
			new String[] {
				COLUMN_USER_ID,
				COLUMN_USER_NAME,
				COLUMN_PASSWORD,
				COLUMN_ZEEZEE_ID,
				COLUMN_ABO_TYPE,
				COLUMN_NICK_NAME,
				COLUMN_COOKIE,
				COLUMN_DAYS,
				COLUMN_CREDIT}, 
			null, 
			null, 
			null, 
			null, 
			null);
		
		if(c.moveToFirst()) {
			
			userId = c.getInt(c.getColumnIndex(COLUMN_USER_ID));
			String userName = c.getString(c.getColumnIndex(COLUMN_USER_NAME));
			String password = c.getString(c.getColumnIndex(COLUMN_PASSWORD));
			int zeezeeId = c.getInt(c.getColumnIndex(COLUMN_ZEEZEE_ID));
			String aboType = c.getString(c.getColumnIndex(COLUMN_ABO_TYPE));
			String nickName = c.getString(c.getColumnIndex(COLUMN_NICK_NAME));
			String cookie = c.getString(c.getColumnIndex(COLUMN_COOKIE));
			int days = c.getInt(c.getColumnIndex(COLUMN_DAYS));
			int credit = c.getInt(c.getColumnIndex(COLUMN_CREDIT));
			
			TuneStarUser.user = new TuneStarUser(userId, zeezeeId, userName, aboType, password, credit, days, cookie, nickName);
			
			TuneStar.log("userName: " + userName);
			
		}
		
		c.close();
		
		return userId != 0;
		
	}
	
	/**
	 * Returns the cookie of the first user row, or null when no user is stored.
	 */
	public String getCookie() {
		
		String cookie = null;

		Cursor c = db.query(TABLE_USER, new String[] {COLUMN_COOKIE}, null, null, null, null, null);
		
		if(c.moveToFirst())
			cookie = c.getString(c.getColumnIndex(COLUMN_COOKIE));
		
		c.close();
		
		return cookie;
		
	}
	
	/**
	 * Returns the stored millisecond text as written by setDefaultSettings or
	 * setLastDownloadNotify, or null when there is no settings row.
	 */
	public String getLastDownloadNotify() {
		
		String lastDownloadNotify = null;
		
		Cursor c = db.query(TABLE_SETTINGS, new String[] { COLUMN_LAST_DOWNLOAD_NOTIFY }, null, null, null, null, null);
		if(c.moveToFirst())
			lastDownloadNotify = c.getString(c.getColumnIndex(COLUMN_LAST_DOWNLOAD_NOTIFY));
		
		c.close();
		
		return lastDownloadNotify;
		
	}
	
	public void setLastDownloadNotify(String lastDownloadNotify) {
		
		ContentValues values = new ContentValues();
		values.put(COLUMN_LAST_DOWNLOAD_NOTIFY, lastDownloadNotify);
		db.update(TABLE_SETTINGS, values, null, null);
		
	}
	
	/**
	 * Element 0 is the user name and element 1 the password; both stay null when the table is
	 * empty, so the array is never null itself.
	 */
	public String[] getUsernameAndPassword() {
		
		String[] ret = new String[2];
		
		Cursor c = db.query(
			TABLE_USER, 
			new String[] {
				COLUMN_USER_NAME,
				COLUMN_PASSWORD}, 
			null, 
			null, 
			null, 
			null, 
			null);
		
		if(c.moveToFirst()) {
			
			ret[0] = c.getString(c.getColumnIndex(COLUMN_USER_NAME));
			ret[1] = c.getString(c.getColumnIndex(COLUMN_PASSWORD));
			
		}
		
		c.close();
		
		return ret;
		
	}
	
	/**
	 * Same pattern as getLogin: the first settings row becomes TuneStarSettings.settings and the
	 * result is whether its id is non-zero. A false result is the cue to call setDefaultSettings.
	 */
	public boolean getSettings() {
		
		int id = 0;
		
		Cursor c = db.query(
			TABLE_SETTINGS, 
			new String[] {
				COLUMN_ID,
				COLUMN_HEADPHONE,
				COLUMN_SPLASH,
				COLUMN_NOTIFICATIONS,
				COLUMN_DOWNLOADS_DIR,
				COLUMN_RECOMMEND,
				COLUMN_OPENING_DATE,
				COLUMN_LAST_LOGIN_DATE,
				COLUMN_LAST_LOGIN_TIME,
				COLUMN_KEY,
				COLUMN_POPUP,
				COLUMN_FINGERPRINT}, 
			null, 
			null, 
			null, 
			null, 
			null);
		
		if(c.moveToFirst()) {
			
			id = c.getInt(c.getColumnIndex(COLUMN_ID));
			String headPhone = c.getString(c.getColumnIndex(COLUMN_HEADPHONE));
			String splashScreen = c.getString(c.getColumnIndex(COLUMN_SPLASH));
			String notifications = c.getString(c.getColumnIndex(COLUMN_NOTIFICATIONS));
			String downloadsDir = c.getString(c.getColumnIndex(COLUMN_DOWNLOADS_DIR));
			String recommend = c.getString(c.getColumnIndex(COLUMN_RECOMMEND));
			int openingDate = c.getInt(c.getColumnIndex(COLUMN_OPENING_DATE));
			int dateLastLogin = c.getInt(c.getColumnIndex(COLUMN_LAST_LOGIN_DATE));
			int timeLastLogin = c.getInt(c.getColumnIndex(COLUMN_LAST_LOGIN_TIME));
			String key = c.getString(c.getColumnIndex(COLUMN_KEY));
			String popup = c.getString(c.getColumnIndex(COLUMN_POPUP));
			int fingerprintRequests = c.getInt(c.getColumnIndex(COLUMN_FINGERPRINT));
			
			TuneStarSettings.settings = new TuneStarSettings(id, headPhone, splashScreen, notifications, downloadsDir, recommend, openingDate, dateLastLogin, timeLastLogin, key, popup, fingerprintRequests);
			
		}
		
		c.close();
		
		return id != 0;
		
	}
	
	/**
	 * Inserts the single settings row with id 1 and mirrors the same defaults into
	 * TuneStarSettings.settings. If a row with id 1 already exists, SQLiteDatabase.insert fails
	 * and returns -1, yet the static settings object is still replaced with the defaults.
	 */
	public void setDefaultSettings(int openingDate) {
		
		ContentValues values = new ContentValues();
		
		values.put(COLUMN_ID, 1);
		values.put(COLUMN_HEADPHONE, "yes");
		values.put(COLUMN_SPLASH, "yes");
		values.put(COLUMN_NOTIFICATIONS, "yes");
		values.put(COLUMN_DOWNLOADS_DIR, "/TuneStar/");
		values.put(COLUMN_RECOMMEND, "pending");
		values.put(COLUMN_OPENING_DATE, openingDate);
		
		// The current time in milliseconds, stored as text, so the download-notify clock starts at
		// first setup.
		values.put(COLUMN_LAST_DOWNLOAD_NOTIFY, "" + new Date().getTime());
		// Zero login date and time are written to both the row and the static object.
		values.put(COLUMN_LAST_LOGIN_DATE, 0);
		values.put(COLUMN_LAST_LOGIN_TIME, 0);
		values.put(COLUMN_KEY, "");
		values.put(COLUMN_POPUP, "yes");
		values.put(COLUMN_FINGERPRINT, 10);
		
		db.insert(TABLE_SETTINGS, null, values);
		
		TuneStarSettings.settings = new TuneStarSettings(1, "yes", "yes", "yes", "/TuneStar/", "pending", openingDate, 0, 0, "", "yes", 10);
		
	}
	
	/**
	 * Replaces the stored playlist: every row is deleted, then each track is inserted with id i +
	 * 1. For a three-track list that gives ids 1, 2 and 3 in list order.
	 */
	public void savePlaylist(ArrayList<TrackInfo> playlist) {
		
		db.delete(TABLE_PLAYLIST, null, null);
		
		for (int i=0; i<playlist.size(); i++) {
			
			ContentValues values = new ContentValues();
			TrackInfo info = playlist.get(i);
			
			values.put(COLUMN_ID, i + 1);
			values.put(COLUMN_ARTIST, info.artist);
			values.put(COLUMN_TRACK, info.track);
			values.put(COLUMN_FILE, info.file);
			
			db.insert(TABLE_PLAYLIST, null, values);
			
		}
		
	}
	
	public void clearPlaylist() {
		
		db.delete(TABLE_PLAYLIST, null, null);
		
	}
	
	/**
	 * Appends the stored tracks to the list passed in without clearing it first, so a list that is
	 * not empty ends up holding the old tracks plus the stored ones. The query has no ORDER BY,
	 * and every track is rebuilt with false as its fourth constructor argument.
	 */
	public void loadPlaylist(ArrayList<TrackInfo> playlist) {
		
		TrackInfo info;
		
		Cursor c = db.query(
				TABLE_PLAYLIST, 
				new String[] {
					COLUMN_ID,
					COLUMN_ARTIST,
					COLUMN_TRACK,
					COLUMN_FILE}, 
				null, 
				null, 
				null, 
				null, 
				null);
		
		while(c.moveToNext()) {
			
			info = new TrackInfo(
					c.getString(c.getColumnIndex(COLUMN_ARTIST)),
					c.getString(c.getColumnIndex(COLUMN_TRACK)),
					c.getString(c.getColumnIndex(COLUMN_FILE)),
					false);
			
			playlist.add(info);
			
		}
		
		c.close();
		
	}
	
	/**
	 * Adds every stored file name to the shared TuneStar.normalizedList without clearing it, so
	 * calling it twice gives duplicate entries.
	 */
	public void loadNormalizedList() {
		
		Cursor c = db.query(TABLE_NORMALIZED, new String[] {COLUMN_FILE}, null, null, null, null, null);
		
		while(c.moveToNext())
			TuneStar.normalizedList.add(c.getString(c.getColumnIndex(COLUMN_FILE)));
		
		c.close();
		
	}
	
	/**
	 * When undo is true each name is removed from the normalized set; otherwise it is inserted,
	 * and a name that is already present is rejected by the primary key.
	 */
	public void updateNormalized(ArrayList<String> files, boolean undo) {

		for(String file: files) {
			
			// Apostrophes are stripped before both the insert and the delete because the delete
			// builds a single-quoted SQL literal. Names therefore match each other, but are stored
			// altered: "Don't.mp3" is kept as "Dont.mp3".
			if(file.contains("'"))
				file = file.replaceAll("'", "");
			
			if(undo)
				db.delete(TABLE_NORMALIZED, COLUMN_FILE + " = '" + file + "'", null);
			else {
				
				ContentValues values = new ContentValues();
				
				values.put(COLUMN_FILE, file);
				
				db.insert(TABLE_NORMALIZED, null, values);
				
			}
			
		}
		
	}
	
	/**
	 * Records a file name in the deleted set with apostrophes removed, the same way removeDeleted
	 * strips them, so the two match.
	 */
	public void addDeleted(String filename) {
		
		if(filename.contains("'"))
			filename = filename.replaceAll("'", "");
		
		ContentValues values = new ContentValues();
		
		values.put(COLUMN_FILE, filename);
		
		db.insert(TABLE_DELETED, null, values);
		
	}
	
	public void removeDeleted(String filename) {
		
		if(filename.contains("'"))
			filename = filename.replaceAll("'", "");
		
		// The WHERE clause embeds the name inside single quotes, which is why the apostrophes were
		// removed above.
		db.delete(TABLE_DELETED, COLUMN_FILE + "='" + filename + "'", null);
		
	}
	
	/**
	 * Appends the stored names to the caller's list in their stripped form, so they can differ
	 * from the real file names.
	 */
	public void getDeleted(ArrayList<String> deleted) {
		
		Cursor c = db.query(TABLE_DELETED, new String[] {COLUMN_FILE}, null, null, null, null, null);
		
		while(c.moveToNext())
			deleted.add(c.getString(c.getColumnIndex(COLUMN_FILE)));
		
		c.close();
		
	}
	
	/**
	 * Inserts the current static user as a new row. An existing row with the same user_id makes
	 * the insert fail, so replacing a user needs deleteUser first.
	 */
	public void writeUser() {
		
		ContentValues values = new ContentValues();
		
		values.put(COLUMN_USER_ID, TuneStarUser.user.getUserId());
		values.put(COLUMN_USER_NAME, TuneStarUser.user.getUserName());
		values.put(COLUMN_PASSWORD, TuneStarUser.user.getPassword());
		values.put(COLUMN_ZEEZEE_ID, TuneStarUser.user.getZeeZeeId());
		values.put(COLUMN_ABO_TYPE, TuneStarUser.user.getAboType());
		values.put(COLUMN_NICK_NAME, TuneStarUser.user.getNickName());
		values.put(COLUMN_COOKIE, TuneStarUser.user.getCookie());
		values.put(COLUMN_DAYS, TuneStarUser.user.getDays());
		values.put(COLUMN_CREDIT, TuneStarUser.user.getCredit());
		
		db.insert(TABLE_USER, null, values);
		
	}
	
	public void writeFacebookToken(String mail, String token, String date) {
		
		ContentValues values = new ContentValues();
		
		values.put(COLUMN_MAIL, mail);
		values.put(COLUMN_TOKEN, token);
		values.put(COLUMN_DATE, date);
		
		db.insert(TABLE_FACEBOOK, null, values);
		
	}
	
	/**
	 * Returns "" when no row matches; String.valueOf turns a null mail into the text "null" before
	 * binding.
	 */
	public String getFacebookDate(String mail) {
		
		String date = "";
		String dateSelect = "SELECT " + COLUMN_DATE + " FROM " + TABLE_FACEBOOK + " WHERE " + COLUMN_MAIL + " = ?";
	    Cursor c = db.rawQuery(dateSelect, new String[] {String.valueOf(mail)});
	    
	    if(c.moveToFirst())
	    	date = c.getString(c.getColumnIndex(COLUMN_DATE));
	    
	    c.close();
	    
	    return date;
		
	}
	
	/**
	 * Same lookup as getFacebookDate but for the token, again with "" when the address is unknown.
	 */
	public String getFacebookToken(String mail) {
		
		String token = "";
		String tokenSelect = "SELECT " + COLUMN_TOKEN + " FROM " + TABLE_FACEBOOK + " WHERE " + COLUMN_MAIL + " = ?";
	    Cursor c = db.rawQuery(tokenSelect, new String[] {String.valueOf(mail)});
	    
	    if(c.moveToFirst())
	    	token = c.getString(c.getColumnIndex(COLUMN_TOKEN));
	    
	    c.close();
	    
	    return token;
		
	}
	
	/**
	 * Delete then insert acts as an upsert, because a plain insert for an existing mail would
	 * break the primary key.
	 */
	public void updateFacebookToken(String mail, String token, String date) {
		
		db.delete(TABLE_FACEBOOK, COLUMN_MAIL + " = ?", new String[] {String.valueOf(mail)});
		writeFacebookToken(mail, token, date);
		
	}
	
	/**
	 * Updates every user row, which with the single stored user means that user's cookie.
	 */
	public void writeCookie(String cookie) {
		
		ContentValues values = new ContentValues();
		
		values.put(COLUMN_COOKIE, cookie);
		
		db.update(TABLE_USER, values, null, null);
		
	}
	
	/**
	 * Writes the login date and time to the settings row and then to the static settings object,
	 * which must already exist or this throws.
	 */
	public void updateLogin(int dateLastLogin, int timeLastLogin) {
		
		ContentValues values = new ContentValues();
		
		// Setting id to 1 on an update with no WHERE clause keeps the single settings row at id 1,
		// so getSettings still reports a non-zero id.
		values.put(COLUMN_ID, 1);
		values.put(COLUMN_LAST_LOGIN_DATE, dateLastLogin);
		values.put(COLUMN_LAST_LOGIN_TIME, timeLastLogin);
		
		db.update(TABLE_SETTINGS, values, null, null);
		
		TuneStarSettings.settings.setDateLastLogin(dateLastLogin);
		TuneStarSettings.settings.setTimeLastLogin(timeLastLogin);
		
	}
	
	/**
	 * Only the table is changed; the static user's credit is left for the caller to update.
	 */
	public void updateCredit(int credit) {
		
		ContentValues values = new ContentValues();
		values.put(COLUMN_CREDIT, credit);
		
		db.update(TABLE_USER, values, null, null);
		
	}
	
	/**
	 * Like updateCredit, this writes only the stored row and leaves the static settings object
	 * unchanged.
	 */
	public void updateKey(String key) {
		
		ContentValues values = new ContentValues();
		values.put(COLUMN_KEY, key);
		
		db.update(TABLE_SETTINGS, values, null, null);
		
	}
	
	/**
	 * Stores the flag as "yes" or "no" text and then copies the boolean into the static settings.
	 */
	public void updateNotification(boolean notifications) {
		
		ContentValues values = new ContentValues();
		values.put(COLUMN_ID, 1);
		if(notifications)
			values.put(COLUMN_NOTIFICATIONS, "yes");
		else
			values.put(COLUMN_NOTIFICATIONS, "no");
		
		db.update(TABLE_SETTINGS, values, null, null);
		
		TuneStarSettings.settings.setNotifications(notifications);
		
	}
	
	public void updatePopup(boolean popup) {
		
		ContentValues values = new ContentValues();
		values.put(COLUMN_ID, 1);
		if(popup)
			values.put(COLUMN_POPUP, "yes");
		else
			values.put(COLUMN_POPUP, "no");
				
		db.update(TABLE_SETTINGS, values, null, null);
		
		TuneStarSettings.settings.setPopup(popup);
		
	}
	
	/**
	 * Starts from "" so an empty settings table yields false instead of a null comparison.
	 */
	public boolean getDownloadNotification() {
		
		String notification = "";
		
		Cursor c = db.query(TABLE_SETTINGS, new String[] {COLUMN_NOTIFICATIONS}, null, null, null, null, null);
		
		if(c.moveToFirst())
			notification = c.getString(c.getColumnIndex(COLUMN_NOTIFICATIONS));
		
		c.close();
		
		return notification.equals("yes");
		
	}
	
	/**
	 * Same as getDownloadNotification but for the popup column: only the exact text "yes" counts
	 * as true.
	 */
	public boolean showPopup() {
	
		String popup = "";
		
		Cursor c = db.query(TABLE_SETTINGS, new String[] {COLUMN_POPUP}, null, null, null, null, null);
		
		if(c.moveToFirst())
			popup = c.getString(c.getColumnIndex(COLUMN_POPUP));
		
		c.close();
		
		return popup.equals("yes");
		
	}
	
	public void updateSplash(boolean splash) {
		
		ContentValues values = new ContentValues();
		values.put(COLUMN_ID, 1);
		if(splash)
			values.put(COLUMN_SPLASH, "yes");
		else
			values.put(COLUMN_SPLASH, "no");
		
		db.update(TABLE_SETTINGS, values, null, null);
		
		TuneStarSettings.settings.setSplashScreen(splash);
		
	}
	
	/**
	 * The static counter changes first and its new value is then written, so the row stores the
	 * value after the change, not before it.
	 */
	public void updateFingerprint() {
		
		ContentValues values = new ContentValues();
		values.put(COLUMN_ID, 1);
		TuneStarSettings.settings.setFingerprintRequests();
		values.put(COLUMN_FINGERPRINT, TuneStarSettings.settings.getFingerprintRequests());
		
		db.update(TABLE_SETTINGS, values, null, null);
		
	}
	
	/**
	 * Besides storing the flag, it passes the new value to the app's headset listener setup so the
	 * change takes effect at once.
	 */
	public void updateHeadPhone(boolean headPhone) {
		
		ContentValues values = new ContentValues();
		values.put(COLUMN_ID, 1);
		if(headPhone)
			values.put(COLUMN_HEADPHONE, "yes");
		else
			values.put(COLUMN_HEADPHONE, "no");
		
		db.update(TABLE_SETTINGS, values, null, null);
		
		TuneStarSettings.settings.setHeadPhone(headPhone);
		TuneStar.getApp().setHeadsetListener(headPhone);
		
	}
	
	/**
	 * Writes the user id back with the new nick name on every user row, then updates the static
	 * user, which must not be null.
	 */
	public void updateNickName(String nickName) {
		
		ContentValues values = new ContentValues();
		values.put(COLUMN_USER_ID, TuneStarUser.user.getUserId());
		values.put(COLUMN_NICK_NAME, nickName);

		db.update(TABLE_USER, values, null, null);
		
		TuneStarUser.user.setNickName(nickName);
		
	}
	
	/**
	 * Removes all user rows; settings, playlist and file lists are left as they are.
	 */
	public void deleteUser() {
		
		db.execSQL("DELETE FROM " + TABLE_USER);
		
	}
	
	/**
	 * With remind true the state becomes "remind" and the opening date is reset to the given
	 * value; otherwise the state becomes "closed" and the stored date is kept.
	 */
	public void setRecommend(boolean remind, int openingDate) {
		
		ContentValues values = new ContentValues();
		values.put(COLUMN_ID, 1);
		if(remind) {
			values.put(COLUMN_RECOMMEND, "remind");
			values.put(COLUMN_OPENING_DATE, openingDate);
		}
		else
			values.put(COLUMN_RECOMMEND, "closed");
		
		db.update(TABLE_SETTINGS, values, null, null);
		
	}
	
	/**
	 * Closes the helper's database and clears the helper so open can create a new one later.
	 */
	public void close() {
		TuneStar.log("database -> close");
		
		if(dbHelper != null) {
		
			dbHelper.close();
			dbHelper = null;
			
		}
		
	}
	
	/**
	 * Opens the "tunestar_app" database at DATABASE_VERSION and builds or rebuilds its schema when
	 * SQLiteOpenHelper asks.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		/**
		 * Creates the six tables in order. Any failure is only logged, so the open still completes
		 * and later queries on a missing table throw.
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			
			try {
			
				db.execSQL(CREATE_USER);
				db.execSQL(CREATE_SETTINGS);
				db.execSQL(CREATE_PLAYLIST);
				db.execSQL(CREATE_FACEBOOK);
				db.execSQL(CREATE_NORMALIZED);
				db.execSQL(CREATE_DELETED);
				
				TuneStar.log("database -> onCreate ok");
				
			} catch(Exception e) {
				TuneStar.logError("database -> onCreate: " + e);
			}
			
		}

		/**
		 * Migrates by dropping all six tables and running onCreate again, whatever the old and new
		 * version numbers are.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_USER);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_SETTINGS);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_PLAYLIST);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_FACEBOOK);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_NORMALIZED);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_DELETED);
			onCreate(db);
		}
		
	}
	
}
