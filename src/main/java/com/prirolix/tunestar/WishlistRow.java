/*
 * Holds the song, artist, cover URL and check state of one wishlist row, plus the view last bound
 * to it, which WishlistAdapter sets on every getView. The constructor without an id gives songId
 * -1. A random cover index chooses the placeholder that AlbumCheckBox shows until the real cover
 * is cached.
 */
package com.prirolix.tunestar;

import android.view.View;

/**
 * State of one list row: the song, its check mark and the view that shows it.
 */
public class WishlistRow {
	private int songId;
	private String song;
	private String artist;
	private boolean checkStatus;
	private String coverUrl;
	private View view;
	private int coverIndex;

	public WishlistRow(String song, String artist, boolean status, String coverUrl) {
		this(-1, song, artist, status, coverUrl);
	}

	public WishlistRow(int songId, String song, String artist, boolean status, String coverUrl) {
		this.songId = songId;
		this.song = song;
		this.artist = artist;
		this.checkStatus = status;
		this.coverUrl = coverUrl;
		// nextInt(19) yields 0 to 18, one index for each of AlbumCheckBox's 19 default covers; it
		// is drawn once per row, so the row keeps the same placeholder each time it is redrawn.
		coverIndex = TuneStar.randomGenerator.nextInt(19);
	}

	public int getSongId() {
		return songId;
	}

	public String getSong() {
		return song;
	}

	public String getArtist() {
		return artist;
	}

	public String getCoverUrl() {
		return coverUrl;
	}

	public boolean getStatus() {
		return checkStatus;
	}

	public void setStatus(boolean status) {
		checkStatus = status;
	}

	public void setCheckStatus(boolean status) {
		// Same effect as setStatus.
		checkStatus = status;
	}

	public void switchStatus() {
		checkStatus = !checkStatus;
	}

	public boolean getInProgress() {
		// Always false, so a wishlist row never reports a download in progress.
		return false;
	}

	public int getCoverIndex() {
		return coverIndex;
	}

	public void setView(View view) {
		this.view = view;
	}

	public View getView() {
		return view;
	}
}
