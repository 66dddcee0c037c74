/*
 * Checks the home screen mostly by what it starts: started() reads the next intent Robolectric
 * recorded and returns its short class name. Menu taps, the options menu, the search bar and the
 * feedback dialog each lead to a screen or a toast, and being logged in or out changes the items
 * shown. The recommend dialog is checked through TuneStar.recommendDue with fixed dates and by
 * tapping its buttons after an old opening date has been stored.
 */
package com.prirolix.tunestar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import com.prirolix.tunestar.adapter.DataBaseAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.List;

/** The home screen: its menu, the search bar, the options menu and the recommend dialog. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

	private static String started(HomeActivity home) {
		// Each call takes the intent off Robolectric's queue, so two calls in a row see two
		// different starts; null when nothing was started.
		Intent i = shadowOf(home).getNextStartedActivity();
		return i == null ? null : i.getComponent().getShortClassName();
	}

	@Test
	public void menuOpensItsScreensAndAsksLoggedOutUsersToLogIn() throws Exception {
		HomeActivity home = App.start();
		App.tapMenu(home, "Musik");
		assertEquals(".MusicActivity", started(home));
		App.tapMenu(home, "Einstellungen");
		assertEquals(".SettingsActivity", started(home));
		// Wish list and Downloads need a member, so a logged-out user is sent to LoginActivity
		// instead.
		App.tapMenu(home, "Wunschliste");
		assertEquals(".LoginActivity", started(home));
		App.tapMenu(home, "Downloads");
		assertEquals(".LoginActivity", started(home));
	}

	@Test
	public void downloadsLoggedOutShowTheFilesOnThePhone() throws Exception {
		App.start();
		File dir = new File(Environment.getExternalStorageDirectory(), "TuneStar");
		dir.mkdirs();
		// The file is made between two starts, so the second start finds it on the phone.
		new File(dir, "Nordlicht - Eisblau.mp3").createNewFile();
		HomeActivity home = App.start();
		App.tapMenu(home, "Downloads");
		Intent i = shadowOf(home).getNextStartedActivity();
		assertEquals(".DownloadsDetailActivity", i.getComponent().getShortClassName());
		// Logged out with a file on the phone, Downloads opens the detail screen for the phone's
		// files.
		assertEquals("Auf dem Handy", i.getStringExtra("detail"));
	}

	@Test
	public void searchBarSlidesInAndSearchesItsText() throws Exception {
		HomeActivity home = App.start();
		View text = (View) App.field(home, "textSearch");
		App.tapMenu(home, "Suche");
		// Two seconds let the bar slide in before its visibility is checked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(View.VISIBLE, text.getVisibility());
		View go = (View) App.field(home, "btnSearch");
		go.performClick();
		assertEquals("Das Suchefeld ist leer", ShadowToast.getTextOfLatestToast());
		// An empty field shows only the toast and starts nothing.
		assertNull(started(home));
		((android.widget.EditText) text).setText("Nord");
		go.performClick();
		Intent search = shadowOf(home).getNextStartedActivity();
		assertEquals("Nord", search.getStringExtra("search"));
	}

	@Test
	public void songRecognitionFromMenuOrMicAndQuit() {
		HomeActivity home = App.start();
		TuneStar launcher = TuneStar.getApp();
		// Logged out, the options menu has Login in fourth place, where a member sees Logout.
		assertEquals(List.of("Musikerkennung beta", "Beenden", "Feedback", "Login"), App.menuTitles(home));
		App.menu(home, "Musikerkennung beta");
		assertEquals(".FingerprintActivity", started(home));
		((View) App.field(home, "mic")).performClick();
		assertEquals(".FingerprintActivity", started(home));
		App.menu(home, "Beenden");
		assertTrue(home.isFinishing());
		// Quitting finishes home and, by passing its result on, the launcher as well.
		App.result(home, launcher);
		assertTrue(launcher.isFinishing());
	}

	@Test
	public void feedbackDialogLeadsToAnswersWritingAndSupport() {
		HomeActivity home = App.start();
		App.menu(home, "Feedback");
		Dialog dialog = ShadowDialog.getLatestDialog();
		int[] buttons = { R.id.btnLeft, R.id.btnRight, R.id.btnCenter };
		String[] screens = { ".AnswerActivity", ".FeedbackActivity", ".SupportActivity" };
		for (int i = 0; i < buttons.length; i++) {
			// Shows the dialog again each round, since the Dialog captured after the first tap is
			// reused for every button.
			home.showDialog(0);
			dialog.findViewById(buttons[i]).performClick();
			assertEquals(screens[i], started(home));
		}
	}

	@Test
	public void logoutForgetsTheMemberAndFreeMembersMayUpgrade() throws Exception {
		HomeActivity home = App.startLoggedIn("home@tunestar.example", "bronze");
		// A bronze member sees Logout in place of Login, plus Upgraden.
		assertEquals(List.of("Musikerkennung beta", "Beenden", "Feedback", "Logout", "Upgraden"), App.menuTitles(home));
		App.menu(home, "Upgraden");
		assertEquals(".MembershipActivity", started(home));
		App.menu(home, "Logout");
		assertFalse(TuneStar.isLoggedIn);
		assertEquals("Du wurdest erfolgreich ausgeloggt", ShadowToast.getTextOfLatestToast());
		// The logout is stored, so the next start is still logged out.
		App.start();
		assertFalse(TuneStar.isLoggedIn);
	}

	@Test
	public void recommendDialogComesAWeekAfterTheFirstStartOrARemind() {
		// Dates are written as yyyymmdd: six days after the first start it is not due, seven days
		// after it is.
		assertFalse(TuneStar.recommendDue("pending", 20111224, 20111230));
		assertTrue(TuneStar.recommendDue("pending", 20111224, 20111231));
		// A remind counts its week from its own date, here across the turn of the year.
		assertTrue(TuneStar.recommendDue("remind", 20111229, 20120105));
		// Once closed it is not due, however old the date.
		assertFalse(TuneStar.recommendDue("closed", 20100101, 20120105));
	}

	private static void storeOpeningDate(int date) {
		DataBaseAdapter db = new DataBaseAdapter(TuneStar.getApp());
		db.open();
		// Stores the recommend flag with an opening date, from which the next start decides
		// whether the dialog is due.
		db.setRecommend(true, date);
		db.close();
	}

	@Test
	public void recommendDialogButtonsRemindOrEndIt() {
		App.start();
		int[] buttons = { R.id.btnRemind, R.id.btnRemove, R.id.goToMarketBtn, R.id.btnDialog };
		boolean[] again = { false, false, false, false };
		boolean[] later = { true, false, false, true };
		for (int i = 0; i < buttons.length; i++) {
			// 20100101 is long past, so every round starts with the dialog showing.
			storeOpeningDate(20100101);
			HomeActivity home = App.start();
			Dialog dialog = ShadowDialog.getLatestDialog();
			assertTrue(dialog.isShowing());
			dialog.findViewById(buttons[i]).performClick();
			assertFalse(dialog.isShowing());
			App.start();
			// After any button, the next start does not show the dialog.
			assertEquals(again[i], TuneStar.displayRecommendDialog);
			// a remind starts the week again, the other buttons end the dialog for good
			assertEquals(later[i], TuneStar.recommendDue(TuneStarSettings.settings.getRecommend(), 20100101, TuneStar.today()));
			// The market button opens a market search for the app's package.
			if (buttons[i] == R.id.goToMarketBtn)
				assertEquals("market://search?q=pname:com.prirolix.tunestar", shadowOf(home).getNextStartedActivity().getDataString());
		}
	}
}
