/*
 * Stores the app's settings and login session in a single-row SQLite table and reads them back one
 * field at a time. Callers build the adapter with an Activity, call open() before any read or
 * write, and call close() when done; open() creates the table on first use through the nested
 * helper. Every writer builds ContentValues with id 1 and runs an update with no where clause, so
 * it changes every row. Only the five-argument syncSettings inserts the row when none exists, so
 * the other writers change nothing until it has run once. Readers query columns and take the first
 * row, giving null or false when the table is empty.
 */
package com.prirolix.tunestar.util;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.prirolix.tunestar.TuneStar;

import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;

public class DbAdapter {
	
	/**
	 * Raising this makes onUpgrade drop and recreate the settings table, which loses every stored
	 * setting.
	 */
	private static final int DATABASE_VERSION = 1;
	private static String DATABASE_NAME = "tunestar";
	private static String TABLE_SETTINGS = "settings";
	
	public static String COLUMN_ID = "id";
	public static String COLUMN_NAME = "name"; 
	public static String COLUMN_USER_ID = "user_id";
	public static String COLUMN_LOGIN = "login";
	public static String COLUMN_STATUS = "status";
	public static String COLUMN_PASSWORD = "password";
	public static String COLUMN_AUTH_TOKEN = "auth_token"; 
	public static String COLUMN_COOKIE_NAME = "cookie_name";
	public static String COLUMN_COOKIE_VALUE = "cookie_value";
	public static String COLUMN_COOKIE_DOMAIN = "cookie_domain";
	public static String COLUMN_COOKIE_PATH = "cookie_path";
	public static String COLUMN_COOKIE_VERSION = "cookie_version";
	public static String COLUMN_EMAIL = "email";
	public static String COLUMN_FACEBOOK_UID = "fb_uid";
	public static String COLUMN_IMG_URL = "img_url";
	public static String COLUMN_LOG_ENABLED = "log_enabled"; //1 is true, 0 is false
	/**
	 * The column is named categories; it holds whatever string setLastUpdateCategories stores.
	 */
	public static String COLUMN_LAST_UPDATE_CATEGORIES = "categories";
	public static String COLUMN_HIDE_FIND_FRIENDS_SCREEN = "hide_find_friends";
	public static String COLUMN_CHECK_IN_TELL_MY_FRIENDS = "c_tell_my_friends";
	public static String COLUMN_CHECK_IN_TELL_FACEBOOK = "c_tell_facebook";
	public static String COLUMN_SHOUT_TELL_FACEBOOK = "s_tell_facebook";
	

	/**
	 * No defaults are declared, so on a new row the flag columns are null except the three that
	 * syncSettings sets to 1 on insert; status is the only not-null column, so an insert with a
	 * null status fails.
	 */
	private static final String CREATE_SETTINGS = 	"create table " + TABLE_SETTINGS + " ("+
														COLUMN_ID + " integer primary key, " +
														COLUMN_USER_ID + " integer, " +
														COLUMN_STATUS + " varchar not null, " +
														COLUMN_LOGIN + " varchar, " +
														COLUMN_PASSWORD + " varchar, " +
														COLUMN_AUTH_TOKEN + " varchar, " +
														COLUMN_COOKIE_NAME + " varchar, " +
														COLUMN_COOKIE_VALUE + " text, " +
														COLUMN_COOKIE_DOMAIN +" varchar, " +
														COLUMN_COOKIE_PATH +" varchar, " +
														COLUMN_COOKIE_VERSION + " integer, " +
														COLUMN_EMAIL + " varchar, " +
														COLUMN_FACEBOOK_UID + " varchar, " +
														COLUMN_IMG_URL + " varchar, " +
														COLUMN_NAME + " varchar, " +
														COLUMN_LAST_UPDATE_CATEGORIES + " varchar, " + 		
														COLUMN_LOG_ENABLED + " integer, " +
														COLUMN_HIDE_FIND_FRIENDS_SCREEN + " integer, " +
														COLUMN_CHECK_IN_TELL_MY_FRIENDS + " integer, " +
														COLUMN_CHECK_IN_TELL_FACEBOOK + " integer, " +
														COLUMN_SHOUT_TELL_FACEBOOK + " integer);";
	
	
														
														
	/**
	 * Set by open() and used by every read and write, so calling any of them before open() throws
	 * NullPointerException.
	 */
	private SQLiteDatabase db;
	private DatabaseHelper dbHelper;
	/**
	 * Serves as the context for the helper and as the owner of each query cursor via
	 * startManagingCursor, which ties the cursor to this activity's lifecycle.
	 */
	private Activity activity;
	
	public DbAdapter(Activity activity) {
		this.activity = activity;
	}

	public void open() throws SQLException {
		TuneStar.log("database -> open");
		// Repeated calls while open do nothing; getWritableDatabase runs onCreate the first time
		// the database file is created.
		if (dbHelper == null) {
			dbHelper = new DatabaseHelper(activity);
			db = dbHelper.getWritableDatabase();
		}
	}

	public void close() {
		TuneStar.log("database -> close");
		if (dbHelper != null) {
			dbHelper.close();
			// Clearing the helper lets a later open() build a new one and reopen the database.
			dbHelper = null;
		}
	}
	
	
	/**
	 * Writes the login state into the single row. The password is always written, so null clears
	 * it; login, auth token and cookie fields are written only when non-null, so null arguments
	 * keep the earlier values on update.
	 */
	public void syncSettings(	String status,
								String login, String password,
								String authToken, Cookie cookie) 
	{
		
		ContentValues values = new ContentValues();
		values.put(COLUMN_ID, 1);
		values.put(COLUMN_STATUS, status);
		values.put(COLUMN_PASSWORD, password);
		if (login != null) {
			values.put(COLUMN_LOGIN, login);
		}
		
		checkAndPut(values, COLUMN_LOGIN, login);
		checkAndPut(values, COLUMN_AUTH_TOKEN, authToken);

		// inserisco il cookie (sia creo che insert)
		if (cookie != null) {
			checkAndPut(values, COLUMN_COOKIE_NAME, cookie.getName());
			checkAndPut(values, COLUMN_COOKIE_VALUE, cookie.getValue());
			// The version is an int, so it is written whenever a cookie is given, unlike the
			// string fields.
			values.put(COLUMN_COOKIE_VERSION, cookie.getVersion());
			checkAndPut(values, COLUMN_COOKIE_PATH, cookie.getPath());
			checkAndPut(values, COLUMN_COOKIE_DOMAIN, cookie.getDomain());
		}
		
		
		// update returns the number of rows changed; 0 means no settings row exists yet, so the
		// row is inserted with the three sharing flags turned on.
		long res = db.update(TABLE_SETTINGS, values, null, null);
		if (res == 0) {
			values.put(COLUMN_CHECK_IN_TELL_FACEBOOK, 1);
			values.put(COLUMN_CHECK_IN_TELL_MY_FRIENDS, 1);
			values.put(COLUMN_SHOUT_TELL_FACEBOOK, 1);
			res = db.insert(TABLE_SETTINGS, null, values);
		}

		
		// An update gives 1 for the single row; insert returns the new row id, which is 1 because
		// id is set to 1, or -1 on failure such as a null status, which falls to the error log.
		if (res == 1) {
			TuneStar.log("settings insert/update ok: " + status + ", " + login);
		}
		else {
			TuneStar.logError("syncSettings failed: " + status);
		}
	}
	
	/**
	 * Changes only the status and does nothing if the row has not been inserted yet.
	 */
	public void syncSettings(String status) {
		ContentValues values = new ContentValues();
		
		values.put(COLUMN_ID, 1);
		values.put(COLUMN_STATUS, status);
		
		db.update(TABLE_SETTINGS, values, null, null);
	}
	
	/**
	 * Update the img_url column for the current user
	 * @param imgUrl
	 */
	public void syncUserImage(String imgUrl) {
		ContentValues values = new ContentValues();
		values.put(COLUMN_ID, 1);
		values.put(COLUMN_IMG_URL, imgUrl);
		
		db.update(TABLE_SETTINGS, values, null, null);
	}

	public void syncFacebookSettings(String facebookUid) {
		ContentValues values = new ContentValues();
		values.put(COLUMN_ID, 1);
		// A null uid is stored as SQL null, clearing any earlier value.
		if (facebookUid == null) values.putNull(COLUMN_FACEBOOK_UID);
		else values.put(COLUMN_FACEBOOK_UID, facebookUid);
		
		db.update(TABLE_SETTINGS, values, null, null);
	}

	public void setLastUpdateCategories(String lastUpdate) {
		ContentValues values = new ContentValues();
		values.put(COLUMN_ID, 1);
		values.put(COLUMN_LAST_UPDATE_CATEGORIES, lastUpdate);
		
		db.update(TABLE_SETTINGS, values, null, null);
	}
	
	/**
	 * Stores true as 1 and false as 0, the encoding that getBoolean and getLogEnabled read back;
	 * column must name one of the table's columns.
	 */
	public void setBoolean(boolean val, String column) {
		ContentValues values = new ContentValues();
		values.put(COLUMN_ID, 1);
		values.put(column, val ? 1 : 0);
		
		db.update(TABLE_SETTINGS, values, null, null);
	}
	
	public String getStatus() {
		return getString(COLUMN_STATUS);
	}

	public boolean getLogEnabled() {
		// Stays false when the table is empty.
		boolean ret = false;
		Cursor c = db.query(TABLE_SETTINGS, new String[]{COLUMN_LOG_ENABLED}, null, null, null, null, null);
		activity.startManagingCursor(c);
		if (c.moveToFirst()) {
			// Only the value 1 counts as true; any other stored value reads as false.
			if (c.getInt(c.getColumnIndex(COLUMN_LOG_ENABLED)) == 1) ret = true;
			else ret = false;
		}
		return ret;
	}
	
	/**
	 * Works like getLogEnabled for any column name: true only when the first row holds 1, and
	 * false on an empty table.
	 */
	public boolean getBoolean(String column) {
		boolean ret = false;
		Cursor c = db.query(TABLE_SETTINGS, new String[]{column}, null, null, null,null, null);
		activity.startManagingCursor(c);
		if (c.moveToFirst()) {
			if (c.getInt(c.getColumnIndex(column)) == 1) ret = true;
			else ret = false;
		}
		return ret;
	}

	/**
	 * Returns the pair {login, password}, or null when the table is empty or no login is stored;
	 * the password inside the pair may be null.
	 */
	public String[] getLoginAndPassword() {
		TuneStar.log("getLoginAndPassword");
		String[] ret = null;
		Cursor c = db.query(TABLE_SETTINGS, new String[]{COLUMN_LOGIN, COLUMN_PASSWORD},
															null, null, null,
															null, null);
		
		activity.startManagingCursor(c);
		if (c.moveToFirst()) {
			String login = c.getString(c.getColumnIndex(COLUMN_LOGIN));
			String password = c.getString(c.getColumnIndex(COLUMN_PASSWORD));
			if (login != null) {
				ret = new String[] {login, password};
			}
		}
		return ret;
	}

	/**
	 * Rebuilds the client cookie that syncSettings stored, from its five columns; returns null
	 * when the table is empty.
	 */
	public Cookie getCookie() {
		BasicClientCookie cookie = null;
		Cursor c = db.query(TABLE_SETTINGS, new String[] {COLUMN_COOKIE_VERSION, COLUMN_COOKIE_NAME,  
											COLUMN_COOKIE_VALUE, COLUMN_COOKIE_PATH, COLUMN_COOKIE_DOMAIN},  
											null, null, null,null, null);
				
		activity.startManagingCursor(c);
		
		// a row saved without a cookie has no name: no cookie
		if (c.moveToFirst() && !c.isNull(c.getColumnIndex(COLUMN_COOKIE_NAME))) {
			cookie = new BasicClientCookie(c.getString(c.getColumnIndex(COLUMN_COOKIE_NAME)), 
											c.getString(c.getColumnIndex(COLUMN_COOKIE_VALUE)));
			  
			cookie.setVersion(c.getInt(c.getColumnIndex(COLUMN_COOKIE_VERSION)));
			cookie.setPath(c.getString(c.getColumnIndex(COLUMN_COOKIE_PATH)));
			cookie.setDomain(c.getString(c.getColumnIndex(COLUMN_COOKIE_DOMAIN)));
		}
		return cookie;
	}
	
	public String getAuthToken() {
		return getString(COLUMN_AUTH_TOKEN);
	}
	
	public String getFacebookUserId() {
		return getString(COLUMN_FACEBOOK_UID);
	}

	public String getLastUpdateCategories() {
		return getString(COLUMN_LAST_UPDATE_CATEGORIES);
	}
	
	/**
	 * Shared reader for single text columns: returns the first row's value, or null when the table
	 * is empty.
	 */
	private String getString(String column) {
		String ret = null;
		
		Cursor c = db.query(TABLE_SETTINGS, new String[]{column}, null, null, null, null, null);
		activity.startManagingCursor(c);
		if (c.moveToFirst()) {
			ret = c.getString(c.getColumnIndex(column));
		}
		return ret;
	}

	/**
	 * Skipping null keeps an update from overwriting a stored value with null.
	 */
	private void checkAndPut(ContentValues values, String key, String value) {
		if (value != null) {
			values.put(key, value);
		}
	}

	/**
	 * Creates the settings table on first open and replaces it when DATABASE_VERSION rises.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(CREATE_SETTINGS);
			TuneStar.log("database -> onCreate");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Old data is dropped, not migrated.
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_SETTINGS);
			onCreate(db);
		}
	}

}
