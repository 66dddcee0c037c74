package com.prirolix.tunestar;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.prirolix.tunestar.gui.ButtonView;
import com.prirolix.tunestar.gui.MenuView;
import com.prirolix.tunestar.player.PlayerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * The start: mvn -q test -Dtest=Launch [-Dclick=Musik,Charts,...] [-Dshot=screen.png]
 * Starts the stub server and TuneStar as the system would, follows the screens it opens and
 * the ones a finished screen returns to, taps the given views (see tap), then prints the screen
 * as text and, with -Dshot, draws it into a PNG. Surefire's default includes skip it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

	@Test
	public void start() throws Exception {
		Activity screen = App.start();
		Deque<Activity> back = new ArrayDeque<Activity>();
		print(screen);
		for (String click : System.getProperty("click", "").split(",")) {
			if (click.isEmpty())
				continue;
			tap(screen, click);
			settle();
			Intent next;
			while ((next = shadowOf(screen).peekNextStartedActivity()) != null) {
				Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
				if (!screen.isFinishing())
					back.push(screen);
				screen = App.next(screen, cls);
				settle();
			}
			while (screen.isFinishing() && !back.isEmpty()) {
				Activity parent = back.pop();
				App.result(screen, parent);
				App.close(screen);
				screen = parent;
				settle();
			}
			System.out.println("== tapped " + click);
			print(screen);
		}
		String shot = System.getProperty("shot");
		if (shot != null) {
			View root = screen.getWindow().getDecorView();
			root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
			root.layout(0, 0, root.getWidth(), root.getHeight());
			Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bmp));
			try (FileOutputStream out = new FileOutputStream(shot)) {
				bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("== wrote " + shot);
		}
	}

	/** Gives the app's threads and the stub server time to answer. */
	private static void settle() throws InterruptedException {
		for (int i = 0; i < 5; i++) {
			App.settle(() -> true);
			Thread.sleep(200);
		}
		App.settle(() -> true);
	}

	/**
	 * One tap: "editLogin=text" types into the field with that id; "btnAdd:3" taps the third view
	 * with that id (the first without ":n"); a label taps that button of the open dialog, else
	 * that options-menu item, else that MenuView item; "player" taps the mini player.
	 */
	private static void tap(Activity screen, String click) throws Exception {
		String[] typed = click.split("=", 2);
		String[] nth = typed[0].split(":", 2);
		String name = nth[0];
		int id = screen.getResources().getIdentifier(name, "id", screen.getPackageName());
		int[] count = { nth.length > 1 ? Integer.parseInt(nth[1]) : 1 };
		Dialog dialog = ShadowDialog.getLatestDialog();
		View v = dialog != null && dialog.isShowing() && dialog.getOwnerActivity() == screen
				? find(dialog.getWindow().getDecorView(), id, name, count) : null;
		if (v == null)
			v = find(screen.getWindow().getDecorView(), id, null, count);
		if (typed.length > 1)
			((EditText) v).setText(typed[1]);
		else if (name.equals("player"))
			App.tapPlayer(screen);
		else if (v != null)
			v.performClick();
		else if (App.menuTitles(screen).contains(name))
			App.menu(screen, name);
		else
			App.tapMenu(screen, name);
	}

	/** The count-th shown view with this id or, where label is given, this text. */
	private static View find(View v, int id, String label, int[] count) {
		if (v.getVisibility() != View.VISIBLE)
			return null;
		if ((id != 0 && v.getId() == id || label != null && v instanceof TextView && ((TextView) v).getText().toString().equals(label))
				&& --count[0] == 0)
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = find(((ViewGroup) v).getChildAt(i), id, label, count);
				if (found != null)
					return found;
			}
		return null;
	}

	private static void print(Activity screen) throws Exception {
		System.out.println("== " + screen.getClass().getSimpleName());
		dump(screen.findViewById(android.R.id.content), "");
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("== dialog");
			dump(dialog.getWindow().getDecorView(), "");
		}
		if (ShadowToast.shownToastCount() > 0)
			System.out.println("== toast \"" + ShadowToast.getTextOfLatestToast() + "\"");
		ShadowToast.reset();
	}

	private static void dump(View v, String indent) throws Exception {
		if (v.getVisibility() != View.VISIBLE)
			return;
		String id = v.getId() > 0 && (v.getId() >>> 24) == 0x7f ? " #" + v.getResources().getResourceEntryName(v.getId()) : "";
		String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\""
				: v instanceof ButtonView ? " \"" + ((ButtonView) v).getText() + "\""
				: v instanceof MenuView ? " " + StartTest.labels((MenuView) v)
				: v instanceof PlayerView ? (((PlayerView) v).isClosed() ? " (player closed)" : " (player open)") : "";
		System.out.println(indent + v.getClass().getSimpleName() + id + text);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				dump(((ViewGroup) v).getChildAt(i), indent + "  ");
	}
}
