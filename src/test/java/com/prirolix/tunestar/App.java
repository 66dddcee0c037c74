package com.prirolix.tunestar;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.prirolix.tunestar.gui.MenuView;
import com.prirolix.tunestar.player.PlayerView;
import com.prirolix.tunestar.service.TuneStarService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import stub.StoreServer;

/**
 * Runs the app as the system would: the stub server up, the playback service bound, TuneStar
 * started, and the activities it starts followed. Used by the tests and by the start (Launch).
 */
public class App {

	public static ServiceController<TuneStarService> service;
	private static org.robolectric.android.controller.ActivityController<TuneStar> launcher;
	private static final java.util.Map<Activity, org.robolectric.android.controller.ActivityController<?>> controllers =
			new java.util.HashMap<Activity, org.robolectric.android.controller.ActivityController<?>>();
	/** The activities a child covers, stopped as the system does. */
	private static final java.util.Set<Activity> stopped = new java.util.HashSet<Activity>();

	/**
	 * The host's MediaPlayer as a device has it (robolectric.properties names it): every file and
	 * stream has a length, 3 s, and a player with no source yet answers 0 instead of throwing.
	 */
	@Implements(MediaPlayer.class)
	public static class DeviceMediaPlayer extends ShadowMediaPlayer {
		@Override
		public void doSetDataSource(DataSource source) {
			if (getMediaInfo(source) == null)
				addMediaInfo(source, new MediaInfo(3000, 0));
			super.doSetDataSource(source);
		}

		@Implementation
		protected int getDuration() {
			return getMediaInfo() == null ? 0 : super.getDuration();
		}
	}

	public static StoreServer server() {
		try {
			return StoreServer.start();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Starts TuneStar from the launcher and returns the home screen it opens. */
	public static HomeActivity start() {
		return start(new Intent());
	}

	public static HomeActivity start(Intent extras) {
		server();
		if (launcher != null && RuntimeEnvironment.getApplication() == launcher.get().getApplication())
			launcher.pause().stop().destroy();
		reset();
		Application app = RuntimeEnvironment.getApplication();
		service = Robolectric.buildService(TuneStarService.class).create();
		IBinder binder = service.get().onBind(new Intent());
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, TuneStarService.class), binder);
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).putExtras(extras);
		controllers.clear();
		stopped.clear();
		launcher = Robolectric.buildActivity(TuneStar.class, main).setup();
		controllers.put(launcher.get(), launcher);
		settle(() -> !TuneStar.updateController.isAlive());
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
		return next(launcher.get(), HomeActivity.class);
	}

	/** The state a fresh process would have. */
	static void reset() {
		try {
			set(TuneStar.class, "app", null);
			set(Class.forName("com.prirolix.tunestar.player.Player"), "singleton", null);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		TuneStar.isLoggedIn = TuneStar.homeRequest = TuneStar.loginRequest = false;
		TuneStar.loadWishlist = true;
		TuneStar.filterAlbumData.clear();
		TuneStar.filterGenreData.clear();
		TuneStar.filterChartsData.clear();
		TuneStar.albumSearchData.clear();
		TuneStar.answerData.clear();
		TuneStar.downloadsData.clear();
		TuneStar.wishlistData.clear();
		TuneStar.searchData.clear();
		TuneStar.normalizedList = new com.prirolix.tunestar.player.NormalizedList();
		TuneStarUser.user = null;
		TuneStar.actualAlbumOrder = AlbumOrder.ABC;
		TuneStar.actualChartsOrder = ChartsOrder.TOP_CHART;
		TuneStar.actualDownloadsOrder = DownloadsOrder.DATUM;
		TuneStar.actualSearchOrder = SearchOrder.SONG;
		TuneStar.actualWishlistOrder = WishlistOrder.DATUM;
	}

	static void set(Class<?> cls, String name, Object value) throws Exception {
		Field f = cls.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	/** The activity that from has started, created and resumed. */
	public static <T extends Activity> T next(Activity from, Class<T> cls) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null || !intent.getComponent().getClassName().equals(cls.getName()))
			throw new AssertionError("expected " + cls.getSimpleName() + " to start, got " + intent);
		org.robolectric.android.controller.ActivityController<T> c = Robolectric.buildActivity(cls, intent).create();
		// an activity that finishes in onCreate goes no further, as on a device
		if (!c.get().isFinishing()) {
			c.start().postCreate(null).resume().visible();
			controllers.put(c.get(), c);
		}
		if (from.isFinishing() && controllers.containsKey(from))
			close(from);
		else if (controllers.containsKey(from) && stopped.add(from))
			controllers.get(from).pause().stop();
		return c.get();
	}

	/** The activity goes away as when the user leaves it for good (one that ended in onCreate is gone). */
	public static void close(Activity a) {
		if (stopped.remove(a))
			controllers.remove(a).destroy();
		else if (controllers.containsKey(a))
			controllers.remove(a).pause().stop().destroy();
	}

	/** Hands the result of a finished child to the activity that started it for a result. */
	public static void result(Activity child, Activity parent) {
		ShadowActivity c = shadowOf(child);
		org.robolectric.android.controller.ActivityController<?> p = controllers.get(parent);
		boolean wasStopped = stopped.remove(parent);
		if (p != null && !wasStopped)
			p.pause();
		try {
			shadowOf(parent).receiveResult(child.getIntent(), c.getResultCode(), c.getResultIntent());
		} catch (NullPointerException startedWithoutResult) {
			// the child only uncovers its parent
		}
		if (p != null && !parent.isFinishing()) {
			if (wasStopped)
				p.restart();
			p.resume();
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds, giving the app's threads real time. */
	public static void settle(BooleanSupplier until) {
		long end = System.currentTimeMillis() + 15000;
		while (!until.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits for the requests of a screen: until its progress bar is hidden again. */
	public static void idle(Activity a) {
		shadowOf(Looper.getMainLooper()).idle();
		View progress = a.findViewById(R.id.progressBar);
		settle(() -> progress.getVisibility() != View.VISIBLE);
	}

	public static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** Chooses the options menu item of this title, as the menu key and a tap would. */
	public static void menu(Activity a, String title) {
		RoboMenu menu = new RoboMenu(a);
		a.onCreateOptionsMenu(menu);
		a.onPrepareOptionsMenu(menu);
		RoboMenuItem item = menu.findMenuItem(title);
		if (item == null)
			throw new AssertionError("no menu item " + title);
		item.click();
		a.onOptionsItemSelected(item);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The titles of the options menu as it would open now. */
	public static java.util.List<String> menuTitles(Activity a) {
		RoboMenu menu = new RoboMenu(a);
		a.onCreateOptionsMenu(menu);
		a.onPrepareOptionsMenu(menu);
		java.util.List<String> titles = new java.util.ArrayList<String>();
		for (int i = 0; i < menu.size(); i++)
			titles.add(menu.getItem(i).getTitle().toString());
		return titles;
	}

	/** Taps a MenuView item by its label, with a finger down and up on it. */
	public static void tapMenu(Activity a, String label) throws Exception {
		MenuView menu = find(a.findViewById(android.R.id.content), MenuView.class);
		int index = StartTest.labels(menu).indexOf(label);
		if (index < 0)
			throw new AssertionError("no menu item " + label);
		touch(menu, 10, (Integer) field(menu, "separatorPos") + menu.getItemHeight() * index + menu.getItemHeight() / 2);
	}

	/** Taps the mini player's button. */
	public static PlayerView tapPlayer(Activity a) {
		PlayerView player = find(a.findViewById(android.R.id.content), PlayerView.class);
		touch((View) field(player, "playerButton"), 1, 1);
		return player;
	}

	public static void touch(View v, float x, float y) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static <T extends View> T find(View v, Class<T> cls) {
		if (cls.isInstance(v))
			return cls.cast(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T found = find(((ViewGroup) v).getChildAt(i), cls);
				if (found != null)
					return found;
			}
		return null;
	}

	/** A private field of the app's, read as the tests need it. */
	public static Object field(Object o, String name) {
		try {
			Class<?> c = o.getClass();
			while (true) {
				try {
					Field f = c.getDeclaredField(name);
					f.setAccessible(true);
					return f.get(o);
				} catch (NoSuchFieldException e) {
					c = c.getSuperclass();
				}
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Starts the app and logs in through the login screen as a member of this tier. */
	public static HomeActivity startLoggedIn(String email, String tier) throws Exception {
		StoreServer server = server();
		if (server.account(email) == null)
			server.register(email, "geheim1");
		server.setTier(email, tier);
		HomeActivity home = start();
		if (TuneStar.isLoggedIn)
			menu(home, "Logout");
		menu(home, "Login");
		LoginActivity login = next(home, LoginActivity.class);
		type(login, R.id.editLogin, email);
		type(login, R.id.editPassword, "geheim1");
		click(login, R.id.btnLogin);
		settle(() -> login.isFinishing());
		result(login, home);
		return home;
	}
}
