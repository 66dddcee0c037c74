/*
 * Compares the timestamp text of b against a, so later timestamps come first whenever text order
 * matches time order.
 */
package com.prirolix.tunestar.adapter;

import java.util.Comparator;

/**
 * Downloads by time, newest first.
 */
public class DownloadsDateComparator implements Comparator<DownloadsEntry> {

	public int compare(DownloadsEntry a, DownloadsEntry b) {
		return b.getTimestamp().compareTo(a.getTimestamp());
	}
}
