/*
 * Routes answers from the web service to WishlistActivity according to the bundle's "action" code.
 * A bundle that carries "reason" marks a failure; otherwise its "xml" text is parsed by
 * TuneStarXmlParser. A loaded wishlist is stored and then shown in the activity's current order,
 * while the two delete answers pass either the reason or the parsed result on to the activity.
 */
package com.prirolix.tunestar;

import android.os.Bundle;
import android.widget.Toast;

import com.prirolix.tunestar.util.TuneStarXmlParser;

/**
 * Handles the data received from the TuneStar web-service for the wishlist.<br/><br/>
 *
 * <b>Actions</b>: ACTION_GET_WISHLIST, ACTION_DELETE_WISHLIST, ACTION_DELETE_N_WISHLIST
 */
public class WishlistEventHandler extends BaseHandler {

	private WishlistActivity activity;

	public WishlistEventHandler(WishlistActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onMessageReceived(Bundle bundle) {
		if (bundle.getInt("action") == R.id.ACTION_GET_WISHLIST) {
			// On failure the user sees a short toast and the reason is logged; this branch does
			// not replace the activity's wishlist data.
			if (bundle.containsKey("reason")) {
				Toast.makeText(activity.getContext(), "Failed to load the wishlist : " + bundle.getString("reason"),
						Toast.LENGTH_SHORT).show();
				TuneStar.logError("--- getWishlistFailed: " + bundle.getString("reason"));
			} else {
				// The data is set first so that the display call that follows works on the new
				// list.
				activity.setWishlistData(TuneStarXmlParser.parseXmlFromWishlist(bundle.getString("xml")));
				activity.displayWishlist(false, activity.getActualOrder());
			}
		}
		// A failed delete still answers, so that its request leaves the queue.
		if (bundle.getInt("action") == R.id.ACTION_DELETE_WISHLIST) {
			activity.setDeleteWishlist(bundle.containsKey("reason") ? bundle.getString("reason")
					: TuneStarXmlParser.parseXmlFromDeleteTrack(bundle.getString("xml")));
		}
		// Same pattern as the single delete, but the answer is read with the delete-all parser.
		if (bundle.getInt("action") == R.id.ACTION_DELETE_N_WISHLIST) {
			activity.setDeleteNWishlist(bundle.containsKey("reason") ? bundle.getString("reason")
					: TuneStarXmlParser.parseXmlFromDeleteAll(bundle.getString("xml")));
		}
	}
}
