/*
 * Searches from the home screen's bar and checks what SearchActivity shows: tab totals, rows per
 * tab, paging, the artist filter, going into albums and artists, and adding songs to the wishlist.
 * search types into HomeActivity's private fields, reached through reflection, and returns the
 * SearchActivity it started once that activity is idle. tab reads a tab button's label, which
 * carries the result count. Row contents are read and clicked through MusicTest's helpers.
 */
package com.prirolix.tunestar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.prirolix.tunestar.gui.ButtonView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import stub.StoreServer;

/** Search: the three tabs, paging, the artist filter, opening results and recording songs. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

	/** Searches from the home screen's search bar. */
	static SearchActivity search(HomeActivity home, String text) {
		((android.widget.EditText) App.field(home, "textSearch")).setText(text);
		((View) App.field(home, "btnSearch")).performClick();
		SearchActivity search = App.next(home, SearchActivity.class);
		App.idle(search);
		return search;
	}

	private static String tab(SearchActivity s, int id) {
		// Tab labels carry their totals, such as "Songs (6)", so one string checks both the name
		// and the count.
		return ((ButtonView) s.findViewById(id)).getText();
	}

	@Test
	public void resultsComeInThreeTabsWithTheirTotals() {
		SearchActivity search = search(App.start(), "nord");
		assertEquals(List.of("Songs (6)", "Alben (2)", "Interpreten (1)"),
				List.of(tab(search, R.id.btnSong), tab(search, R.id.btnAlbum), tab(search, R.id.btnArtist)));
		// The Songs tab is shown first, without a click.
		assertEquals(List.of("Eisblau", "Nordstern", "Schneefall", "Westwind", "Sturmflut", "Heimweg"), MusicTest.rows(search));
		App.click(search, R.id.btnAlbum);
		assertEquals(List.of("Polarnacht", "Nordwind"), MusicTest.rows(search));
		App.click(search, R.id.btnArtist);
		assertEquals(List.of("Nordlicht"), MusicTest.rows(search));
		App.click(search, R.id.btnInfo);
		// The info button opens a dialog whose WebView loads the bundled search help page.
		assertEquals("file:///android_asset/searchhelp.html",
				shadowOf((android.webkit.WebView) ShadowDialog.getLatestDialog().findViewById(R.id.infoWebView)).getLastLoadedUrl());
	}

	@Test
	public void moreResultsLoadTheNextPageAndTheFilterKeepsOneArtist() {
		SearchActivity search = search(App.start(), "e");
		// Eleven rows: the tenth result plus one more row, at index 10, that holds the moreResults
		// button.
		assertEquals(11, MusicTest.list(search).getAdapter().getCount());
		MusicTest.clickRow(search, 10, R.id.moreResults);
		App.idle(search);
		// The next page adds ten results and moves the moreResults row down, giving 21.
		assertEquals(21, MusicTest.list(search).getAdapter().getCount());
		// the same search again starts at the first page, and its next page comes again
		App.type(search, R.id.searchText, "e");
		App.click(search, R.id.btnSearch);
		App.idle(search);
		assertEquals(11, MusicTest.list(search).getAdapter().getCount());
		MusicTest.clickRow(search, 10, R.id.moreResults);
		App.idle(search);
		assertEquals(21, MusicTest.list(search).getAdapter().getCount());
		App.type(search, R.id.editFilter, "Mia");
		// The filter keeps Mia's songs from the loaded results, and the title shows both terms as
		// "Suche (e + Mia)".
		search.onFilterClick(null);
		App.idle(search);
		assertEquals(List.of("Sommerregen", "Barfuß", "Himbeereis"), MusicTest.rows(search));
		assertEquals("Suche (e + Mia)", ((TextView) search.findViewById(R.id.searchTitle)).getText().toString());
	}

	@Test
	public void aNewSearchInsideTheScreenAndAnEmptyOneOnlyOpensTheBar() {
		SearchActivity search = search(App.start(), "nord");
		View bar = search.findViewById(R.id.searchLayout);
		// The search button on the results screen first shows the search bar; Enter in its text
		// field runs the new search.
		App.click(search, R.id.btnSearch);
		assertEquals(View.VISIBLE, bar.getVisibility());
		App.type(search, R.id.searchText, "sommer");
		search.onKey(search.findViewById(R.id.searchText), KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		App.idle(search);
		assertEquals("Songs (3)", tab(search, R.id.btnSong));
	}

	@Test
	public void albumsAndArtistsOpenAndReturnToTheSameResults() {
		SearchActivity search = search(App.start(), "nord");
		App.click(search, R.id.btnAlbum);
		MusicTest.clickRow(search, 1, R.id.searchRow);
		TracksActivity tracks = App.next(search, TracksActivity.class);
		App.idle(tracks);
		assertEquals(List.of("Westwind", "Sturmflut", "Heimweg"), MusicTest.rows(tracks));
		// Back from the tracks of an album returns a SearchActivity with the Albums tab and its
		// rows as they were.
		tracks.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		search = App.next(tracks, SearchActivity.class);
		assertEquals("Alben (2)", tab(search, R.id.btnAlbum));
		assertEquals(List.of("Polarnacht", "Nordwind"), MusicTest.rows(search));

		App.click(search, R.id.btnArtist);
		MusicTest.clickRow(search, 0, R.id.searchRow);
		AlbumActivity albums = App.next(search, AlbumActivity.class);
		App.idle(albums);
		// An artist row opens that artist's albums under the title "Alben Nordlicht".
		assertEquals("Alben Nordlicht", ((TextView) albums.findViewById(R.id.albumTitle)).getText().toString());
		assertEquals(List.of("Nordwind", "Polarnacht"), MusicTest.rows(albums));
		MusicTest.clickRow(albums, 0, R.id.albumRow);
		tracks = App.next(albums, TracksActivity.class);
		tracks.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		albums = App.next(tracks, AlbumActivity.class);
		assertEquals(List.of("Nordwind", "Polarnacht"), MusicTest.rows(albums));
	}

	@Test
	public void aReturnWithoutCachedResultsSearchesAgain() {
		App.start();
		Intent back = new Intent().putExtra("search", "sommer").putExtra("action", R.id.ACTION_RETURN);
		// Builds SearchActivity straight from a return intent with no results held for it, so it
		// has to search "sommer" again.
		SearchActivity search = Robolectric.buildActivity(SearchActivity.class, back).setup().get();
		App.idle(search);
		assertEquals("Songs (3)", tab(search, R.id.btnSong));
	}

	@Test
	public void recordingAsksForTheLoginAndRefusesFreeMembers() throws Exception {
		SearchActivity search = search(App.start(), "nord");
		MusicTest.clickRow(search, 0, R.id.btnAdd);
		Intent login = shadowOf(search).getNextStartedActivity();
		// A visitor is sent to login with "record" set, and the only menu entry offered is Login.
		assertTrue(login.getBooleanExtra("record", false));
		assertEquals(List.of("Login"), App.menuTitles(search));
		search = search(App.startLoggedIn("searchfree@tunestar.example", "bronze"), "nord");
		MusicTest.clickRow(search, 0, R.id.btnAdd);
		// A bronze member is refused on the phone with BRONZE_REFUSAL, and nothing reaches the
		// server's wishlist.
		assertEquals(TrackListActivity.BRONZE_REFUSAL, ShadowToast.getTextOfLatestToast());
		assertTrue(App.server().account("searchfree@tunestar.example").wishlist.isEmpty());
	}

	@Test
	public void membersRecordOneMarkedOrAllSongsOfTheSongsTab() throws Exception {
		SearchActivity search = search(App.startLoggedIn("search@tunestar.example", "platin"), "nord");
		StoreServer.Account account = App.server().account("search@tunestar.example");
		MusicTest.clickRow(search, 0, R.id.btnAdd);
		App.idle(search);
		assertEquals(1, account.wishlist.size());
		MusicTest.clickRow(search, 0, R.id.btnAdd);
		// Adding the same song twice is refused with a toast naming the song, and the wishlist
		// stays at one.
		assertEquals("\"Eisblau\" : Song ist bereits in deiner Wunschliste vorhanden", ShadowToast.getTextOfLatestToast());
		MusicTest.clickRow(search, 1, R.id.searchRow);
		// Clicks on row 1 and on row 2's checkbox mark two songs, and "Markierte aufnehmen" takes
		// both, giving 3.
		MusicTest.clickRow(search, 2, R.id.cbSearch);
		App.menu(search, "Markierte aufnehmen");
		App.idle(search);
		assertEquals(3, account.wishlist.size());
		App.click(search, R.id.btnAlbum);
		// The Albums tab offers no recording menu.
		assertEquals(List.of(), App.menuTitles(search));
		App.click(search, R.id.btnSong);
		App.menu(search, "Alle aufnehmen");
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		App.idle(search);
		// "Alle aufnehmen", once confirmed, brings the wishlist to the tab's six songs; the song
		// that was already there is not counted twice.
		assertEquals(6, account.wishlist.size());
		// Sales are recorded on the server in the background, so the test waits until three are
		// there.
		App.settle(() -> account.sales.size() == 3);
		assertFalse(account.sales.get(2).isEmpty());
	}
}
