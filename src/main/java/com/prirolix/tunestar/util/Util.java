/*
 * Static helpers for an Android app. They format dates, distances and locations, validate strings
 * and German-style phone numbers, read display and device details, find the newest camera picture,
 * decode a downscaled bitmap from a content Uri, and produce a daily hash and random passwords.
 * The methods do not depend on each other's calls. Their only shared state is the pattern fields
 * and one SecureRandom. Strings built by getNow use the same pattern that timeSince, getTime and
 * getDate parse. The non-final pattern fields are read on every call, so reassigning one changes
 * all later formatting and parsing.
 */
package com.prirolix.tunestar.util;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.prirolix.tunestar.R;
import com.prirolix.tunestar.TuneStar;
import com.prirolix.tunestar.TuneStarSettings;

import java.io.File;
import java.io.InputStream;
import java.security.SecureRandom;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class Util {

	/**
	 * DATE_FORMAT serves getCurrentDateTime and getDateTime. TOKEN_DATE_FORMAT is day-only, so the
	 * hash from getSHA1Hash changes once per local day.
	 */
	public static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
	public static final String TOKEN_DATE_FORMAT = "yyyy-MM-dd";

	/**
	 * These three fields are public and non-final, and each call reads them afresh. The trailing
	 * 'z' writes and expects a time-zone name.
	 */
	public static String NOWHERE_DATETIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ssz";
	public static String TIME_FORMAT = "HH:mm";
	public static String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm";

	/**
	 * One generator is shared by every getPassword call.
	 */
	private static final SecureRandom PASSWORD_RANDOM = new SecureRandom();

	/**
	 * Each byte becomes two uppercase hex digits, so {0x0A, (byte) 0xFF} gives "0AFF". An empty
	 * array gives "", and a null array throws.
	 */
	public static String bytesToHexString(byte[] bytes) {
		char[] hexArray = "0123456789ABCDEF".toCharArray();
		
	    char[] hexChars = new char[bytes.length * 2];
	    for ( int j = bytes.length; --j >= 0;) {
	        // The mask lifts negative bytes into 0..255. For example, (byte) 0xFF is -1 and
	        // becomes 255, which gives "FF".
	        int v = bytes[j] & 0xFF;
	        hexChars[j * 2] = hexArray[v >> 4 & 0xF];
	        hexChars[j * 2 + 1] = hexArray[v & 0xF];
	    }
	    return new String(hexChars);
	}

	/**
	 * Blocks the calling thread for about half a second. An interrupt ends the pause early and is
	 * swallowed.
	 */
	public static void makeAPause() {
		try {
			Thread.sleep(500);
		} catch (InterruptedException e1) {

		}

	}

	/**
	 * Only names in the app's private files directory are checked, with an exact, case-sensitive
	 * match, so the argument must be a bare file name.
	 */
	public static boolean fileExists(Context ctx, String file) {
		boolean ret = false;

		String[] files = ctx.fileList();
		for (String f : files) {
			if (f.equals(file)) {
				ret = true;
				break;
			}
		}
		return ret;
	}

	/**
	 * Returns null for a null location. Otherwise it returns latitude and longitude, each with
	 * exactly six decimals.
	 */
	public static String[] locationToString(Location location) {

		String[] res = null;

		if (location != null) {
			res = new String[2];
			NumberFormat f = NumberFormat.getInstance();
			f.setMaximumFractionDigits(6);
			f.setMinimumFractionDigits(6);
			
			
			// The locale may use a comma as the decimal mark. Degrees stay below 1000, so no
			// grouping mark appears, and the first comma can only be the decimal one: "52,520008"
			// becomes "52.520008".
			res[0] = f.format(location.getLatitude()).replaceFirst(",", ".");
			res[1] = f.format(location.getLongitude()).replaceFirst(",", ".");
		}
		return res;
	}

	/**
	 * Null, "" and the literal text "null" all map to null.
	 */
	public static String checkString(String str) {
		String ret = null;

		if (str != null && str.length() > 0 && !str.equals("null")) {
			ret = str;
		}

		return ret;
	}

	/**
	 * An empty array returns false because the loop never runs.
	 */
	public static boolean checkStrings(String[] strs) {
		boolean ret = false;

		for (String str : strs) {
			// each entry decides anew, so one invalid entry makes the array invalid
			ret = str != null && str.length() > 0 && !str.equals("null");

			if (!ret) {
				break;
			}
		}

		return ret;
	}
	
	/**
	 * Unlike checkString, the literal "null" passes through unchanged.
	 */
	public static String checkStringAndReturn(String str) {
		String ret = "Not Available";

		if (str != null && str.length() > 0) {
			ret = str;
		}

		return ret;
	}




	/**
	 * With no location this returns the text "null". The age is whole seconds between the fix time
	 * and the wall clock, so a fix taken 90500 ms ago shows "age: 90".
	 */
	public static String getLocationInfo(Location location) {
		String info = "null";

		if (location != null) {
			
			info ="prov: " + location.getProvider();
			
			long then = location.getTime();
			
			Date nowDate = new Date();
			long now = nowDate.getTime();
			long diff = (now-then)/1000l;
			
			info += ", age: " + diff;
			
			if (location.hasAccuracy()) {
				info += ", acc: " + location.getAccuracy();
			}
						
			
		}

		return info;
	}

	public static String getNow() {
		SimpleDateFormat f = new SimpleDateFormat(NOWHERE_DATETIME_FORMAT);
		return f.format(new Date());
	}
	

	public static boolean isHighDensity(Context ctx) {

		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(metrics);

		// Any density at or above hdpi counts as high.
		return metrics.densityDpi >= DisplayMetrics.DENSITY_HIGH;
	}

	/**
	 * Returns the text between the first '=' and the first ';', so "JSESSIONID=abc; Path=/" gives
	 * "abc". The value must contain '=' before its first ';', or substring throws.
	 */
	public static String getCookie(String val) {
		// JSESSIONID=<session-id>; Path=/;
		// HttpOnly
		int start = val.indexOf("=");
		int stop = val.indexOf(";");
		
		return val.substring(start + 1, stop);
		
	}

	/**
	 * Only status 502 gets the fixed text. Every other code gets the string resource.
	 */
	public static String getReasonWhenError(int statusCode) {
		String reason = TuneStar.getStr(R.string.server_down_error);

		if (statusCode == 502) {
			reason = "Login required";
		}

		return reason;
	}

	/**
	 * Only day-of-month numbers decide the day count. If the parse fails, the error is logged and
	 * "right now" is returned.
	 */
	public static String timeSince(String dateTimeStr) {
		String ret = "right now";

		SimpleDateFormat f = new SimpleDateFormat(NOWHERE_DATETIME_FORMAT);
		try {
			Date then = f.parse(dateTimeStr);
			Date now = new Date();

			Calendar cal = Calendar.getInstance();
			cal.setTime(then);
			int thenDay = cal.get(Calendar.DAY_OF_MONTH);

			Calendar calNow = Calendar.getInstance();
			calNow.setTime(now);
			int nowDay = calNow.get(Calendar.DAY_OF_MONTH);

			// With then on the 3rd and now on the 5th, the result is "2 days ago".
			if (nowDay > thenDay) {
				int diff = nowDay - thenDay;

				if (diff == 1) {
					ret = diff + " day ago";
				} else {
					ret = diff + " days ago";
				}
			} else if (nowDay < thenDay) {
				// days left in the earlier month plus days of the current one
				int diff = nowDay + (cal.getActualMaximum(Calendar.DAY_OF_MONTH) - thenDay);

				if (diff == 1) {
					ret = diff + " day ago";
				} else {
					ret = diff + " days ago";
				}

			} else {
				// On the same day the result counts whole seconds. Under 60 stays "right now", 150
				// gives "2 min ago", and 7300 gives "2 h ago".
				long diff = ((now.getTime() - then.getTime()) / 1000);
				if (diff >= 3600) {
					int min = (int) diff / 3600;
					ret = min + " h ago";
				} else if (diff >= 60) {
					int min = (int) diff / 60;
					ret = min + " min ago";
				}
			}

		} catch (Exception e) {
			TuneStar.log(e.toString());
		}

		return ret;
	}

	public static String getDistance(int dist) {
		String ret = null;

		if (dist < 1000) {
			ret = dist + "m";
		} else {
			// Integer division truncates, so 1999 gives "1km". Negative input stays in the metre
			// branch.
			int km = dist / 1000;
			ret = km + "km";
		}

		return ret;
	}
	
	public static String getManufacturerId() {
		return Build.MANUFACTURER;
	}
	
	public static String getOsId() {
		return "Android";
	}
	
	public static String getOsVersion() {
		return Build.VERSION.RELEASE;
	}
	
	public static String getFirmwareId() {
		return null;
	}
	
	public static int getDisplayWidth(Context ctx) {
		WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		return display.getWidth();
	}
	
	public static int getDisplayHeight(Context ctx) {
		WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		return display.getHeight();
	}
	
	public static DisplayMetrics getDisplayMetrics(Context ctx) {
		WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		DisplayMetrics m = new DisplayMetrics();
		display.getMetrics(m);
		return m;
	}

	/**
	 * A time on today's day number gives "HH:mm", the next day number gives for example "Tomorrow
	 * 14:30", and any other gives "yyyy-MM-dd HH:mm". Unparseable input throws.
	 */
	public static String getTime(String date) throws Exception {
		SimpleDateFormat f = new SimpleDateFormat(NOWHERE_DATETIME_FORMAT);
		Calendar c = Calendar.getInstance();
		c.setTime(f.parse(date));

		SimpleDateFormat f2 = new SimpleDateFormat(TIME_FORMAT);
		String ret = f2.format(c.getTime());

		Calendar calToday = Calendar.getInstance();
		if (calToday.get(Calendar.DAY_OF_MONTH) != c.get(Calendar.DAY_OF_MONTH)) {

			// Adding to the calendar rolls over months, so the 31st plus one day becomes the 1st.
			calToday.add(Calendar.DAY_OF_MONTH, 1);

			if (calToday.get(Calendar.DAY_OF_MONTH) == c.get(Calendar.DAY_OF_MONTH)) {
				ret = "Tomorrow " + ret;
			} else {
				SimpleDateFormat formatter = new SimpleDateFormat(DATE_TIME_FORMAT);
				ret = formatter.format(c.getTime());
				
			}

		}

		return ret;
	}

	public static Date getDate(String date) throws Exception {
		SimpleDateFormat f = new SimpleDateFormat(NOWHERE_DATETIME_FORMAT);
		return f.parse(date);
	}

	/**
	 * Accepts anything Double.parseDouble takes, such as "1e3", "NaN" or " 5 ".
	 */
	public static boolean isNumeric(String str) {
		boolean ret = false;
		if (str != null) {
			try {
				Double.parseDouble(str);
				ret = true;
			} catch (Exception e) {
			}
		}
		return ret;
	}

	public static boolean isNotEmpty(String str) {
		return str != null && str.length() > 0;
	}
	
	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}
	

	public static String getFilenameForIcon(String artist, String trackname) {
		// "The Band" and "My Song" give "thebandmysong". A null argument throws.
		return (artist.toLowerCase() + trackname.toLowerCase()).replaceAll("\\s", "");
	}
	

	public static String fixMsisdn(String msisdn) {
		// Keeps only digits, then normalises the prefix. "0171 234-5678" becomes "1712345678" and
		// then "+491712345678". "00491712345678" and "+49 171..." reach the same form through the
		// (00)?491 branch.
		return msisdn != null? msisdn.replaceAll("\\D", "").replaceFirst("^01", "1").replaceFirst("^(1|(00)?491)", "+491") : null;
	}
	

	public static boolean isValidMsisdn(String msisdn) {
		// Needs "+491" followed by 9 to 11 digits. "+491712345678" has 9 and passes.
		return msisdn != null? msisdn.matches("^\\+491[0-9]{9,11}$") : false;
	}
	
	public static boolean isEmulator() {
		return Build.PRODUCT.equals("google_sdk") || Build.PRODUCT.equals("GALAXY_Tab");
	}

	/**
	 * Looks one level deep under DCIM on external storage and keeps the non-hidden file with the
	 * newest modification time. Ties keep the first file found. Returns null when DCIM cannot be
	 * listed or holds no files.
	 */
	public static File getNewPicture() {
		File ret = null;

		File sdcard = Environment.getExternalStorageDirectory();
		File dcim = new File(sdcard, "DCIM");

		File[] files = dcim.listFiles();
		if (files == null) {
			return ret;
		}
		for (File file : files) {
			if (!file.isHidden() && file.isDirectory()) {
				File[] imgFiles = file.listFiles();
				if (imgFiles == null) {
					continue;
				}
				for (File imgFile : imgFiles) {
					if (imgFile.isFile() && !imgFile.isHidden()) {
						if (ret == null) {
							ret = imgFile;
						} else if (ret.lastModified() < imgFile.lastModified()) {
							ret = imgFile;
						}
					}
				}
			}
		}

		return ret;

	}
	
	public static Bitmap loadBitmap(Uri uri, int newImgMaxW, int newImgMaxH, Activity a)
			throws Exception {
		
		// bounds used to pick the decode sample size
		int sampleMaxH = newImgMaxH < 500? 500 : 1000;
		int sampleMaxW = newImgMaxW < 500? 500 : 1000;
		
		ContentResolver contentResolver = a.getContentResolver();
		InputStream bitmapStream = contentResolver.openInputStream(uri);
    	
		BitmapFactory.Options opts = new BitmapFactory.Options();
        // A bounds-only decode fills outWidth and outHeight without allocating pixels. It consumes
        // the stream, so the stream is opened again before the real decode.
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(bitmapStream, null, opts);
        bitmapStream.close();
		
        opts.inJustDecodeBounds = false;
        
		if (opts.outHeight > sampleMaxH || opts.outWidth > sampleMaxW) {
			// With a 3000x2000 image and a 400x400 box, the bounds are 500. The height gives
			// 2000/500+1 = 5, but the wider side wins with 3000/500+1 = 7.
			opts.inSampleSize = opts.outHeight / sampleMaxH + 1;
			if (opts.outWidth > opts.outHeight) {
				opts.inSampleSize = opts.outWidth / sampleMaxW + 1;
			}
		}
    	
		bitmapStream = contentResolver.openInputStream(uri);
		Bitmap bmp;
		try {
			bmp = BitmapFactory.decodeStream(bitmapStream, null, opts);
		} finally {
			bitmapStream.close();
		}
		

		
		
		// Sampling only reduces the image roughly, so an exact scale keeps the aspect ratio within
		// the box.
		if (bmp != null && ( bmp.getHeight() > newImgMaxH || bmp.getWidth() > newImgMaxW )) {
			int w = newImgMaxW;
			int h = newImgMaxH;
			if (bmp.getWidth() >= bmp.getHeight()) {
				// Landscape and square images keep the full width and shrink the height. For
				// example, 800x600 into a 400x400 box gives 400x300.
				h = (int)(w*((float)bmp.getHeight()/bmp.getWidth())); 
			} else {
				// Portrait images keep the full height: 600x800 into 400x400 gives 300x400.
				w = (int)(h*((float)bmp.getWidth()/bmp.getHeight())); 	
			}
			Bitmap smaller = bmp;
			bmp = Bitmap.createScaledBitmap(bmp, w, h, true);
			// The larger source is recycled once the scaled copy exists, and only the scaled
			// bitmap is returned.
			smaller.recycle();
		}
		
		return bmp;

	}

	/**
	 * Subtracts minus minutes, so minus 15 at 10:00 gives "...09:45:00". A negative value moves
	 * the time forward.
	 */
	public static String getCurrentDateTime(int minus) {

		Calendar cal = Calendar.getInstance();
		if (minus != 0) {
			cal.add(Calendar.MINUTE, -minus);
		}

		SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
		return sdf.format(cal.getTime());
	}

	public static String getDateTime(long timestamp) {

		Date date = new Date(timestamp);
		SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);

		// format receives the millisecond count as a Number, which SimpleDateFormat accepts as a
		// time.
		return sdf.format(date.getTime());

	}

	public static String getCurrentFacebookDate() {

		Calendar cal = Calendar.getInstance();

		SimpleDateFormat sdf = new SimpleDateFormat(TOKEN_DATE_FORMAT);

		return sdf.format(cal.getTime());
	}

	/**
	 * SHA-1 of the settings key joined with today's "yyyy-MM-dd". Returns "" if hashing fails.
	 */
	public static String getSHA1Hash() {

		String date = getCurrentFacebookDate();

		String message = TuneStarSettings.settings.getKey() + date;

		String hash = "";
		try {
			hash = SHA1Encoder.SHA1(message);
		} catch (Exception e) {
			TuneStar.log("SHA1 exception : " + e.toString());
		}

		return hash;

	}

	/**
	 * Eight characters, each drawn on its own from 62 symbols, give about 47.6 bits of randomness.
	 */
	public static String getPassword() {
		char[] password = new char[8];
		int i;
		String alphabet = "0123456789abcdefghijklmnopqrstuvxywzABCDEFGHIJKLMNOPQRSTUVXYWZ";

		for (i = 0; i < 8; i++) {
			password[i] = alphabet.charAt(PASSWORD_RANDOM.nextInt(alphabet.length()));
		}

		return new String(password);
	}

}
