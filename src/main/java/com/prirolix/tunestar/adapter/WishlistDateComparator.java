package com.prirolix.tunestar.adapter;

import java.util.Comparator;

/**
 * Wishlist songs by time, oldest first (the wishlist reverses it).
 */
public class WishlistDateComparator implements Comparator<WishlistEntry> {

	public int compare(WishlistEntry a, WishlistEntry b) {
		return a.getTs().compareTo(b.getTs());
	}
}
