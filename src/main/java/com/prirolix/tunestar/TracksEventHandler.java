/*
 * Turns each reply Bundle into a call on TracksActivity. A "reason" key marks a failure of any
 * action. Otherwise the "xml" is parsed by action: album tracks and genre or theme lists go to
 * setTracks with the activity's path, and single and batch wishlist replies go to updateWishlist
 * and updateNWishlist.
 */
package com.prirolix.tunestar;

import android.os.Bundle;
import android.widget.Toast;

import com.prirolix.tunestar.util.TuneStarXmlParser;

/**
 * Handles the replies for TracksActivity: an album's tracks (ACTION_GET_TRACKS), a genre's or
 * theme's list (ACTION_GET_CHARTS) and the wishlist records.
 */
public class TracksEventHandler extends BaseHandler {

	private TracksActivity activity;

	public TracksEventHandler(TracksActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onMessageReceived(Bundle bundle) {
		int action = bundle.getInt("action");
		// The failure check comes before the action dispatch, so it covers every request.
		if (bundle.containsKey("reason")) {
			Toast.makeText(activity, "Failed to load the tracks : " + bundle.getString("reason"), Toast.LENGTH_SHORT).show();
			TuneStar.logError("--- tracks request failed: " + bundle.getString("reason"));
			// A failed single record must still leave processingRowsQueue; otherwise the next
			// reply would be paired with this entry.
			if (action == R.id.ACTION_ADD_WISHLIST)
				activity.processingRowsQueue.removeFirst();
			// The spinner is reset whichever request failed.
			activity.setButtonInfo(true);
		} else if (action == R.id.ACTION_GET_TRACKS) {
			activity.setTracks(TuneStarXmlParser.parseXmlFromTracks(activity.getPath(), bundle.getString("xml")));
		} else if (action == R.id.ACTION_GET_CHARTS) {
			activity.setTracks(TuneStarXmlParser.parseXmlFromGenreTracks(activity.getPath(), bundle.getString("xml")));
		} else if (action == R.id.ACTION_ADD_WISHLIST) {
			activity.updateWishlist(TuneStarXmlParser.parseXmlFromAddTrack(bundle.getString("xml")));
		} else if (action == R.id.ACTION_ADD_N_WISHLIST) {
			activity.updateNWishlist(TuneStarXmlParser.parseXmlFromAddTrack(bundle.getString("xml")));
		}
	}
}
