/*
 * Routes the Bundle results of network requests made from SearchActivity back into that activity.
 * onMessageReceived picks the outcome by the "action" int, and the presence of a "reason" key
 * marks a failure. On success the "xml" string is parsed with TuneStarXmlParser and the result is
 * handed to the activity; on failure a toast is shown and the reason is logged. Search and filter
 * results also redraw the list in the activity's current order.
 */
package com.prirolix.tunestar;

import android.os.Bundle;
import android.widget.Toast;

import com.prirolix.tunestar.util.TuneStarXmlParser;

public class SearchEventHandler extends BaseHandler {
	private SearchActivity activity;

	public SearchEventHandler(SearchActivity activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void onMessageReceived(Bundle data) {
		if (data.getInt("action") == R.id.ACTION_GET_SEARCH) {
			if (data.containsKey("reason")) {
				getSearchFailed(data.getString("reason"));
			} else {
				getSearchOk(data.getString("xml"), data.getInt("action"));
			}
		}
		if (data.getInt("action") == R.id.ACTION_FILTER_SEARCH) {
			if (data.containsKey("reason")) {
				filterSearchFailed(data.getString("reason"));
			} else {
				filterSearchOk(data.getString("xml"), data.getInt("action"));
			}
		}
		if (data.getInt("action") == R.id.ACTION_ADD_WISHLIST) {
			if (data.containsKey("reason")) {
				addTrackFailed(data.getString("reason"));
			} else {
				addTrackOk(data.getString("xml"));
			}
		}
		if (data.getInt("action") == R.id.ACTION_ADD_N_WISHLIST) {
			if (data.containsKey("reason")) {
				addNTrackFailed(data.getString("reason"));
			} else {
				addNTrackOk(data.getString("xml"));
			}
		}
		if (data.getInt("action") == R.id.ACTION_ADD_SALES) {
			if (data.containsKey("reason")) {
				addSalesFailed(data.getString("reason"));
			} else {
				addSalesOk(data.getString("xml"));
			}
		}
	}

	/**
	 * Differs from filterSearchOk only in the false flag passed to setSearchData; both then redraw
	 * with activity.getOrder().
	 */
	private void getSearchOk(String xml, int action) {
		activity.setSearchData(TuneStarXmlParser.parseXmlFromSearch(xml), false);
		activity.displaySearch(false, activity.getOrder());
	}

	private void getSearchFailed(String reason) {
		Toast toast = Toast.makeText(activity.getContext(),
				"Failed to load search : " + reason, Toast.LENGTH_SHORT);
		toast.show();

		TuneStar.logError("--- getSearchFailed: " + reason);
	}

	private void filterSearchOk(String xml, int action) {
		activity.setSearchData(TuneStarXmlParser.parseXmlFromSearch(xml), true);
		activity.displaySearch(false, activity.getOrder());
	}

	private void filterSearchFailed(String reason) {
		Toast toast = Toast.makeText(activity.getContext(),
				"Failed to filter search : " + reason, Toast.LENGTH_SHORT);
		toast.show();

		TuneStar.logError("--- filterSearchFailed: " + reason);
	}

	/**
	 * Single and multiple wishlist additions share one parser but go to updateWishlist and
	 * updateNWishlist respectively.
	 */
	private void addTrackOk(String xml) {
		activity.updateWishlist(TuneStarXmlParser.parseXmlFromAddTrack(xml));
		TuneStar.log("--- addTrackOk: " + xml);
	}

	private void addTrackFailed(String reason) {
		Toast toast = Toast.makeText(activity.getContext(),
				"Failed to update the wishlist : " + reason, Toast.LENGTH_SHORT);
		toast.show();

		TuneStar.logError("--- addTrackFailed: " + reason);
	}

	private void addNTrackOk(String xml) {
		activity.updateNWishlist(TuneStarXmlParser.parseXmlFromAddTrack(xml));
		TuneStar.log("--- addNTrackOk: " + xml);
	}

	private void addNTrackFailed(String reason) {
		Toast toast = Toast.makeText(activity.getContext(),
				"Failed to update the wishlist : " + reason, Toast.LENGTH_SHORT);
		toast.show();

		TuneStar.logError("--- addTrackFailed: " + reason);
	}

	/**
	 * The sales reply is read with parseXmlFromNickName before being passed to setSalesResponse.
	 */
	private void addSalesOk(String xml) {
		activity.setSalesResponse(TuneStarXmlParser.parseXmlFromNickName(xml));
		TuneStar.log("--- addNTrackOk: " + xml);
	}

	private void addSalesFailed(String reason) {
		Toast toast = Toast.makeText(activity.getContext(),
				"Failed to update sales : " + reason, Toast.LENGTH_SHORT);
		toast.show();

		TuneStar.logError("--- addSalesFailed: " + reason);
	}
}
