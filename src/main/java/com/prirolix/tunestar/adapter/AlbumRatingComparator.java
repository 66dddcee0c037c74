package com.prirolix.tunestar.adapter;

import java.util.Comparator;

/**
 * Albums by rating, lowest first (the album list reverses it).
 */
public class AlbumRatingComparator implements Comparator<AlbumEntry> {

	public int compare(AlbumEntry a, AlbumEntry b) {
		return AlbumEntry.toInt(a.getRating()) - AlbumEntry.toInt(b.getRating());
	}
}
