package com.prirolix.tunestar.adapter;

/**
 * A genre or theme; the parser fills only id, cover and name.
 */
public class GenreEntry extends AlbumEntry {

	public GenreEntry(String id, String type, String pos, String image, String artistId, String artist, String name,
			String rating, String referenceId) {
		super(id, type, pos, image, artistId, artist, name, rating, referenceId);
	}

	public int getId() {
		return getEntryId();
	}
}
