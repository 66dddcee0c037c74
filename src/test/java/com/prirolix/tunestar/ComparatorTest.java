/*
 * Sorts small hand-built lists of album, download, wishlist and group entries with each adapter
 * comparator and checks the result against a fixed order. The strings are picked so that plain
 * case-sensitive String order, or string order of numbers, would give a different answer.
 */
package com.prirolix.tunestar;

import static org.junit.Assert.assertEquals;

import com.prirolix.tunestar.adapter.AlbumEntry;
import com.prirolix.tunestar.adapter.AlbumNameComparator;
import com.prirolix.tunestar.adapter.AlbumPositionComparator;
import com.prirolix.tunestar.adapter.AlbumRatingComparator;
import com.prirolix.tunestar.adapter.DownloadsArtistComparator;
import com.prirolix.tunestar.adapter.DownloadsDateComparator;
import com.prirolix.tunestar.adapter.DownloadsEntry;
import com.prirolix.tunestar.adapter.DownloadsTrackComparator;
import com.prirolix.tunestar.adapter.GroupArtistComparator;
import com.prirolix.tunestar.adapter.WishlistArtistComparator;
import com.prirolix.tunestar.adapter.WishlistDateComparator;
import com.prirolix.tunestar.adapter.WishlistEntry;
import com.prirolix.tunestar.adapter.WishlistTrackComparator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/** The orders the lists sort by. */
@RunWith(RobolectricTestRunner.class)
public class ComparatorTest {

	/**
	 * Copies first because List.of gives an immutable list, whose sort throws
	 * UnsupportedOperationException.
	 */
	private static <T> List<T> sorted(Comparator<T> c, List<T> items) {
		List<T> list = new ArrayList<T>(items);
		list.sort(c);
		return list;
	}

	@Test
	public void albumsByNamePositionAndRating() {
		AlbumEntry b = new AlbumEntry("1", "album", "10", "", "1", "X", "brandung", "2", "5");
		AlbumEntry a = new AlbumEntry("2", "album", "2", "", "1", "X", "Asphalt", "5", "6");
		AlbumEntry c = new AlbumEntry("3", "album", "1", "", "1", "X", "Cello", "", "7");
		// Plain String order would give Asphalt, Cello, brandung, since uppercase sorts before
		// lowercase; the expected order needs case to be ignored.
		assertEquals(List.of(a, b, c), sorted(new AlbumNameComparator(), List.of(b, c, a)));
		// The third arguments "10", "2", "1" give c, a, b only as numbers (1 < 2 < 10); as strings
		// "10" would precede "2".
		assertEquals(List.of(c, a, b), sorted(new AlbumPositionComparator(), List.of(b, a, c)));
		// The expected c, b, a matches the eighth arguments "", "2", "5" in that order.
		assertEquals(List.of(c, b, a), sorted(new AlbumRatingComparator(), List.of(a, b, c)));
	}

	@Test
	public void downloadsNewestFirstThenByArtistAndTitle() {
		// A known settings object is set before any entry is built, so the result does not rest on
		// what an earlier test left in the static field.
		TuneStarSettings.settings = new TuneStarSettings(1, "yes", "yes", "yes", "/TuneStar/", "pending", 0, 0, 0, "", "yes", 10);
		DownloadsEntry old = new DownloadsEntry("1", "zeta", "Alpha", "u", "0", "2011-01-01 10:00:00", "");
		DownloadsEntry mid = new DownloadsEntry("2", "Beta", "gamma", "u", "0", "2011-06-01 10:00:00", "");
		DownloadsEntry neu = new DownloadsEntry("3", "alpha", "Zulu", "u", "0", "2012-01-01 09:00:00", "");
		assertEquals(List.of(neu, mid, old), sorted(new DownloadsDateComparator(), List.of(old, neu, mid)));
		// By the second argument without case, alpha < Beta < zeta gives neu, mid, old.
		assertEquals(List.of(neu, mid, old), sorted(new DownloadsArtistComparator(), List.of(old, mid, neu)));
		// By the third argument without case, Alpha < gamma < Zulu; case-sensitive order would put
		// Zulu first.
		assertEquals(List.of(old, mid, neu), sorted(new DownloadsTrackComparator(), List.of(neu, old, mid)));
	}

	@Test
	public void wishlistOldestFirstThenByArtistAndTitle() {
		WishlistEntry old = new WishlistEntry("1", "2011-01-01 10:00:00", "b", "1", "", "Zulu", "1");
		WishlistEntry neu = new WishlistEntry("2", "2011-01-02 10:00:00", "A", "1", "", "alpha", "2");
		assertEquals(List.of(old, neu), sorted(new WishlistDateComparator(), List.of(neu, old)));
		assertEquals(List.of(neu, old), sorted(new WishlistArtistComparator(), List.of(old, neu)));
		// "alpha" precedes "Zulu" only when case is ignored, since 'Z' sorts before 'a'.
		assertEquals(List.of(neu, old), sorted(new WishlistTrackComparator(), List.of(old, neu)));
	}

	@Test
	public void groupsByKey() {
		DownloadsGroupRow rock = new DownloadsGroupRow("t", "genre_Rock", false, null);
		DownloadsGroupRow album = new DownloadsGroupRow("t", "album_Zeit", false, null);
		// The prefix decides: "album_Zeit" comes first although "Rock" < "Zeit".
		assertEquals(Arrays.asList(album, rock), sorted(new GroupArtistComparator(), List.of(rock, album)));
	}
}
