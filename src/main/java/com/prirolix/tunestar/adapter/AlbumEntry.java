package com.prirolix.tunestar.adapter;

/**
 * One album of an album list, as the parser reads it.
 */
public class AlbumEntry {
	private String id, type, pos, image, artistId, artist, name, rating, referenceId;

	public AlbumEntry(String id, String type, String pos, String image, String artistId, String artist, String name,
			String rating, String referenceId) {
		this.id = id;
		this.type = type;
		this.pos = pos;
		this.image = image;
		this.artistId = artistId;
		this.artist = artist;
		this.name = name;
		this.rating = rating;
		this.referenceId = referenceId;
	}

	/** A value the server left out or sent as text counts as 0. */
	static int toInt(String value) {
		try {
			return Integer.parseInt(value);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public String getAlbum() {
		return name;
	}

	public String getArtist() {
		return artist;
	}

	public String getImageUrl() {
		return image;
	}

	public String getRating() {
		return rating;
	}

	public int getPosition() {
		return toInt(pos);
	}

	public int getAlbumId() {
		return toInt(referenceId);
	}

	int getEntryId() {
		return toInt(id);
	}
}
