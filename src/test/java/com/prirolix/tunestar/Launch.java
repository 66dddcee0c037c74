package com.prirolix.tunestar;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.prirolix.tunestar.gui.ButtonView;
import com.prirolix.tunestar.gui.MenuView;
import com.prirolix.tunestar.player.PlayerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start: mvn -q test -Dtest=Launch [-Dclick=Musik,Charts,...] [-Dshot=screen.png]
 * Starts the stub server and TuneStar as the system would, follows the screens it opens, taps
 * the given views (an id name, a menu label, or "player" for the mini player), then prints the
 * screen as text and, with -Dshot, draws it into a PNG. Surefire's default includes skip it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

	@Test
	public void start() throws Exception {
		Activity screen = App.start();
		print(screen);
		for (String click : System.getProperty("click", "").split(",")) {
			if (click.isEmpty())
				continue;
			tap(screen, click);
			App.settle(() -> true);
			Intent next = shadowOf(screen).peekNextStartedActivity();
			if (next != null) {
				Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
				screen = App.next(screen, cls);
				App.settle(() -> true);
				Thread.sleep(300);
				App.settle(() -> true);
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

	private static void tap(Activity screen, String name) throws Exception {
		int id = screen.getResources().getIdentifier(name, "id", screen.getPackageName());
		View v = id == 0 ? null : screen.findViewById(id);
		if (v != null)
			v.performClick();
		else if (name.equals("player"))
			App.tapPlayer(screen);
		else
			App.tapMenu(screen, name);
	}

	private static void print(Activity screen) throws Exception {
		System.out.println("== " + screen.getClass().getSimpleName());
		dump(screen.findViewById(android.R.id.content), "");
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
