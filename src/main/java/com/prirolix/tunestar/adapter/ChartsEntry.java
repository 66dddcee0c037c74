package com.prirolix.tunestar.adapter;

/**
 * A track of a charts, search, tracks or recognition list. Search entries leave several fields
 * null, so the number getters read a missing value as -1 (ids, trend) or 0 (position).
 */
public class ChartsEntry {

	/** Trend words of the charts lists, by their code in ChartsRow. */
	static final String[] TRENDS = { "equal", "up", "down", "new" };

	private String id, type, pos, image, artistId, artist, track, contentId, trend, trackId, prelistenUrl, path;
	private String trackAvailable;

	public ChartsEntry(String id, String type, String pos, String image, String artistId, String artist, String track,
			String contentId, String trend, String trackId, String prelistenUrl, String path) {
		this.id = id;
		this.type = type;
		this.pos = pos;
		this.image = image;
		this.artistId = artistId;
		this.artist = artist;
		this.track = track;
		this.contentId = contentId;
		this.trend = trend;
		this.trackId = trackId;
		this.prelistenUrl = prelistenUrl;
		this.path = path;
	}

	private static int toInt(String value, int missing) {
		try {
			return Integer.parseInt(value);
		} catch (NumberFormatException e) {
			return missing;
		}
	}

	public String getType() {
		return type;
	}

	public int getTrackId() {
		return toInt(trackId, -1);
	}

	public String getStringTrackId() {
		return trackId;
	}

	public String getTrack() {
		return track;
	}

	public String getArtist() {
		return artist;
	}

	public String getArtistId() {
		return artistId;
	}

	public String getImageUrl() {
		return image;
	}

	public int getPosition() {
		return toInt(pos, 0);
	}

	/** -1 when the list has no trend for the track. */
	public int getTrend() {
		return java.util.Arrays.asList(TRENDS).indexOf(trend);
	}

	public String getPrelistenUrl() {
		return prelistenUrl;
	}

	/** The list the track was taken from, e.g. "album_Name", sent on as optinfo. */
	public String getPath() {
		return path;
	}

	public String getTrackAvailable() {
		return trackAvailable;
	}

	public void setTrackAvailable(String trackAvailable) {
		this.trackAvailable = trackAvailable;
	}
}
