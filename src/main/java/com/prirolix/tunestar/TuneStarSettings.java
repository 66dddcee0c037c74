/*
 * Holds one settings row as plain fields, and the static settings field holds the instance the
 * rest of the app reads, such as DownloadsEntry when it builds file paths from the downloads
 * folder. The switch setters take a boolean but the getters hand back text, so callers compare
 * strings rather than test booleans. The login date and time, the key and the recognition count
 * can change after construction; openingDate, downloadsDir and recommend are only read.
 */
package com.prirolix.tunestar;

/**
 * The settings row in memory. DataBaseAdapter builds it and keeps it in step with the database;
 * the switches are kept as "yes" or "no".
 */
public class TuneStarSettings {

	/**
	 * Shared instance read statically; like any static reference it is null until assigned, so it
	 * must be set before DownloadsEntry's constructor or any other reader uses it.
	 */
	public static TuneStarSettings settings;

	private int id, openingDate, dateLastLogin, timeLastLogin, fingerprintRequests;
	private String headPhone, splashScreen, notifications, downloadsDir, recommend, key, popup;

	public TuneStarSettings(int id, String headPhone, String splashScreen, String notifications, String downloadsDir,
			String recommend, int openingDate, int dateLastLogin, int timeLastLogin, String key, String popup,
			int fingerprintRequests) {
		this.id = id;
		this.headPhone = headPhone;
		this.splashScreen = splashScreen;
		this.notifications = notifications;
		this.downloadsDir = downloadsDir;
		this.recommend = recommend;
		this.openingDate = openingDate;
		this.dateLastLogin = dateLastLogin;
		this.timeLastLogin = timeLastLogin;
		this.key = key;
		this.popup = popup;
		this.fingerprintRequests = fingerprintRequests;
	}

	/**
	 * Single mapping from a switch to its stored text, e.g. true becomes "yes"; all four switch
	 * setters go through it, so the stored words stay the same everywhere.
	 */
	private static String yesNo(boolean on) {
		return on ? "yes" : "no";
	}

	public String getHeadPhone() {
		return headPhone;
	}

	public void setHeadPhone(boolean on) {
		headPhone = yesNo(on);
	}

	public String getSplashScreen() {
		return splashScreen;
	}

	public void setSplashScreen(boolean on) {
		splashScreen = yesNo(on);
	}

	public String getNotifications() {
		return notifications;
	}

	public void setNotifications(boolean on) {
		notifications = yesNo(on);
	}

	public String getPopup() {
		return popup;
	}

	public void setPopup(boolean on) {
		popup = yesNo(on);
	}

	public String getDownloadsDir() {
		return downloadsDir;
	}

	public String getRecommend() {
		return recommend;
	}

	public int getOpeningDate() {
		return openingDate;
	}

	public void setDateLastLogin(int dateLastLogin) {
		this.dateLastLogin = dateLastLogin;
	}

	public void setTimeLastLogin(int timeLastLogin) {
		this.timeLastLogin = timeLastLogin;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	/** Free song recognitions left. */
	public int getFingerprintRequests() {
		return fingerprintRequests;
	}

	/** One free song recognition used. */
	public void setFingerprintRequests() {
		// Post-decrement of the field, e.g. a count of 3 becomes 2; the setter takes no argument,
		// so it can only count down.
		fingerprintRequests--;
	}
}
