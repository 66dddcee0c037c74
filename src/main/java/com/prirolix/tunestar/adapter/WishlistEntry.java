package com.prirolix.tunestar.adapter;

/**
 * A song of the wishlist. id is the wishlist row id the delete request takes.
 */
public class WishlistEntry {
	private String id, ts, artist, artistId, artistGid, track, trackId;

	public WishlistEntry(String id, String ts, String artist, String artistId, String artistGid, String track,
			String trackId) {
		this.id = id;
		this.ts = ts;
		this.artist = artist;
		this.artistId = artistId;
		this.artistGid = artistGid;
		this.track = track;
		this.trackId = trackId;
	}

	public int getId() {
		return AlbumEntry.toInt(id);
	}

	/** "yyyy-MM-dd HH:mm:ss", so text order is time order. */
	public String getTs() {
		return ts;
	}

	public String getArtist() {
		return artist;
	}

	public String getTrack() {
		return track;
	}

	public int getTrackId() {
		return AlbumEntry.toInt(trackId);
	}
}
