/*
 * Writes through the app or DataBaseAdapter, then calls App.start() again and reads the settings,
 * user and lists the new start loads. The checks cover the defaults of a first start, the settings
 * and key, the stored member and its removal on logout, and the playlist and normalized files.
 */
package com.prirolix.tunestar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.prirolix.tunestar.adapter.DataBaseAdapter;
import com.prirolix.tunestar.player.PlaylistEntry;
import com.prirolix.tunestar.player.TrackInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** What the app stores survives the next start: settings, user, playlist, normalized files. */
@RunWith(RobolectricTestRunner.class)
public class DataBaseTest {

	@Test
	public void firstStartWritesTheDefaults() {
		App.start();
		TuneStarSettings s = TuneStarSettings.settings;
		assertEquals(List.of("yes", "yes", "yes", "yes", "", "/TuneStar/"), List.of(s.getHeadPhone(), s.getSplashScreen(),
				s.getNotifications(), s.getPopup(), s.getKey(), s.getDownloadsDir()));
		// A first start stores today's date, as TuneStar.today() gives it, as the opening date.
		assertEquals(TuneStar.today(), s.getOpeningDate());
		assertFalse(TuneStar.isLoggedIn);
	}

	@Test
	public void settingsAndKeyAreReadBackAtTheNextStart() {
		App.start();
		TuneStar.getApp().updateSplash(false);
		TuneStar.getApp().updateHeadPhone(false);
		TuneStar.getApp().updateNotifications(false);
		TuneStar.getApp().updatePopup(false);
		// Each update call with false is read back as "no" after the restart; the key is stored as
		// given.
		TuneStar.getApp().updateKey("k1");
		App.start();
		TuneStarSettings s = TuneStarSettings.settings;
		assertEquals(List.of("no", "no", "no", "no", "k1"),
				List.of(s.getSplashScreen(), s.getHeadPhone(), s.getNotifications(), s.getPopup(), s.getKey()));
	}

	@Test
	public void storedUserIsLoggedInAtTheNextStartAndLogoutForgetsIt() {
		App.start();
		TuneStarUser.user = new TuneStarUser(7, 8, "a@b.example", "gold", "pw", 3, 14, "c00kie", "nick");
		// The member is written with credit 3 and then changed to 2, so the 2 read back shows
		// updateCredit is stored as well.
		TuneStar.getApp().writeDb(false);
		TuneStar.getApp().updateCredit(2);
		App.start();
		assertTrue(TuneStar.isLoggedIn);
		TuneStarUser u = TuneStarUser.user;
		assertEquals(List.of(7, 8, 2, 14), List.of(u.getUserId(), u.getZeeZeeId(), u.getCredit(), u.getDays()));
		assertEquals(List.of("a@b.example", "gold", "pw", "c00kie", "nick"),
				List.of(u.getUserName(), u.getAboType(), u.getPassword(), u.getCookie(), u.getNickName()));
		// deleteDb removes the stored member, so the following start comes up logged out.
		TuneStar.getApp().deleteDb();
		App.start();
		assertFalse(TuneStar.isLoggedIn);
	}

	@Test
	public void playlistAndNormalizedFilesAreKept() {
		App.start();
		DataBaseAdapter db = new DataBaseAdapter(TuneStar.getApp());
		db.open();
		ArrayList<TrackInfo> list = new ArrayList<TrackInfo>();
		list.add(new TrackInfo("A", "One", "/sd/a.mp3", false));
		list.add(new TrackInfo("B", "Two", "http://x/b.mp3", false));
		// The list holds a local path and a URL; the URL must come back unchanged as the second
		// entry's file.
		db.savePlaylist(list);
		ArrayList<TrackInfo> loaded = new ArrayList<TrackInfo>();
		db.loadPlaylist(loaded);
		db.close();
		assertEquals(list, loaded);
		assertEquals("http://x/b.mp3", loaded.get(1).file);

		ArrayList<String> files = new ArrayList<String>(List.of("/sd/a.mp3", "/sd/c.mp3"));
		TuneStar.getApp().updateNormalized(files, false);
		// After both files are passed with false and then only /sd/c.mp3 with true, just that file
		// is read back at the next start.
		TuneStar.getApp().updateNormalized(new ArrayList<String>(List.of("/sd/c.mp3")), true);
		App.start();
		ArrayList<PlaylistEntry> playlist = new ArrayList<PlaylistEntry>();
		playlist.add(new PlaylistEntry("A", "One", "/sd/a.mp3", false));
		playlist.add(new PlaylistEntry("C", "Three", "/sd/c.mp3", false));
		// setStatus returns true for a playlist holding both files.
		assertTrue(TuneStar.normalizedList.setStatus(playlist));
		assertEquals(List.of("/sd/c.mp3"), TuneStar.normalizedList.getFiles());
	}
}
