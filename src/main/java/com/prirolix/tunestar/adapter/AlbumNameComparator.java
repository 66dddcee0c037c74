package com.prirolix.tunestar.adapter;

import java.util.Comparator;

/**
 * Albums by name, A to Z.
 */
public class AlbumNameComparator implements Comparator<AlbumEntry> {

	public int compare(AlbumEntry a, AlbumEntry b) {
		return a.getAlbum().compareToIgnoreCase(b.getAlbum());
	}
}
