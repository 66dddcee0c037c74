/*
 * Sort orders for the album list, kept across visits in TuneStar.
 */
package com.prirolix.tunestar;

public enum AlbumOrder {
	ABC,
	POSITION,
	BELIEBT
}
