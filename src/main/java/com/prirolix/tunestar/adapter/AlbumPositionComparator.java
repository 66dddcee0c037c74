package com.prirolix.tunestar.adapter;

import java.util.Comparator;

/**
 * Albums by chart position, first place first.
 */
public class AlbumPositionComparator implements Comparator<AlbumEntry> {

	public int compare(AlbumEntry a, AlbumEntry b) {
		return a.getPosition() - b.getPosition();
	}
}
