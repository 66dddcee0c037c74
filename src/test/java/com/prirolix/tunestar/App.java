package com.prirolix.tunestar;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;

import com.prirolix.tunestar.service.TuneStarService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import stub.StoreServer;

/**
 * Runs the app as the system would: the stub server up, the playback service bound, TuneStar
 * started, and the activities it starts followed. Used by the tests and by the start (Launch).
 */
public class App {

	public static ServiceController<TuneStarService> service;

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
		reset();
		Application app = RuntimeEnvironment.getApplication();
		service = Robolectric.buildService(TuneStarService.class).create();
		IBinder binder = service.get().onBind(new Intent());
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, TuneStarService.class), binder);
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).putExtras(extras);
		TuneStar launcher = Robolectric.buildActivity(TuneStar.class, main).setup().get();
		settle(() -> !TuneStar.updateController.isAlive());
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
		return next(launcher, HomeActivity.class);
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
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** Hands the result of a finished child to the activity that started it for a result. */
	public static void result(Activity child, Activity parent) {
		ShadowActivity c = shadowOf(child);
		Intent started = shadowOf(parent).peekNextStartedActivityForResult() != null
				? shadowOf(parent).getNextStartedActivityForResult().intent : child.getIntent();
		shadowOf(parent).receiveResult(started, c.getResultCode(), c.getResultIntent());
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
		View progress = a.findViewById(R.id.progressBar);
		settle(() -> progress.getVisibility() != View.VISIBLE);
	}

	public static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
