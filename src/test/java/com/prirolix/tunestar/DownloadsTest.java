/*
 * Drives the downloads screens against the stub StoreServer. open() gives each e-mail an account
 * with three wishes and a chosen credit count, starts the app logged in and opens Downloads. The
 * tests then tap rows, buttons and menu items and check the screen, the phone's storage and the
 * account the server keeps, waiting with App.settle on conditions that depend on replies. A test
 * that stops the server restarts it in a finally block, as later tests use the same server.
 */
package com.prirolix.tunestar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.prirolix.tunestar.player.PlayerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import stub.StoreServer;

/** Downloads: the list, downloading to the phone, playing, deleting and the groups. */
@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {

	/**
	 * Server-side account of the last open() call; tests read its credits and downloads to see
	 * what the app reported.
	 */
	private StoreServer.Account account;
	/**
	 * Home screen of the last open(); the list test returns to it to open Downloads a second time.
	 */
	private HomeActivity home;

	/** A member with Eisblau (newest, album Polarnacht), Welle (genre Pop) and Funken (oldest). */
	private DownloadsActivity open(String email, String tier, int credits) throws Exception {
		// Wishes are added only for a new account, so reopening the same e-mail never doubles
		// them, while the credits are reset on every call.
		StoreServer server = App.server();
		if (server.account(email) == null) {
			server.register(email, "geheim1");
			// Dates are a day apart, so track 13 is oldest and track 1 newest; the last argument
			// has the form of the group keys sorted in ComparatorTest.
			server.wish(email, 13, "2011-01-01 10:00:00", null);
			server.wish(email, 4, "2011-01-02 10:00:00", "genre_Pop");
			server.wish(email, 1, "2011-01-03 10:00:00", "album_Polarnacht");
		}
		server.setCredits(email, credits);
		account = server.account(email);
		home = App.startLoggedIn(email, tier);
		App.tapMenu(home, "Downloads");
		DownloadsActivity downloads = App.next(home, DownloadsActivity.class);
		App.idle(downloads);
		return downloads;
	}

	private static String text(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Reads the download button's label in one list row, counted as a child of the list view.
	 */
	private static String button(android.app.Activity a, int row) {
		return ((Button) MusicTest.list(a).getChildAt(row).findViewById(R.id.btnDownload)).getText().toString();
	}

	@Test
	public void listShowsCreditsAndIsSortedInTheChosenOrder() throws Exception {
		DownloadsActivity downloads = open("dl@tunestar.example", "gold", 2);
		// Newest first: Eisblau 2011-01-03, Welle 2011-01-02, Funken 2011-01-01.
		assertEquals(List.of("Eisblau", "Welle", "Funken"), MusicTest.rows(downloads));
		assertEquals("Verfügbare Credits : 2", text(downloads, R.id.creditMessage));
		// Three songs shown against a limit of 250.
		assertEquals("Anzahl Songs: 3/250", text(downloads, R.id.songsNumber));
		App.click(downloads, R.id.btnTitel);
		// The title button sorts alphabetically: Eisblau, Funken, Welle.
		assertEquals(List.of("Eisblau", "Funken", "Welle"), MusicTest.rows(downloads));
		App.menu(downloads, "Alle auswählen");
		App.menu(downloads, "Markierung aufheben");
		App.click(downloads, R.id.btnInfo);
		assertEquals("file:///android_asset/downloadshelp.html", org.robolectric.Shadows.shadowOf(
				(android.webkit.WebView) ShadowDialog.getLatestDialog().findViewById(R.id.infoWebView)).getLastLoadedUrl());
		// the server's list comes oldest first; a fresh one is shown in the kept order too
		App.close(downloads);
		// Clearing the cached list makes the reopened screen fetch it from the server again.
		TuneStar.downloadsData.clear();
		App.tapMenu(home, "Downloads");
		downloads = App.next(home, DownloadsActivity.class);
		App.idle(downloads);
		assertEquals(List.of("Eisblau", "Funken", "Welle"), MusicTest.rows(downloads));
	}

	@Test
	public void downloadFetchesTheFileTakesACreditAndTellsTheServer() throws Exception {
		DownloadsActivity downloads = open("dlload@tunestar.example", "gold", 1);
		// as if the screen had been told that this download was running already
		downloads.currentDownloads = new int[] { 1 };
		MusicTest.clickRow(downloads, 0, R.id.btnDownload);
		// The server keeps downloads oldest first, so index 2 is Eisblau.
		App.settle(() -> account.downloads.get(2).downloaded);
		assertEquals("Geladen", button(downloads, 0));
		File file = new File(Environment.getExternalStorageDirectory(), "TuneStar/Nordlicht - Eisblau.mp3");
		// The file is named "artist - title.mp3" under TuneStar on external storage and holds
		// exactly the bytes the server serves for track 1.
		assertArrayEquals(App.server().mediaFile(1), Files.readAllBytes(file.toPath()));
		// The screen shows the credit as used without a wait; the server's own count is waited for
		// on the next line.
		assertEquals("Verfügbare Credits : 0", text(downloads, R.id.creditMessage));
		App.settle(() -> account.credits == 0);
		App.click(downloads, R.id.btnInterpret);
		assertEquals(View.INVISIBLE, MusicTest.list(downloads).getChildAt(2).findViewById(R.id.progressBarListen).getVisibility());

		// With no credit left, a second download is refused with a toast.
		MusicTest.clickRow(downloads, 0, R.id.btnDownload);
		assertEquals("Kein Credit verfügbar", ShadowToast.getTextOfLatestToast());

		// played from the phone once downloaded, else streamed
		PlayerView player = App.find(downloads.findViewById(android.R.id.content), PlayerView.class);
		MusicTest.clickRow(downloads, 2, R.id.btnPlay);
		// After sorting by artist, row 2 is the downloaded Eisblau, so it is played from the local
		// file.
		assertEquals(file.getPath(), player.getPlaylist().get(0).file);
		MusicTest.clickRow(downloads, 1, R.id.downloadsRow);
		MusicTest.clickRow(downloads, 0, R.id.downloadsRow);
		App.menu(downloads, "Markierte abspielen");
		assertEquals("http://media.songshop.example/download/13.mp3", player.getPlaylist().get(1).file);
		// The track played first stays and the two marked rows follow it, 1 + 2 = 3 entries, with
		// track 13 streamed by its URL.
		assertEquals(3, player.getPlaylist().size());
	}

	@Test
	public void flatrateMembersDownloadWithoutCredits() throws Exception {
		// A platin member with 0 credits sees no credit line and can still download.
		DownloadsActivity downloads = open("dlflat@tunestar.example", "platin", 0);
		assertEquals("", text(downloads, R.id.creditMessage));
		MusicTest.clickRow(downloads, 1, R.id.btnDownload);
		// Index 1 of the oldest-first server list is Welle.
		App.settle(() -> account.downloads.get(1).downloaded);
		assertEquals(0, account.credits);
	}

	@Test
	public void deletedTracksLeaveTheListAndTheirFileGoesAtTheNextStart() throws Exception {
		DownloadsActivity downloads = open("dldel@tunestar.example", "gold", 0);
		File file = new File(Environment.getExternalStorageDirectory(), "TuneStar/Nordlicht - Eisblau.mp3");
		file.getParentFile().mkdirs();
		// A real file for Eisblau is written first so that its removal can be checked at the end.
		Files.write(file.toPath(), App.server().mediaFile(1));
		MusicTest.list(downloads).getChildAt(0).findViewById(R.id.downloadsRow).performLongClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.rbDelete).performClick();
		App.idle(downloads);
		assertEquals(List.of("Welle", "Funken"), MusicTest.rows(downloads));
		// The delete reaches the server as well: its list falls from three to two.
		assertEquals(2, account.downloads.size());

		// With the server down the marked delete fails, so the list must stay as it was.
		App.server().stop();
		try {
			MusicTest.clickRow(downloads, 0, R.id.downloadsRow);
			App.menu(downloads, "Markierte löschen");
			((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
			App.idle(downloads);
		} finally {
			App.server().restart();
		}
		assertEquals(List.of("Welle", "Funken"), MusicTest.rows(downloads));
		// Welle is still marked from the failed try, so this delete removes it without tapping the
		// row again.
		App.menu(downloads, "Markierte löschen");
		((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		App.idle(downloads);
		assertEquals(List.of("Funken"), MusicTest.rows(downloads));
		App.start();
		// The deleted track's file is gone from storage after the next start.
		assertFalse(file.exists());
	}

	@Test
	public void groupsByAlbumOpenTheirTracksAndThePhonesFilesAreListed() throws Exception {
		DownloadsActivity downloads = open("dlgroup@tunestar.example", "gold", 3);
		App.click(downloads, R.id.btnSelection);
		FilterActivity filter = App.next(downloads, FilterActivity.class);
		// Filter row 2 groups by album; only Eisblau has an album key, so there is one group,
		// Polarnacht.
		MusicTest.clickRow(filter, 2, R.id.rbFilter);
		DownloadsGroupActivity groups = App.next(filter, DownloadsGroupActivity.class);
		assertEquals(List.of("Polarnacht"), MusicTest.rows(groups));
		MusicTest.clickRow(groups, 0, R.id.downloadsGroupRow);
		DownloadsDetailActivity detail = App.next(groups, DownloadsDetailActivity.class);
		assertEquals(List.of("Eisblau"), MusicTest.rows(detail));
		MusicTest.clickRow(detail, 0, R.id.btnDownload);
		App.settle(() -> account.downloads.get(2).downloaded);
		assertEquals("Geladen", button(detail, 0));
		assertTrue(TuneStar.downloadsData.get(0).getDownloaded());
		// The download from the detail screen took one of the three credits.
		assertEquals(2, TuneStarUser.user.getCredit());
		// the files on the phone
		MusicTest.clickRow(filter, 3, R.id.rbFilter);
		DownloadsGroupActivity phone = App.next(filter, DownloadsGroupActivity.class);
		// The phone's files open straight into the detail screen, without a group row being
		// tapped.
		DownloadsDetailActivity files = App.next(phone, DownloadsDetailActivity.class);
		assertEquals(List.of("Eisblau"), MusicTest.rows(files));
		assertEquals("Downloads Auf dem Handy", text(files, R.id.groupTitle));
		// back on the downloads screen, its download takes one credit too
		App.close(files);
		filter.finish();
		// The finished filter screen hands its result back to the downloads screen, which is then
		// used again.
		App.result(filter, downloads);
		MusicTest.clickRow(downloads, 1, R.id.btnDownload);
		App.settle(() -> account.downloads.get(1).downloaded);
		// Row 1 on the newest-first screen is Welle, index 1 on the server too; credits fall from
		// 2 to 1.
		assertEquals("Verfügbare Credits : 1", text(downloads, R.id.creditMessage));
		App.settle(() -> account.credits == 1);
	}

	/**
	 * A reply that is not XML gives the message "Unknown error".
	 */
	@Test
	public void aReplyThatIsNoXmlIsAFailedDelete() {
		// e.g. a gateway's error page
		assertEquals("Unknown error", com.prirolix.tunestar.util.TuneStarXmlParser.parseXmlFromDeleteTrack("Service Unavailable"));
	}
}
