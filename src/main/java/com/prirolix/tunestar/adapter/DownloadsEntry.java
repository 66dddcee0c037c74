/*
 * Keeps one bought track's server fields, turning the downloaded flag "1" into true (any other
 * value, including null, into false) and a null optinfo into an empty string. The local file path
 * is built once in the constructor and can be replaced later through setFile.
 */
package com.prirolix.tunestar.adapter;

import android.os.Environment;

import com.prirolix.tunestar.TuneStarSettings;

/**
 * A bought track. Its local file is "Artist - Track.mp3" in the downloads folder, the name the
 * service saves it under.
 */
public class DownloadsEntry {
	private String id, artist, track, url, timestamp, optinfo, file;
	private boolean downloaded;

	public DownloadsEntry(String id, String artist, String track, String url, String downloaded, String timestamp,
			String optinfo) {
		this.id = id;
		this.artist = artist;
		this.track = track;
		this.url = url;
		this.downloaded = "1".equals(downloaded);
		this.timestamp = timestamp;
		this.optinfo = optinfo == null ? "" : optinfo;
		// Needs TuneStarSettings.settings to be set before any entry is built. Example: artist "A"
		// and track "B" give the external storage path, then the downloads folder, then "A -
		// B.mp3"; the folder text has to supply the separators for this to form a path.
		this.file = Environment.getExternalStorageDirectory() + TuneStarSettings.settings.getDownloadsDir() + artist
				+ " - " + track + ".mp3";
	}

	public int getSongId() {
		// An id that is null or not a number becomes 0.
		return AlbumEntry.toInt(id);
	}

	public String getArtist() {
		return artist;
	}

	public String getTrack() {
		return track;
	}

	public String getUrl() {
		return url;
	}

	public String getTimestamp() {
		return timestamp;
	}

	public String getOptinfo() {
		return optinfo;
	}

	public String getFile() {
		return file;
	}

	public void setFile(String file) {
		this.file = file;
	}

	public boolean getDownloaded() {
		return downloaded;
	}

	public void setDownloaded(boolean downloaded) {
		this.downloaded = downloaded;
	}
}
