/*
 * Starts the app as from the launcher and checks the home screen's layout: a PlayerView first in
 * the content view, with the MenuView first inside it. labels reads the menu's private items array
 * through reflection.
 */
package com.prirolix.tunestar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import com.prirolix.tunestar.gui.MenuView;
import com.prirolix.tunestar.player.PlayerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The start: TuneStar opens the home screen with its menu. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	/** The labels a MenuView draws. */
	static List<String> labels(MenuView menu) throws Exception {
		java.lang.reflect.Field f = MenuView.class.getDeclaredField("items");
		f.setAccessible(true);
		List<String> labels = new ArrayList<String>();
		// Items are read in array order, the order the menu holds them.
		for (MenuView.MenuItem item : (MenuView.MenuItem[]) f.get(menu))
			labels.add(item.text);
		return labels;
	}

	@Test
	public void launcherOpensTheHomeMenu() throws Exception {
		HomeActivity home = App.start();
		PlayerView player = (PlayerView) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
		MenuView menu = (MenuView) player.getChildAt(0);
		assertEquals(List.of("Musik", "Wunschliste", "Downloads", "Einstellungen", "Suche"), labels(menu));
		// The player starts closed, and the app already holds the service.
		assertTrue(player.isClosed());
		assertTrue(TuneStar.getApp().getService() != null);
	}
}
