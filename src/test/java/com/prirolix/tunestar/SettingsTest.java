/*
 * Opens the Einstellungen menu from home and works through its screens: the account screen with
 * local settings, nickname, password and cancelling, and the help pages. settings taps the menu
 * entry and returns the SettingsActivity that was started; account logs in a member and goes on to
 * AccountActivity. homeFromASearch checks that Home pressed in a search started from a screen
 * finishes that screen with RESULT_CODE_HOME, which is how these screens lead back home.
 */
package com.prirolix.tunestar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** The Einstellungen menu: the account and settings screen and the help pages. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	private static SettingsActivity settings(HomeActivity home) throws Exception {
		App.tapMenu(home, "Einstellungen");
		return App.next(home, SettingsActivity.class);
	}

	private static AccountActivity account(String email, String tier) throws Exception {
		SettingsActivity settings = settings(App.startLoggedIn(email, tier));
		App.tapMenu(settings, "Dein Account");
		return App.next(settings, AccountActivity.class);
	}

	@Test
	public void loggedOutTheAccountAsksForTheLoginAndHelpShowsTheFaq() throws Exception {
		SettingsActivity settings = settings(App.start());
		// Logged out, the settings screen offers just two entries, read from its MenuView's
		// private items.
		assertEquals(List.of("Dein Account", "Hilfe"), StartTest.labels(App.find(settings.findViewById(android.R.id.content),
				com.prirolix.tunestar.gui.MenuView.class)));
		App.tapMenu(settings, "Dein Account");
		// Without a login, "Dein Account" starts LoginActivity.
		assertEquals(".LoginActivity", shadowOf(settings).getNextStartedActivity().getComponent().getShortClassName());
		App.tapMenu(settings, "Hilfe");
		HelpActivity help = App.next(settings, HelpActivity.class);
		ExpandableListView faq = help.getExpandableListView();
		assertEquals(3, faq.getExpandableListAdapter().getGroupCount());
		// Group 1's first child loads faq2.html, so the FAQ pages are numbered from 1 while groups
		// count from 0.
		View page = faq.getExpandableListAdapter().getChildView(1, 0, true, null, faq);
		assertEquals("file:///android_asset/faq2.html", shadowOf((android.webkit.WebView) page.findViewById(R.id.faqWebView)).getLastLoadedUrl());
		App.click(help, R.id.btnInfo);
		assertEquals("file:///android_asset/settingshelp.html",
				shadowOf((android.webkit.WebView) ShadowDialog.getLatestDialog().findViewById(R.id.infoWebView)).getLastLoadedUrl());
		homeFromASearch(help);
	}

	/** The header's search, and Home pressed there, which leads through this screen back home. */
	static void homeFromASearch(android.app.Activity screen) {
		App.type(screen, R.id.searchText, "Nord");
		App.click(screen, R.id.btnSearch);
		SearchActivity search = App.next(screen, SearchActivity.class);
		App.click(search, R.id.btnHome);
		// Passes the search screen's Home result back to the screen, which must then finish with
		// RESULT_CODE_HOME itself.
		App.result(search, screen);
		assertTrue(screen.isFinishing());
		assertEquals(R.id.RESULT_CODE_HOME, shadowOf(screen).getResultCode());
	}

	@Test
	public void localSettingsAreSavedAndShownAgain() throws Exception {
		AccountActivity account = account("settings@tunestar.example", "bronze");
		App.click(account, R.id.cbSplash);
		App.click(account, R.id.cbHeadPhone);
		// Clicking the message label sets notifications to "yes", as the stored values below show.
		App.click(account, R.id.messageLabel);
		App.click(account, R.id.btnLeft);
		assertEquals("Erfolgreich gespeichert", ShadowToast.getTextOfLatestToast());
		App.start();
		TuneStarSettings s = TuneStarSettings.settings;
		// After a restart the stored values read splash, headphone, notifications and popup as no,
		// no, yes, no.
		assertEquals(List.of("no", "no", "yes", "no"), List.of(s.getSplashScreen(), s.getHeadPhone(), s.getNotifications(), s.getPopup()));
		// shown again as stored, and saved again unchanged
		account = account("settings@tunestar.example", "bronze");
		assertFalse(((CheckBox) account.findViewById(R.id.cbSplash)).isChecked());
		assertTrue(((CheckBox) account.findViewById(R.id.cbNotifications)).isChecked());
		App.click(account, R.id.btnLeft);
		// Saving the screen unchanged keeps the stored popup value.
		assertEquals("no", TuneStarSettings.settings.getPopup());
		homeFromASearch(account);
	}

	@Test
	public void nicknameAndPasswordGoToTheServer() throws Exception {
		AccountActivity account = account("nick@tunestar.example", "gold");
		// For a gold member the upgrade button is hidden and the membership reads "Starter".
		assertEquals(View.INVISIBLE, account.findViewById(R.id.btnUpdate).getVisibility());
		assertEquals("Starter", ((TextView) account.findViewById(R.id.membership)).getText().toString());
		App.type(account, R.id.nickName, "Nicki");
		App.click(account, R.id.btnLeft);
		App.idle(account);
		assertEquals("Nicki", App.server().account("nick@tunestar.example").nickname);
		// The nickname reaches both the server account and the logged-in user.
		assertEquals("Nicki", TuneStarUser.user.getNickName());

		App.click(account, R.id.btnPassword);
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.newPassword)).setText("neues1");
		((EditText) dialog.findViewById(R.id.passwordConfirmation)).setText("neues2");
		dialog.findViewById(R.id.btnPwdLeft).performClick();
		// A mismatched confirmation is refused on the phone; the second try with matching values
		// is sent.
		assertEquals("Die Passwörter stimmen nicht überein", ShadowToast.getTextOfLatestToast());
		((EditText) dialog.findViewById(R.id.passwordConfirmation)).setText("neues1");
		dialog.findViewById(R.id.btnPwdLeft).performClick();
		App.idle(account);
		assertEquals("Neues Passwort erfolgreich gespeichert", ShadowToast.getTextOfLatestToast());
		assertEquals("neues1", App.server().account("nick@tunestar.example").password);
		App.start();
		// After a restart the user holds the new password.
		assertEquals("neues1", TuneStarUser.user.getPassword());
	}

	@Test
	public void cancellingTheSubscriptionLogsOutAndFreeMembersMayUpgrade() throws Exception {
		AccountActivity account = account("cancel@tunestar.example", "bronze");
		// A bronze member is shown "Free" and btnUpdate leads to PremiumActivity.
		assertEquals("Free", ((TextView) account.findViewById(R.id.membership)).getText().toString());
		App.click(account, R.id.btnUpdate);
		assertEquals(".PremiumActivity", shadowOf(account).getNextStartedActivity().getComponent().getShortClassName());
		App.click(account, R.id.btnDelete);
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		App.settle(() -> account.isFinishing());
		// Confirming the cancel finishes the screen with ACTION_LOGOUT, logs the user out and
		// leaves the server account without a subscription.
		assertEquals(R.id.ACTION_LOGOUT, shadowOf(account).getResultCode());
		assertFalse(TuneStar.isLoggedIn);
		assertEquals("no abo", App.server().account("cancel@tunestar.example").abotype);
	}

	@Test
	public void aReplyThatIsNoXmlIsAnUnsavedPassword() {
		// A plain-text reply that is not XML is parsed as an unsaved password.
		assertEquals("Passwort wurde nicht gespeichert",
				com.prirolix.tunestar.util.TuneStarXmlParser.parseXmlFromPassword("Service Unavailable"));
	}
}
