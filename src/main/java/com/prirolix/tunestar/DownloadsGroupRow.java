/*
 * Group row for the downloads list that passes the song and artist to WishlistRow but always
 * passes null as its icon, ignoring the icon argument.
 */
package com.prirolix.tunestar;

import android.graphics.Bitmap;

public class DownloadsGroupRow extends WishlistRow {
	
	public DownloadsGroupRow(String song, String artist, boolean status, Bitmap icon) {
		super(song, artist, status, null);
	}
}
