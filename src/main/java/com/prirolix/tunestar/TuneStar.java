/*
 * On its first creation, opens the DataBaseAdapter and loads settings, login state and the
 * normalized list. It then decides the recommend dialog, builds the filter label-to-code maps,
 * decodes shared bitmaps and removes files of deleted downloads, before starting UpdateController
 * and binding TuneStarService. With the splash setting on, waitForUpdate polls until the update
 * check ends, then starts HomeActivity for a result; that result finishes this activity. onDestroy
 * unbinds the service and closes the database. The static app reference lets other classes reach
 * the database and service methods through getApp.
 */
package com.prirolix.tunestar;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.provider.Settings;
import android.util.Log;
import android.view.Window;
import android.widget.Toast;

import com.prirolix.tunestar.adapter.AlbumEntry;
import com.prirolix.tunestar.adapter.AnswerEntry;
import com.prirolix.tunestar.adapter.ChartsEntry;
import com.prirolix.tunestar.adapter.DataBaseAdapter;
import com.prirolix.tunestar.adapter.DownloadsEntry;
import com.prirolix.tunestar.adapter.GenreEntry;
import com.prirolix.tunestar.adapter.WishlistEntry;
import com.prirolix.tunestar.player.NormalizedList;
import com.prirolix.tunestar.player.Player;
import com.prirolix.tunestar.service.TuneStarService;
import com.prirolix.tunestar.util.UpdateController;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/**
 * Launcher: opens the database and settings, restores the login, starts the update check, binds
 * the playback service and then starts the home screen. It also holds the state the screens share.
 */
public class TuneStar extends Activity {

	private static final String TAG = "TuneStar";

	/** Days after the first start (or a "remind") before the recommend dialog shows again. */
	static final int RECOMMEND_DAYS = 7;

	private static TuneStar app;

	/**
	 * Flags read and written by the screens: homeRequest and loginRequest are set by track lists
	 * when a home or login result passes back down.
	 */
	public static boolean isLoggedIn, displayRecommendDialog, isVisible, downloadedFiles, homeRequest, loginRequest;
	public static boolean loadWishlist = true;
	public static String deviceId;
	public static UpdateController updateController;
	public static NormalizedList normalizedList = new NormalizedList();
	public static Random randomGenerator = new Random();
	public static Bitmap background, backgroundSelected, separator, mic;

	public static String[] albumFilterList, genreFilterList, chartsFilterList, downloadsFilterList;
	public static String albumFilter, genreFilter, chartsFilter;
	public static Map<String, String> albumCodes, genreCodes, chartsCodes;

	public static HashMap<String, ArrayList<AlbumEntry>> filterAlbumData = new HashMap<String, ArrayList<AlbumEntry>>();
	public static HashMap<String, ArrayList<GenreEntry>> filterGenreData = new HashMap<String, ArrayList<GenreEntry>>();
	public static HashMap<String, ArrayList<ChartsEntry>> filterChartsData = new HashMap<String, ArrayList<ChartsEntry>>();
	public static ArrayList<AlbumEntry> albumSearchData = new ArrayList<AlbumEntry>();
	public static ArrayList<AnswerEntry> answerData = new ArrayList<AnswerEntry>();
	public static ArrayList<DownloadsEntry> downloadsData = new ArrayList<DownloadsEntry>();
	/**
	 * Keyed by Util.getFilenameForIcon(artist, track); TrackListActivity checks it for duplicates
	 * before recording.
	 */
	public static HashMap<String, WishlistEntry> wishlistData = new HashMap<String, WishlistEntry>();
	public static HashMap<String, MemoSearch> searchData = new HashMap<String, MemoSearch>();
	/**
	 * Keyed by the album id as a string; TracksActivity reads it.
	 */
	public static HashMap<String, String> albumReleaseDates = new HashMap<String, String>();

	public static AlbumOrder actualAlbumOrder = AlbumOrder.ABC;
	public static ChartsOrder actualChartsOrder = ChartsOrder.TOP_CHART;
	public static DownloadsOrder actualDownloadsOrder = DownloadsOrder.DATUM;
	public static SearchOrder actualSearchOrder = SearchOrder.SONG;
	public static WishlistOrder actualWishlistOrder = WishlistOrder.DATUM;

	/** The prelisten player of the charts screen. */
	static MediaPlayer preview;

	private DataBaseAdapter db;
	private Messenger service;
	/**
	 * Remaining 100 ms polls of the splash wait.
	 */
	private int splashTicks = 30;
	private final Handler handler = new Handler();

	/**
	 * service stays null until the connection arrives. Until then setHeadsetListener fails inside
	 * its try and only logs.
	 */
	private final ServiceConnection connection = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder binder) {
			service = new Messenger(binder);
			Player.getPlayer(TuneStar.this).serviceConnected(service);
			// On connection, the messenger goes to Player, and the headset setting is sent at
			// once.
			setHeadsetListener(TuneStarSettings.settings.getHeadPhone().equals("yes"));
		}

		public void onServiceDisconnected(ComponentName name) {
			service = null;
		}
	};

	/** The home screen starts once the update check has answered, at most 3 s after the start. */
	private final Runnable waitForUpdate = new Runnable() {
		public void run() {
			// The decrement comes before the test, so with 30 ticks the run at about 2900 ms
			// reaches 0 and starts home even if the check is still alive.
			if (updateController.isAlive() && --splashTicks > 0)
				handler.postDelayed(this, 100);
			else
				startHome();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// A second start, e.g. from the playback notification, only brings the home screen back.
		if (app != null && !app.isFinishing()) {
			startActivity(new Intent(this, HomeActivity.class).putExtras(getIntent()));
			finish();
			return;
		}
		app = this;
		// ANDROID_ID serves as the device id.
		deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

		db = new DataBaseAdapter(this);
		db.open();
		// A first start writes default settings and passes today's date.
		if (!db.getSettings())
			db.setDefaultSettings(today());
		isLoggedIn = db.getLogin();
		db.loadNormalizedList();
		// This runs after the settings step above, because it reads TuneStarSettings.settings.
		displayRecommendDialog = recommendDue(TuneStarSettings.settings.getRecommend(),
				TuneStarSettings.settings.getOpeningDate(), today());

		albumFilterList = getResources().getStringArray(R.array.array_album);
		genreFilterList = getResources().getStringArray(R.array.array_genre);
		chartsFilterList = getResources().getStringArray(R.array.array_charts);
		downloadsFilterList = getResources().getStringArray(R.array.array_downloads);
		// Each label maps to the code at the same index. A code array shorter than its label array
		// throws ArrayIndexOutOfBoundsException in codes.
		albumCodes = codes(albumFilterList, R.array.array_album_codes);
		genreCodes = codes(genreFilterList, R.array.array_genre_codes);
		chartsCodes = codes(chartsFilterList, R.array.array_charts_codes);
		// The first label of each list is the initial filter.
		albumFilter = albumFilterList[0];
		genreFilter = genreFilterList[0];
		chartsFilter = chartsFilterList[0];

		background = BitmapFactory.decodeResource(getResources(), R.drawable.background);
		backgroundSelected = BitmapFactory.decodeResource(getResources(), R.drawable.background_color);
		separator = BitmapFactory.decodeResource(getResources(), R.drawable.separator);
		mic = BitmapFactory.decodeResource(getResources(), R.drawable.micro);

		// The files of downloads deleted on the server go now.
		ArrayList<String> deleted = new ArrayList<String>();
		// getDeleted fills the list, then each file is deleted and its record removed.
		db.getDeleted(deleted);
		for (String file : deleted) {
			new File(file).delete();
			db.removeDeleted(file);
		}

		// listFiles returns null when the directory is missing or not a directory, and that counts
		// as no downloads.
		File[] files = new File(Environment.getExternalStorageDirectory() + TuneStarSettings.settings.getDownloadsDir()).listFiles();
		downloadedFiles = files != null && files.length > 0;

		// The update check starts before binding, so the splash wait can begin polling straight
		// away.
		updateController = new UpdateController();
		updateController.start();
		bindService(new Intent(this, TuneStarService.class), connection, Context.BIND_AUTO_CREATE);

		if (TuneStarSettings.settings.getSplashScreen().equals("yes")) {
			setContentView(R.layout.main);
			handler.post(waitForUpdate);
		} else {
			startHome();
		}
	}

	private void startHome() {
		isVisible = true;
		// The launch extras are forwarded to home, and the result request lets home's end finish
		// this activity.
		startActivityForResult(new Intent(this, HomeActivity.class).putExtras(getIntent()), 0);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Home ends the app: with ACTION_CLOSE, or by the back key.
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Only the instance that did the setup unbinds and closes; a forwarding second instance
		// returned early and opened no database.
		if (app == this) {
			unbindService(connection);
			db.close();
		}
	}

	private Map<String, String> codes(String[] labels, int codesId) {
		String[] codes = getResources().getStringArray(codesId);
		Map<String, String> map = new HashMap<String, String>();
		// For example, labels {"A","B"} and codes {"x","y"} give A→x and B→y.
		for (int i = 0; i < labels.length; i++)
			map.put(labels[i], codes[i]);
		return map;
	}

	/** Today as yyyyMMdd, the form the settings keep dates in. */
	static int today() {
		// The digits run in year-month-day order, so a later day gives a larger int.
		return Integer.parseInt(new SimpleDateFormat("yyyyMMdd").format(new Date()));
	}

	/**
	 * The dialog asks again RECOMMEND_DAYS days after the first start or after "remind"; once
	 * closed it never asks again.
	 */
	static boolean recommendDue(String recommend, int openingDate, int today) {
		if (recommend.equals("closed"))
			return false;
		try {
			SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd");
			// 86400000 is the milliseconds in a day, and the division truncates. An opening date 7
			// days before today gives 7 and the dialog is due; 6 days gives false.
			long days = (f.parse("" + today).getTime() - f.parse("" + openingDate).getTime()) / 86400000L;
			return days >= RECOMMEND_DAYS;
		} catch (Exception e) {
			return false;
		}
	}

	/************************** 
	 *  shared helpers        *
	 **************************/

	public static void log(String msg) {
		Log.d(TAG, msg);
	}

	public static void logError(String msg) {
		Log.e(TAG, msg);
	}

	public static TuneStar getApp() {
		return app;
	}

	public static String getStr(int resId) {
		return app.getString(resId);
	}

	/** Replies of a transceiver without a listener end on the main thread, unhandled. */
	public static Handler getHandler(int action) {
		return new Handler(Looper.getMainLooper());
	}

	public static void toast(String text) {
		// Uses app, so it needs the launcher to have been created.
		Toast.makeText(app, text, Toast.LENGTH_SHORT).show();
	}

	public static void releasePreview() {
		// The flag is set even without a preview. preview is nulled after release, so a second
		// call does nothing.
		ChartsActivity.interruptPrelisten = true;
		if (preview != null) {
			preview.release();
			preview = null;
		}
	}

	/************************** 
	 *  database and service  *
	 **************************/

	public Messenger getService() {
		return service;
	}

	public void setHeadsetListener(boolean on) {
		try {
			// MSG_HEADSET carries 1 for on and 0 for off in arg1. A failure, including a null
			// service, is logged instead of thrown.
			service.send(Message.obtain(null, TuneStarService.MSG_HEADSET, on ? 1 : 0, 0));
		} catch (Exception e) {
			logError("send message to service: " + e.toString());
		}
	}

	public void writeDb(boolean update) {
		// The user row is replaced by deleting before writing.
		db.deleteUser();
		db.writeUser();
	}

	public void deleteDb() {
		db.deleteUser();
	}

	public void updateLogin(int date, int time) {
		db.updateLogin(date, time);
	}

	public void updateKey(String key) {
		db.updateKey(key);
	}

	public void updateFacebookToken(String mail, String token, String date) {
		db.updateFacebookToken(mail, token, date);
	}

	public String getFacebookDate(String mail) {
		return db.getFacebookDate(mail);
	}

	public String getFacebookToken(String mail) {
		return db.getFacebookToken(mail);
	}

	public void updateNickName(String nickName) {
		db.updateNickName(nickName);
	}

	public void updateSplash(boolean splash) {
		db.updateSplash(splash);
	}

	public void updateHeadPhone(boolean headPhone) {
		db.updateHeadPhone(headPhone);
	}

	public void updateNotifications(boolean notifications) {
		db.updateNotification(notifications);
	}

	public void updatePopup(boolean popup) {
		db.updatePopup(popup);
	}

	public void updateCredit(int credit) {
		db.updateCredit(credit);
	}

	public void addDeleted(String file) {
		db.addDeleted(file);
	}

	public void updateFingerprint() {
		db.updateFingerprint();
	}

	public void updateNormalized(ArrayList<String> files, boolean undo) {
		db.updateNormalized(files, undo);
	}

	public void setRecommend(boolean remind) {
		// Passes today() in the yyyyMMdd form that recommendDue parses.
		db.setRecommend(remind, today());
	}
}
