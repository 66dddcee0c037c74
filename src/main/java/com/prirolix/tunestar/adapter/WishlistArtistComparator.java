package com.prirolix.tunestar.adapter;

import java.util.Comparator;

/**
 * Wishlist songs by artist, A to Z.
 */
public class WishlistArtistComparator implements Comparator<WishlistEntry> {

	public int compare(WishlistEntry a, WishlistEntry b) {
		return a.getArtist().compareToIgnoreCase(b.getArtist());
	}
}
