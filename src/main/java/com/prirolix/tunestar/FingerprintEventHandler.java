/*
 * Routes result bundles delivered to onMessageReceived back to the fingerprint activity, picking
 * the branch by the bundle's "action" int. An upload-file result is parsed into chart data, handed
 * to the activity and displayed. An add-wishlist result is parsed and updates the wishlist. A
 * bundle carrying a "reason" key is treated as a failure, which shows a short toast and logs an
 * error instead.
 */
package com.prirolix.tunestar;

import android.os.Bundle;
import android.widget.Toast;

import com.prirolix.tunestar.util.TuneStarXmlParser;

public class FingerprintEventHandler extends BaseHandler {
	
	private FingerprintActivity activity;
	
	public FingerprintEventHandler(FingerprintActivity activity){
		this.activity = activity;
	}
	
	@Override
	public void onMessageReceived(Bundle b) {
		
		if(b.getInt("action") == R.id.ACTION_UPLOAD_FILE){
			// Failure is decided by the presence of the "reason" key, not by its value, so a
			// bundle with an empty reason still takes the failure path.
			if(b.containsKey("reason"))
				getFingerprintFailed(b.getString("reason"));
			else
				getFingerprintOk(b.getString("xml"), b.getInt("action"));
		}
		
		if(b.getInt("action") == R.id.ACTION_ADD_WISHLIST){
			if(b.containsKey("reason"))
				addTrackFailed(b.getString("reason"));
			else
				addTrackOk(b.getString("xml"));
		}
	}
	

	private void getFingerprintOk(String xml, int action) {
		
		activity.setChartsData(TuneStarXmlParser.parseXmlFromFingerprint(xml, false));
		activity.displayFingerprints();
		
		TuneStar.log("--- getFingerprintOk: " + xml);
	}
	private void getFingerprintFailed(String reason) {
		
		// The fingerprint state is reset before the toast, so the activity is usable again even
		// though no data arrived.
		activity.resetFingerprint();
		Toast toast = Toast.makeText(activity.getContext(), "Failed to connect to fingerprint : " + reason, Toast.LENGTH_SHORT);
		toast.show();
		
		TuneStar.logError("--- getFingerprintFailed: " + reason);
	}
	private void addTrackOk(String xml) {
		
		activity.updateWishlist(TuneStarXmlParser.parseXmlFromAddTrack(xml));
		
		TuneStar.log("--- addTrackOk: " + xml);
	}
	private void addTrackFailed(String reason) {
		
		Toast toast = Toast.makeText(activity.getContext(), "Failed to update the wishlist : " + reason, Toast.LENGTH_SHORT);
		toast.show();
		
		TuneStar.logError("--- addTrackFailed: " + reason);
	}

}
