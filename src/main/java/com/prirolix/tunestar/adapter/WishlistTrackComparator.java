package com.prirolix.tunestar.adapter;

import java.util.Comparator;

/**
 * Wishlist songs by title, A to Z.
 */
public class WishlistTrackComparator implements Comparator<WishlistEntry> {

	public int compare(WishlistEntry a, WishlistEntry b) {
		return a.getTrack().compareToIgnoreCase(b.getTrack());
	}
}
