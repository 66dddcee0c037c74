/*
 * Routes transceiver results for ChartsActivity by the bundle's "action" id. For each action, a
 * "reason" key marks failure; otherwise the "xml" key carries the web-service reply. Successes are
 * parsed with TuneStarXmlParser and pushed into the activity, while failures show a short toast
 * and log an error. A preview result instead names a file in the external TuneStar/Preview
 * directory, which is opened and handed to the activity's media player; resetMediaPlayer is called
 * if the request or the file open fails.
 */
package com.prirolix.tunestar;

import android.os.Bundle;
import android.os.Environment;
import android.widget.Toast;

import com.prirolix.tunestar.util.TuneStarXmlParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * 	Handles the data received from the TuneStar web-service.<br/><br/>
 * 
 * 	<b>Actions</b>: ACTION_GET_PREVIEW, ACTION_GET_CHARTS, ACTION_ADD_WISHLIST, ACTION_ADD_N_WISHLIST,
 * 					ACTION_ADD_SALES
 */
public class ChartsEventHandler extends BaseHandler {
	
    private ChartsActivity activity;

	public ChartsEventHandler(ChartsActivity activity) {
		this.activity = activity;
	}
	
	public void onMessageReceived(Bundle bundle) {
		// The action checks are separate ifs, each testing the same int, so a bundle is handled by
		// whichever branch has the matching id.
		if (bundle.getInt("action") == R.id.ACTION_GET_CHARTS) {
        	if (bundle.containsKey("reason")) {
        		getChartsFailed(bundle.getString("reason"));
        	} else {
        		getChartsOk(bundle.getString("xml"), bundle.getInt("action"));
        	}
        }
		if (bundle.getInt("action") == R.id.ACTION_ADD_WISHLIST) {
        	if (bundle.containsKey("reason")) {
        		addTrackFailed(bundle.getString("reason"));
        	} else {
        		addTrackOk(bundle.getString("xml"));
        	}        	
        }
		if (bundle.getInt("action") == R.id.ACTION_ADD_N_WISHLIST) {
        	if (bundle.containsKey("reason")) {
        		addNTrackFailed(bundle.getString("reason"));
        	} else {
        		addNTrackOk(bundle.getString("xml"));
        	}        	
        }
		if (bundle.getInt("action") == R.id.ACTION_ADD_SALES) {
			if (bundle.containsKey("reason")) {
        		addSalesFailed(bundle.getString("reason"));
        	} else {
        		addSalesOk(bundle.getString("xml"));
        	}			
		}
		if (bundle.getInt("action") == R.id.ACTION_GET_PREVIEW) {
			if (bundle.containsKey("reason")) {
        		TuneStar.log("--- getPrelistenFailed: " + bundle.getString("reason"));
        		activity.resetMediaPlayer(bundle.getString("reason"));
        	} else {
        		// The directory is the external storage root plus "/TuneStar/Preview", and the
        		// "file" value is resolved relative to it.
        		File fileDirectory = new File(Environment.getExternalStorageDirectory() + "/TuneStar/Preview");
        		File file = new File(fileDirectory, bundle.getString("file"));
        		FileInputStream fis;
				try {
					// The open stream is passed to startMediaPlayer and not closed here. A missing
					// file raises FileNotFoundException, which is an IOException, and so takes the
					// reset path.
					fis = new FileInputStream(file);
					activity.startMediaPlayer(fis, file);
				} catch (IOException e) {
					TuneStar.log("--- getPrelistenFailed: " + e.toString());
					activity.resetMediaPlayer(e.toString());
				}
        	}
		}
	}
	
	private void getChartsOk(String xml, int action) {
		activity.setChartsData(TuneStarXmlParser.parseXmlFromCharts(xml));
		// Redisplaying with activity.getOrder() keeps the user's current chart ordering after new
		// data arrives.
		activity.displayCharts(false, activity.getOrder());

		TuneStar.log("--- getChartsOk: " + xml);
	}
	
	private void getChartsFailed(String reason) {
		Toast toast = Toast.makeText(activity.getContext(), "Failed to load charts : " + reason, Toast.LENGTH_SHORT);
		toast.show();
		TuneStar.logError("--- getChartsFailed: " + reason);
	}
	
	
	private void addTrackOk(String xml) {
		String addTrack = TuneStarXmlParser.parseXmlFromAddTrack(xml);
		// The parsed string from the add-track reply goes to updateWishlist; addNTrackOk parses
		// the same way but calls updateNWishlist.
		activity.updateWishlist(addTrack);
		
		TuneStar.log("--- addTrackOk: " + xml);
	}
	
	private void addTrackFailed(String reason) {
		Toast toast = Toast.makeText(activity.getContext(), "Failed to update the wishlist : " + reason, Toast.LENGTH_SHORT);
		toast.show();
		TuneStar.logError("--- addTrackFailed: " + reason);
	}
	
	private void addNTrackOk(String xml) {
		String addTrack = TuneStarXmlParser.parseXmlFromAddTrack(xml);
		activity.updateNWishlist(addTrack);
		
		TuneStar.log("--- addNTrackOk: " + xml);
	}
	
	private void addNTrackFailed(String reason) {
		Toast toast = Toast.makeText(activity.getContext(), "Failed to update the wishlist : " + reason, Toast.LENGTH_SHORT);
		toast.show();
		TuneStar.logError("--- addTrackFailed: " + reason);
	}
	
	private void addSalesOk(String xml) {
		String nickName = TuneStarXmlParser.parseXmlFromNickName(xml);
		// The sales reply is parsed for a nickname, which is handed to setSalesResponse.
		activity.setSalesResponse(nickName);
		
		TuneStar.log("--- addNTrackOk: " + xml);		
	}
	
	private void addSalesFailed(String reason) {
		Toast toast = Toast.makeText(activity.getContext(), "Failed to update sales : " + reason, Toast.LENGTH_SHORT);
		toast.show();
		TuneStar.logError("--- addSalesFailed: " + reason);
	}
}
