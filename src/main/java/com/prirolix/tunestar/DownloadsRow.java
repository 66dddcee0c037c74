/*
 * Holds the state of one song row in the downloads list: its song and artist, a check flag,
 * whether it is downloaded or downloading, the view it is bound to and a randomly chosen cover
 * index. setDownloadStarted marks a download as running and setDownloaded ends it, so inProgress
 * and downloaded move together through these two calls.
 */
package com.prirolix.tunestar;

import android.view.View;

public class DownloadsRow {
	int songId;
	boolean checkStatus;
	boolean downloaded;
	boolean inProgress;
	String song;
	String artist;
	View view;

	private int coverIndex; 
	
	public DownloadsRow(String song, String artist, boolean checkStatus, boolean downloaded) {
		// This constructor has no song id, so it stores -1.
		this.songId = -1;
		this.song = song;
		this.artist = artist;
		this.checkStatus = checkStatus;
		this.downloaded = downloaded;
		this.inProgress = false;
		// Chosen once at construction, so the row keeps the same cover for its lifetime.
		coverIndex = TuneStar.randomGenerator.nextInt(19);
	}

	public DownloadsRow(int id, String song, String artist, boolean streaming, boolean downloaded, boolean progress) {
		this.songId = id;
		this.song = song;
		this.artist = artist;
		// The streaming argument is kept in checkStatus, so getStatus returns it for rows made by
		// this constructor.
		this.checkStatus = streaming;
		this.downloaded = downloaded;
		this.inProgress = progress;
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
	public boolean getStatus() {
		return checkStatus;
	}
	public boolean getDownloaded() {
		return downloaded;
	}
	public boolean getInProgress() {
		return inProgress;
	}
	public void setDownloadStarted() {
		inProgress = true;
	}
	/**
	 * Setting either result also clears inProgress, ending the state set by setDownloadStarted.
	 */
	public void setDownloaded(boolean status) {
		downloaded = status;
		inProgress = false;
	}
	public void setCheckStatus(boolean checkStatus) {
		this.checkStatus = checkStatus;
	}
	/**
	 * Same effect as setCheckStatus.
	 */
	public void setStatus(boolean checkStatus) {
		this.checkStatus = checkStatus;
	}
	public void switchStatus() {
		this.checkStatus = !checkStatus;
	}

	/**
	 * Holds the view the row is bound to, returned unchanged by getView.
	 */
	public void setView(View view) {
		this.view = view;
	}

	public View getView() {
		return this.view;
	}
	
	public int getCoverIndex() {
		return coverIndex;
	}
}
