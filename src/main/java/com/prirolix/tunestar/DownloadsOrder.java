/*
 * Three sort orders for the downloads list, by date, artist or title.
 */
package com.prirolix.tunestar;

public enum DownloadsOrder {
	DATUM, INTERPRET, TITEL
}
