/*
 * Controls the version the stub server reports and checks the start-up update check: the status it
 * reaches and the home screen's banner for each of LAST, UPDATE and ERROR. banner reads the banner
 * as the seventh child of the PlayerView. restoreServer sets the reported version back to 2.3.1
 * after each test so the next start sees the app's own version.
 */
package com.prirolix.tunestar;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The update check at the start and the home screen's banner for its three outcomes. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

	@After
	public void restoreServer() throws Exception {
		App.server().setLatestVersion("2.3.1");
	}

	private static TextView banner(HomeActivity home) {
		ViewGroup player = (ViewGroup) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
		// The banner is found by position, index 6 in the player's children, so a layout change
		// that moves it breaks these tests.
		return (TextView) player.getChildAt(6);
	}

	@Test
	public void sameVersionIsUpToDate() {
		HomeActivity home = App.start();
		assertEquals(UpdateStatus.LAST, TuneStar.updateController.getAppStatus());
		assertEquals("Die App ist auf dem neuesten Stand", banner(home).getText().toString());
	}

	@Test
	public void newerVersionOffersTheMarket() throws Exception {
		App.server().setLatestVersion("2.4.0");
		HomeActivity home = App.start();
		assertEquals(UpdateStatus.UPDATE, TuneStar.updateController.getAppStatus());
		// A newer server version makes the banner offer the update; a click opens the market page
		// for the package.
		assertEquals("Jetzt aktualisieren", banner(home).getText().toString());
		banner(home).performClick();
		Intent market = shadowOf(home).getNextStartedActivity();
		assertEquals("market://details?id=com.prirolix.tunestar", market.getDataString());
	}

	@Test
	public void unreachableServerHidesTheBanner() throws Exception {
		App.server().stop();
		try {
			HomeActivity home = App.start();
			assertEquals(UpdateStatus.ERROR, TuneStar.updateController.getAppStatus());
			assertEquals(View.INVISIBLE, banner(home).getVisibility());
		} finally {
			// Restarting in finally keeps the server up for later tests even when an assertion
			// fails.
			App.server().restart();
		}
	}
}
