/*
 * Enumerates three search order choices: song, album and artist.
 */
package com.prirolix.tunestar;

public enum SearchOrder {
	SONG,
	ALBUM,
	ARTIST;
}
