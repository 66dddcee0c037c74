package com.prirolix.tunestar.adapter;

import java.util.Comparator;

/**
 * Downloads by title, A to Z.
 */
public class DownloadsTrackComparator implements Comparator<DownloadsEntry> {

	public int compare(DownloadsEntry a, DownloadsEntry b) {
		return a.getTrack().compareToIgnoreCase(b.getTrack());
	}
}
