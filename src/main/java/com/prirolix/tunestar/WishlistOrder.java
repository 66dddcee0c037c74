package com.prirolix.tunestar;

/**
 * Sort orders of the wishlist; the active one is shared through TuneStar.actualWishlistOrder.
 */
public enum WishlistOrder {
	DATUM, INTERPRET, TITEL
}
