/*
 * Drives the music menu end to end under Robolectric against the stub store server. Each test
 * starts the app, either anonymous or logged in at a membership level, and walks from the home
 * screen through the Musik menu to a charts, album or genre screen. It then checks the rows shown,
 * what the filter screen changes and what recording tracks leaves in the server's account. Shared
 * helpers reach a screen and read or tap its ListView, which is repopulated before every read
 * because rows exist only after populateItems. Server state is read straight from the account
 * objects, with settle waiting where requests run in the background.
 */
package com.prirolix.tunestar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import stub.StoreServer;

/** The music menu: charts with previews, album charts, genres and the tracks of each. */
@RunWith(RobolectricTestRunner.class)
public class MusicTest {

	/**
	 * Taps Musik on the given home screen, takes the MusicActivity it starts, taps the item there
	 * and takes the screen of type cls. The closing idle lets that screen's first list load
	 * finish, so callers can read rows at once.
	 */
	static <T extends Activity> T open(HomeActivity home, String item, Class<T> cls) throws Exception {
		App.tapMenu(home, "Musik");
		MusicActivity music = App.next(home, MusicActivity.class);
		App.tapMenu(music, item);
		T screen = App.next(music, cls);
		App.idle(screen);
		return screen;
	}

	/**
	 * Populating the shadow ListView creates its child row views from the adapter; no layout pass
	 * runs, so without it getChildCount stays zero. It is redone on every call so the rows follow
	 * the adapter's current data after a list switch or a filter.
	 */
	static ListView list(Activity a) {
		ListView list = (ListView) a.findViewById(android.R.id.list);
		shadowOf(list).populateItems();
		return list;
	}

	/**
	 * Collects the textMidLine text of each created row, in order; every row layout must hold that
	 * view or the call on the found view fails on null.
	 */
	static List<String> rows(Activity a) {
		ListView list = list(a);
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			texts.add(((TextView) list.getChildAt(i).findViewById(R.id.textMidLine)).getText().toString());
		}
		return texts;
	}

	/**
	 * Repopulates the list before picking the row, so the index refers to the current data, then
	 * settles once so work posted by the click has run.
	 */
	static void clickRow(Activity a, int row, int id) {
		list(a).getChildAt(row).findViewById(id).performClick();
		App.settle(() -> true);
	}

	/** Picks a filter on the filter screen the button opens and hands the choice back. */
	static void filter(Activity screen, int row) {
		App.click(screen, R.id.btnSelection);
		FilterActivity filter = App.next(screen, FilterActivity.class);
		clickRow(filter, row, R.id.rbFilter);
		// A filter choice can be refused with a toast while the FilterActivity stays open, as the
		// genres test shows for a premium theme; only a finished filter has a result to hand back.
		if (filter.isFinishing())
			App.result(filter, screen);
		// Idling lets the list reload caused by the handed-back filter finish before the caller
		// reads rows.
		App.idle(screen);
	}

	@Test
	public void musicMenuOpensItsListsAndPassesLogoutOn() throws Exception {
		HomeActivity home = App.startLoggedIn("music@tunestar.example", "gold");
		App.tapMenu(home, "Musik");
		MusicActivity music = App.next(home, MusicActivity.class);
		String[] items = { "Charts", "Alben", "Genres" };
		String[] screens = { ".ChartsActivity", ".AlbumActivity", ".GenreActivity" };
		for (int i = 0; i < items.length; i++) {
			App.tapMenu(music, items[i]);
			// getNextStartedActivity removes the intent it returns, so each pass checks the screen
			// started by that tap and not one queued earlier.
			assertEquals(screens[i], shadowOf(music).getNextStartedActivity().getComponent().getShortClassName());
		}
		assertEquals(List.of("Einstellungen", "Logout"), App.menuTitles(music));
		App.menu(music, "Einstellungen");
		assertEquals(".SettingsActivity", shadowOf(music).getNextStartedActivity().getComponent().getShortClassName());
		App.menu(music, "Logout");
		// Logout finishes the music screen with ACTION_LOGOUT as result code; handing that result
		// to home is what clears the login flag asserted below.
		assertEquals(R.id.ACTION_LOGOUT, shadowOf(music).getResultCode());
		App.result(music, home);
		assertFalse(TuneStar.isLoggedIn);
	}

	@Test
	public void chartsShowEachListWithTrendsAndPlayPreviews() throws Exception {
		ChartsActivity charts = open(App.start(), "Charts", ChartsActivity.class);
		// The default chart has 22 rows; btnNew switches to a list of 8 and btnListen to one with
		// Hinterhof first, all from the stub server's data.
		assertEquals(22, list(charts).getAdapter().getCount());
		assertEquals("Eisblau", rows(charts).get(0));
		TextView pos = (TextView) list(charts).getChildAt(0).findViewById(R.id.textPosition);
		assertEquals("1.", pos.getText().toString());
		// Index 1 of getCompoundDrawables is the top drawable, where the position cell shows its
		// trend marker.
		assertNotNull(pos.getCompoundDrawables()[1]);
		App.click(charts, R.id.btnNew);
		assertEquals(8, list(charts).getAdapter().getCount());
		App.click(charts, R.id.btnListen);
		assertEquals("Hinterhof", rows(charts).get(0));

		clickRow(charts, 0, R.id.searchRow);
		// The preview player appears asynchronously after the row tap, so this waits for
		// TuneStar.preview before checking that it plays.
		App.settle(() -> TuneStar.preview != null);
		assertTrue(TuneStar.preview.isPlaying());
		assertEquals(View.INVISIBLE, list(charts).getChildAt(0).findViewById(R.id.progressBarListen).getVisibility());
		App.click(charts, R.id.btnInfo);
		assertEquals("file:///android_asset/chartshelp.html",
				shadowOf((android.webkit.WebView) ShadowDialog.getLatestDialog().findViewById(R.id.infoWebView)).getLastLoadedUrl());
		// The preview is held in a static field, so it is released here; the next assertion shows
		// that releasing also resets the field to null.
		TuneStar.releasePreview();
		assertNull(TuneStar.preview);

		// Filter row 1 relabels the selection button as Dance Charts and reloads the list with 3
		// rows.
		filter(charts, 1);
		assertEquals("Dance Charts", ((com.prirolix.tunestar.gui.ButtonView) charts.findViewById(R.id.btnSelection)).getText());
		assertEquals(3, list(charts).getAdapter().getCount());
	}

	@Test
	public void chartsRecordOneMarkedOrAllTracks() throws Exception {
		ChartsActivity charts = open(App.startLoggedIn("charts@tunestar.example", "gold"), "Charts", ChartsActivity.class);
		// The account is the server's live object, so its wishlist and sales reflect requests as
		// they arrive.
		StoreServer.Account account = App.server().account("charts@tunestar.example");
		clickRow(charts, 0, R.id.btnAdd);
		App.idle(charts);
		assertEquals("\"Eisblau\" erfolgreich zur Wunschliste hinzugefügt", ShadowToast.getTextOfLatestToast());
		assertEquals(1, account.wishlist.size());
		App.settle(() -> !account.sales.isEmpty()); // sent with the session cookie
		// The first recording reports the single track id 1 as one sales entry.
		assertEquals(List.of("1"), account.sales);
		clickRow(charts, 0, R.id.btnAdd);
		// Tapping Add on the same row again is refused with a toast naming the title.
		assertEquals("\"Eisblau\" : Song ist bereits in deiner Wunschliste vorhanden", ShadowToast.getTextOfLatestToast());

		// Marking rows 1 and 2 and recording the marked ones adds both in one step: the wishlist
		// grows from 1 to 3 and the second sales entry joins their ids as 2,3.
		clickRow(charts, 1, R.id.cbSearch);
		clickRow(charts, 2, R.id.cbSearch);
		App.menu(charts, "Markierte aufnehmen");
		App.idle(charts);
		assertEquals(3, account.wishlist.size());
		App.settle(() -> account.sales.size() == 2);
		assertEquals("2,3", account.sales.get(1));

		App.menu(charts, "Alle aufnehmen");
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		App.idle(charts);
		// 22 matches the chart's row count, so the three tracks already on the wishlist are not
		// added a second time.
		assertEquals(22, account.wishlist.size());
		assertTrue(TuneStar.loadWishlist);
	}

	@Test
	public void freeMembersRecordTheTop20Only() throws Exception {
		ChartsActivity charts = open(App.startLoggedIn("free@tunestar.example", "bronze"), "Charts", ChartsActivity.class);
		// Selecting position 21 scrolls the list to its end; record is then called directly with
		// indexes 20 and 19, which are ranks 21 and 20.
		list(charts).setSelection(21);
		charts.record(charts.shownData.get(20));
		// A bronze member is refused rank 21 but rank 20 is accepted, giving one wishlist entry;
		// on the btnNew list even the first track is refused.
		assertEquals(TrackListActivity.BRONZE_REFUSAL, ShadowToast.getTextOfLatestToast());
		charts.record(charts.shownData.get(19));
		App.idle(charts);
		assertEquals(1, App.server().account("free@tunestar.example").wishlist.size());
		App.click(charts, R.id.btnNew);
		charts.record(charts.shownData.get(0));
		assertEquals(TrackListActivity.BRONZE_REFUSAL, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void albumsAreSortedAndTheFilterChangesTheList() throws Exception {
		AlbumActivity albums = open(App.start(), "Alben", AlbumActivity.class);
		// Albums open sorted by title, with the index button showing the first letter, A;
		// btnPosition re-sorts by rank and puts Polarnacht first.
		assertEquals("Asphalt", rows(albums).get(0));
		assertEquals("A", ((Button) albums.findViewById(R.id.btnIndex)).getText().toString());
		App.click(albums, R.id.btnPosition);
		assertEquals("Polarnacht", rows(albums).get(0));
		App.click(albums, R.id.btnBeliebt);
		// btnBeliebt switches the rows to a popularity view drawn with star images: the first row
		// shows its right star, while the twelfth hides one.
		assertEquals(View.VISIBLE, list(albums).getChildAt(0).findViewById(R.id.star_right).getVisibility());
		assertEquals(View.INVISIBLE, list(albums).getChildAt(11).findViewById(R.id.star_center_left).getVisibility());
		filter(albums, 1);
		assertEquals(List.of("Ebbe und Flut", "Hinterhof", "Nordwind", "Tanzfieber"), rows(albums));
	}

	@Test
	public void aFilterWhoseListFailedIsLoadedWhenTheScreenComesBack() throws Exception {
		HomeActivity home = App.start();
		AlbumActivity albums = open(home, "Alben", AlbumActivity.class);
		// With the server stopped, the filter's reload fails and shows a toast; restarting in
		// finally keeps the later steps and other tests able to reach the server.
		App.server().stop();
		try {
			App.click(albums, R.id.btnSelection);
			FilterActivity filter = App.next(albums, FilterActivity.class);
			clickRow(filter, 1, R.id.rbFilter);
			App.result(filter, albums);
			App.settle(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Failed to get albums"));
		} finally {
			App.server().restart();
		}
		// Closing and reopening the album screen must load the filter that failed before, giving
		// the same four albums the working filter shows in the test above.
		App.close(albums);
		albums = open(home, "Alben", AlbumActivity.class);
		assertEquals(List.of("Ebbe und Flut", "Hinterhof", "Nordwind", "Tanzfieber"), rows(albums));
	}

	@Test
	public void anAlbumsTracksAreRecordedWithTheAlbumAsOptinfo() throws Exception {
		AlbumActivity albums = open(App.startLoggedIn("tracks@tunestar.example", "gold"), "Alben", AlbumActivity.class);
		clickRow(albums, 9, R.id.albumRow);
		// Tapping an album finishes the album screen and starts the track screen with the album's
		// title and id as extras.
		assertTrue(albums.isFinishing());
		Intent explore = shadowOf(albums).peekNextStartedActivity();
		assertEquals("Polarnacht", explore.getStringExtra("title"));
		assertEquals(1, explore.getIntExtra("id", 0));
		TracksActivity tracks = App.next(albums, TracksActivity.class);
		App.idle(tracks);
		assertEquals(List.of("Eisblau", "Nordstern", "Schneefall"), rows(tracks));
		assertEquals("Erschienen: 2010-03-12", ((TextView) tracks.findViewById(R.id.textDate)).getText().toString());
		clickRow(tracks, 1, R.id.btnAdd);
		App.idle(tracks);
		// A track recorded from an album carries album_ plus the album title as optinfo.
		assertEquals("album_Polarnacht", App.server().account("tracks@tunestar.example").wishlist.get(0).optinfo);
		// The album screen has finished, so back on the track screen starts AlbumActivity again
		// and marks the intent with ACTION_RETURN.
		tracks.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null);
		Intent back = shadowOf(tracks).getNextStartedActivity();
		assertEquals(".AlbumActivity", back.getComponent().getShortClassName());
		assertEquals(R.id.ACTION_RETURN, back.getIntExtra("action", 0));
	}

	@Test
	public void genresAndPremiumThemesOpenTheirTracks() throws Exception {
		HomeActivity home = App.start();
		GenreActivity genres = open(home, "Genres", GenreActivity.class);
		assertEquals(List.of("Rock", "Pop", "Dance"), rows(genres));
		App.click(genres, R.id.btnSelection);
		FilterActivity filter = App.next(genres, FilterActivity.class);
		clickRow(filter, 1, R.id.rbFilter);
		// An anonymous user who picks the premium filter row gets the upgrade toast, and the
		// filter screen stays open.
		assertEquals("Bitte upgrade deine Mitgliedschaft auf Premium", ShadowToast.getTextOfLatestToast());
		assertFalse(filter.isFinishing());

		home = App.startLoggedIn("themes@tunestar.example", "gold");
		genres = open(home, "Genres", GenreActivity.class);
		filter(genres, 1);
		assertEquals(List.of("Party", "Sommerhits"), rows(genres));
		clickRow(genres, 1, R.id.albumRow);
		Intent explore = shadowOf(genres).peekNextStartedActivity();
		// A theme's row starts the track screen with the theme extra set; its tracks are recorded
		// with themen_ plus the theme name as optinfo.
		assertTrue(explore.getBooleanExtra("theme", false));
		TracksActivity tracks = App.next(genres, TracksActivity.class);
		App.idle(tracks);
		assertEquals(18, list(tracks).getAdapter().getCount());
		clickRow(tracks, 0, R.id.btnAdd);
		App.idle(tracks);
		assertEquals("themen_Sommerhits", App.server().account("themes@tunestar.example").wishlist.get(0).optinfo);
	}
}
