/*
 * Robolectric tests that drive the login, registration, membership and help screens through App
 * against the StoreServer stub, checking the static login state in TuneStar, the stored
 * TuneStarUser, toasts and the stored Facebook token and key. Facebook sign-in follows the system
 * properties facebook.id and facebook.email, which the @After method clears. Each test starts the
 * app itself, and App.start resets the static state first.
 */
package com.prirolix.tunestar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.ListView;

import com.prirolix.tunestar.util.Util;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stub.StoreServer;

/** Logging in by mail or Facebook, registering, the membership table and the help page. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	/**
	 * cancelledFacebookSignInLogsNobodyIn needs these properties unset, and a property left behind
	 * would sign in instead of cancelling.
	 */
	@After
	public void noFacebookAccount() {
		System.clearProperty("facebook.id");
		System.clearProperty("facebook.email");
	}

	private static LoginActivity openLogin(HomeActivity home) {
		// A member still logged in from an earlier step is logged out first, so Login is chosen
		// from a logged-out state.
		if (TuneStar.isLoggedIn)
			App.menu(home, "Logout");
		App.menu(home, "Login");
		return App.next(home, LoginActivity.class);
	}

	private static void logIn(LoginActivity login, String email, String password) {
		App.type(login, R.id.editLogin, email);
		App.type(login, R.id.editPassword, password);
		App.click(login, R.id.btnLogin);
	}

	@Test
	public void loginStoresTheMemberWithItsCreditsForTheNextStart() throws Exception {
		StoreServer server = App.server();
		server.register("login@tunestar.example", "geheim1");
		server.setCredits("login@tunestar.example", 7);
		HomeActivity home = App.start();
		LoginActivity login = openLogin(home);
		logIn(login, "login@tunestar.example", "geheim1");
		// The login request runs off the main thread; settle runs the looper until the screen
		// finishes.
		App.settle(() -> login.isFinishing());
		assertEquals(R.id.ACTION_LOGIN, shadowOf(login).getResultCode());
		assertTrue(TuneStar.isLoggedIn);
		// App.start resets TuneStar.isLoggedIn and TuneStarUser.user, so these checks show the
		// login was stored and read back on the new start.
		App.start();
		assertTrue(TuneStar.isLoggedIn);
		assertEquals(7, TuneStarUser.user.getCredit());
		// No tier was set on the stub, and the stored member is expected as bronze.
		assertEquals("bronze", TuneStarUser.user.getAboType());
		assertEquals("geheim1", TuneStarUser.user.getPassword());
	}

	@Test
	public void wrongPasswordShowsTheServersErrorAndEmptyFieldsAreRefused() throws Exception {
		App.server().register("wrong@tunestar.example", "geheim1");
		LoginActivity login = openLogin(App.start());
		// The empty-field toasts are checked without settle, so both refusals come before any
		// request to the server.
		logIn(login, "", "x");
		assertEquals("Bitte Handynummer oder E-Mail Adresse eingeben", ShadowToast.getTextOfLatestToast());
		logIn(login, "wrong@tunestar.example", "");
		assertEquals("Passwort bitte eingeben", ShadowToast.getTextOfLatestToast());
		logIn(login, "wrong@tunestar.example", "falsch");
		// This attempt reaches the server, and its error text arrives as a toast, so settle waits
		// for it.
		App.settle(() -> "Falsches Passwort".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(login.isFinishing());
		assertFalse(TuneStar.isLoggedIn);
	}

	@Test
	public void expiredMembershipLeadsToTheMembershipScreen() throws Exception {
		StoreServer server = App.server();
		server.register("expired@tunestar.example", "geheim1");
		server.setTier("expired@tunestar.example", "no abo");
		LoginActivity login = openLogin(App.start());
		logIn(login, "expired@tunestar.example", "geheim1");
		// The login ends by starting another screen; settle waits until one is queued.
		App.settle(() -> shadowOf(login).peekNextStartedActivity() != null);
		Intent membership = shadowOf(login).getNextStartedActivity();
		assertEquals(".MembershipActivity", membership.getComponent().getShortClassName());
		// The entered password goes on to the membership screen as an extra.
		assertEquals("geheim1", membership.getStringExtra("password"));
		// A member without a membership is not logged in.
		assertFalse(TuneStar.isLoggedIn);
	}

	private static LoginActivity facebookLogin(String id, String email) {
		System.setProperty("facebook.id", id);
		System.setProperty("facebook.email", email);
		LoginActivity login = openLogin(App.start());
		App.click(login, R.id.btnFacebook);
		App.settle(() -> login.isFinishing());
		return login;
	}

	@Test
	public void facebookLoginRegistersGetsATokenAndReusesIt() throws Exception {
		facebookLogin("fb1001", "fb@tunestar.example");
		assertTrue(TuneStar.isLoggedIn);
		// The first Facebook login registers the account on the stub under the given email with
		// the Facebook id.
		assertEquals("fb1001", App.server().account("fb@tunestar.example").facebookId);
		String token = TuneStar.getApp().getFacebookToken("fb@tunestar.example");
		// The stored token carries today's date as Util formats it.
		assertEquals(Util.getCurrentFacebookDate(), TuneStar.getApp().getFacebookDate("fb@tunestar.example"));
		assertNotEquals("", token);
		// Remembered to show that the second login keeps the same key.
		String key = TuneStarSettings.settings.getKey();
		facebookLogin("fb1001", "fb@tunestar.example");
		assertTrue(TuneStar.isLoggedIn);
		// The second login reuses the stored token instead of fetching a new one.
		assertEquals(token, TuneStar.getApp().getFacebookToken("fb@tunestar.example"));
		assertEquals(key, TuneStarSettings.settings.getKey());
	}

	@Test
	public void aStaleSecretIsReplacedOnceAndTheLoginGoesOn() throws Exception {
		facebookLogin("fb1002", "stale@tunestar.example");
		// An old token date and a stale key are stored; the next login has to replace both and
		// still end with ACTION_LOGIN.
		TuneStar.getApp().updateFacebookToken("stale@tunestar.example", "old", "2010-01-01");
		TuneStar.getApp().updateKey("stale");
		LoginActivity login = facebookLogin("fb1002", "stale@tunestar.example");
		assertEquals(R.id.ACTION_LOGIN, shadowOf(login).getResultCode());
		assertNotEquals("stale", TuneStarSettings.settings.getKey());
		assertNotEquals("old", TuneStar.getApp().getFacebookToken("stale@tunestar.example"));
	}

	@Test
	public void cancelledFacebookSignInLogsNobodyIn() {
		LoginActivity login = openLogin(App.start());
		App.click(login, R.id.btnFacebook);
		// With no Facebook properties set, the sign-in reports a cancel at once.
		assertEquals("Request canceled", ShadowToast.getTextOfLatestToast());
		assertFalse(TuneStar.isLoggedIn);
	}

	@Test
	public void freeRegistrationCreatesABronzeAccountAndLogsIn() throws Exception {
		LoginActivity login = openLogin(App.start());
		App.click(login, R.id.btnRegister);
		MembershipActivity membership = App.next(login, MembershipActivity.class);
		App.click(membership, R.id.btnFree);
		RegisterActivity register = App.next(membership, RegisterActivity.class);
		App.type(register, R.id.editMail, "neu@tunestar.example");
		App.type(register, R.id.editPassword, "neu123");
		// The repeated password differs by one character, so the first try must be refused with a
		// toast while the register screen stays open.
		App.type(register, R.id.editRepeatPassword, "neu124");
		App.click(register, R.id.btnRegister);
		assertEquals("Password und Password Bestätigung stimmen nicht", ShadowToast.getTextOfLatestToast());
		App.type(register, R.id.editRepeatPassword, "neu123");
		// Both check boxes are ticked before the second try.
		App.click(register, R.id.checkConditions);
		App.click(register, R.id.checkPermission);
		App.click(register, R.id.btnRegister);
		App.settle(() -> register.isFinishing());
		assertEquals("bronze", App.server().account("neu@tunestar.example").abotype);
		// Each finished screen hands its result to the one that started it, register to membership
		// to login, as the system would; the login then finishes.
		App.result(register, membership);
		App.result(membership, login);
		App.settle(() -> login.isFinishing());
		assertTrue(TuneStar.isLoggedIn);
		assertEquals("neu@tunestar.example", TuneStarUser.user.getUserName());
		// A new free account starts with no credits.
		assertEquals(0, TuneStarUser.user.getCredit());
	}

	@Test
	public void membershipTableExplainsEachRowAndTheHelpPageLeadsThere() {
		LoginActivity login = openLogin(App.start());
		App.click(login, R.id.btnFunction);
		FunctionActivity function = App.next(login, FunctionActivity.class);
		// The help page is loaded from the app's assets.
		assertEquals("file:///android_asset/function.html",
				shadowOf((android.webkit.WebView) function.findViewById(R.id.functionWebView)).getLastLoadedUrl());
		App.click(function, R.id.btnRegister);
		// Register on the help page closes it and opens the membership screen.
		assertTrue(function.isFinishing());
		MembershipActivity membership = App.next(function, MembershipActivity.class);
		ListView rows = membership.getListView();
		// populateItems creates the list's child views, so getChildAt can reach them; the table
		// has 9 rows.
		shadowOf(rows).populateItems();
		assertEquals(9, rows.getAdapter().getCount());
		// Clicking the third row opens its dialog and leaves the row selected.
		rows.getChildAt(2).findViewById(R.id.memberRow).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("MP3 Speichern", ((android.widget.TextView) dialog.findViewById(R.id.dialogTitle)).getText().toString());
		assertTrue(rows.getChildAt(2).findViewById(R.id.memberRow).isSelected());
		dialog.findViewById(R.id.btnDialog).performClick();
		// Closing the dialog clears the row's selection.
		assertFalse(rows.getChildAt(2).findViewById(R.id.memberRow).isSelected());
	}

	@Test
	public void aRowsDialogRestoredAfterARotationIsThatRows() {
		App.start();
		// after a rotation the system shows the open dialog again in a new screen, knowing only its
		// id (Robolectric's activity does not restore managed dialogs itself)
		MembershipActivity turned = org.robolectric.Robolectric.buildActivity(MembershipActivity.class).setup().get();
		// Only the dialog id is given, as after a rotation; the dialog built from it must still
		// carry the Downloads title and close from its button.
		turned.showDialog(MembershipActivity.DIALOG_DOWNLOADS);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("Downloads", ((android.widget.TextView) dialog.findViewById(R.id.dialogTitle)).getText().toString());
		dialog.findViewById(R.id.btnDialog).performClick();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void mobileNumbersAreNormalisedToGermanMobiles() {
		// National 0, 0049 and +49 prefixes, with spaces and brackets, all become the same +49
		// number.
		assertEquals("+491711234567", Util.fixMsisdn("0171 123 45 67"));
		assertEquals("+491711234567", Util.fixMsisdn("0049 171 1234567"));
		assertEquals("+491711234567", Util.fixMsisdn("+49 (171) 1234567"));
		assertTrue(Util.isValidMsisdn(Util.fixMsisdn("01711234567")));
		// A landline number and a too-short mobile number are not valid.
		assertFalse(Util.isValidMsisdn(Util.fixMsisdn("030 1234567")));
		assertFalse(Util.isValidMsisdn(Util.fixMsisdn("0171 12")));
		// Null input gives null.
		assertNull(Util.fixMsisdn(null));
	}
}
