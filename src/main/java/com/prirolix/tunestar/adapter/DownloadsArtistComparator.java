package com.prirolix.tunestar.adapter;

import java.util.Comparator;

/**
 * Downloads by artist, A to Z.
 */
public class DownloadsArtistComparator implements Comparator<DownloadsEntry> {

	public int compare(DownloadsEntry a, DownloadsEntry b) {
		return a.getArtist().compareToIgnoreCase(b.getArtist());
	}
}
