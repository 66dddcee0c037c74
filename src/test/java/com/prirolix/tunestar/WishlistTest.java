/*
 * Tests WishlistActivity for a gold member: date, artist and title order, marking, deleting, and
 * behaviour while the server is down. open registers the account and its three wishes on the stub
 * server only when it is missing, logs the member in and opens the screen; reopen opens it again
 * from the same home. Both set the shared account and home fields that the tests read, so open or
 * startLoggedIn must come first.
 */
package com.prirolix.tunestar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import stub.StoreServer;

/** The wishlist: loading, the three orders, marking and deleting. */
@RunWith(RobolectricTestRunner.class)
public class WishlistTest {

	/**
	 * The server's copy of the account, used to check what deletes really removed.
	 */
	private StoreServer.Account account;
	private HomeActivity home;

	/** A member with Eisblau (newest), Welle and Funken (oldest) in the wishlist. */
	private WishlistActivity open(String email) throws Exception {
		StoreServer server = App.server();
		if (server.account(email) == null) {
			server.register(email, "geheim1");
			// Wishes 13, 4 and 1 get rising dates, so 1 (Eisblau) is newest and 13 (Funken)
			// oldest.
			server.wish(email, 13, "2011-01-01 10:00:00", null);
			server.wish(email, 4, "2011-01-02 10:00:00", null);
			server.wish(email, 1, "2011-01-03 10:00:00", null);
		}
		account = server.account(email);
		home = App.startLoggedIn(email, "gold");
		return reopen();
	}

	private WishlistActivity reopen() throws Exception {
		App.tapMenu(home, "Wunschliste");
		WishlistActivity wishlist = App.next(home, WishlistActivity.class);
		App.idle(wishlist);
		return wishlist;
	}

	@Test
	public void listIsSortedByDateArtistOrTitleAndTheOrderIsKept() throws Exception {
		WishlistActivity wishlist = open("wish@tunestar.example");
		// The default order is newest first.
		assertEquals(List.of("Eisblau", "Welle", "Funken"), MusicTest.rows(wishlist));
		App.click(wishlist, R.id.btnInterpret);
		assertEquals(List.of("Welle", "Funken", "Eisblau"), MusicTest.rows(wishlist));
		App.click(wishlist, R.id.btnTitel);
		assertEquals(List.of("Eisblau", "Funken", "Welle"), MusicTest.rows(wishlist));
		App.click(wishlist, R.id.btnInfo);
		assertEquals("file:///android_asset/wishlisthelp.html", org.robolectric.Shadows.shadowOf(
				(android.webkit.WebView) ShadowDialog.getLatestDialog().findViewById(R.id.infoWebView)).getLastLoadedUrl());
		App.close(wishlist);
		App.server().wish("wish@tunestar.example", 10, "2011-01-04 10:00:00", null);
		// Without a reload request, reopening shows the held list in the kept title order, without
		// the song added on the server meanwhile.
		assertEquals(List.of("Eisblau", "Funken", "Welle"), MusicTest.rows(reopen()));
		// a recorded song asks for a reload, which is shown in the kept order
		TuneStar.loadWishlist = true;
		// The reload brings in song 10, Sommerregen, still sorted by title.
		assertEquals(List.of("Eisblau", "Funken", "Sommerregen", "Welle"), MusicTest.rows(reopen()));
	}

	@Test
	public void oneMarkedOrAllSongsAreDeleted() throws Exception {
		WishlistActivity wishlist = open("wishdel@tunestar.example");
		// Deleting row 2 removes Funken, the oldest, on the server too.
		MusicTest.clickRow(wishlist, 2, R.id.btnDelete);
		App.idle(wishlist);
		assertEquals(List.of("Eisblau", "Welle"), MusicTest.rows(wishlist));
		assertEquals(2, account.wishlist.size());
		MusicTest.clickRow(wishlist, 0, R.id.wishlistRow);
		App.menu(wishlist, "Markierte löschen");
		App.idle(wishlist);
		assertEquals(List.of("Welle"), MusicTest.rows(wishlist));
		// Marked delete leaves only Welle, whose track id on the server is 4.
		assertEquals(4, account.wishlist.get(0).trackId);
		App.menu(wishlist, "Alle löschen");
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		App.idle(wishlist);
		assertTrue(account.wishlist.isEmpty());
		assertEquals(wishlist.getString(R.string.empty_list), ((android.widget.TextView) wishlist.findViewById(R.id.emptyMessage)).getText());
	}

	@Test
	public void selectionIsShownAndForgottenWithItsRows() throws Exception {
		WishlistActivity wishlist = open("wishsel@tunestar.example");
		App.menu(wishlist, "Alle auswählen");
		// Select all checks row 2 as well, so it covers every loaded row.
		assertTrue(((com.prirolix.tunestar.gui.AlbumCheckBox) MusicTest.list(wishlist).getChildAt(2).findViewById(R.id.cbWishlist)).isChecked());
		App.menu(wishlist, "Markierung aufheben");
		MusicTest.clickRow(wishlist, 1, R.id.wishlistRow);
		// a search and back: the screen shows its rows unchecked, so nothing may stay marked
		App.type(wishlist, R.id.searchText, "Nord");
		App.click(wishlist, R.id.btnSearch);
		App.result(App.next(wishlist, SearchActivity.class), wishlist);
		App.menu(wishlist, "Markierte löschen");
		App.idle(wishlist);
		// The mark set before the search is dropped, so the marked delete removes nothing and all
		// three stay.
		assertEquals(3, account.wishlist.size());
	}

	@Test
	public void allCanBeMarkedOnlyOnceTheListHasCome() throws Exception {
		home = App.startLoggedIn("wishwait@tunestar.example", "gold");
		// the wishlist cannot be fetched: the screen has no rows yet
		App.server().stop();
		WishlistActivity wishlist;
		try {
			App.tapMenu(home, "Wunschliste");
			wishlist = App.next(home, WishlistActivity.class);
			App.menu(wishlist, "Alle auswählen");
			// String.valueOf turns a missing toast into "null", so the check can run before any
			// toast exists.
			App.settle(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Failed to load the wishlist"));
		} finally {
			App.server().restart();
		}
		assertEquals(List.of(), MusicTest.rows(wishlist));
	}

	@Test
	public void aFailedDeleteIsReportedAndTheScreenGoesOn() throws Exception {
		WishlistActivity wishlist = open("wishfail@tunestar.example");
		App.server().stop();
		try {
			MusicTest.clickRow(wishlist, 0, R.id.btnDelete);
			App.idle(wishlist);
		} finally {
			App.server().restart();
		}
		// The failure toast starts with the song's title, and the row is kept.
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("\"Eisblau\" : "));
		MusicTest.clickRow(wishlist, 0, R.id.btnDelete);
		App.idle(wishlist);
		// Once the server is back the same delete succeeds, and the progress bar is hidden again.
		assertEquals(List.of("Welle", "Funken"), MusicTest.rows(wishlist));
		assertEquals(View.INVISIBLE, wishlist.findViewById(R.id.progressBar).getVisibility());
	}
}
