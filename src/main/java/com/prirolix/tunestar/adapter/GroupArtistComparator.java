package com.prirolix.tunestar.adapter;

import java.util.Comparator;

import com.prirolix.tunestar.DownloadsGroupRow;

/**
 * Download groups by their key (artist or list name), A to Z.
 */
public class GroupArtistComparator implements Comparator<DownloadsGroupRow> {

	public int compare(DownloadsGroupRow a, DownloadsGroupRow b) {
		return a.getArtist().compareToIgnoreCase(b.getArtist());
	}
}
