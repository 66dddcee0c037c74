/*
 * Routes transceiver results for DownloadsDetailActivity through an if/else chain on the bundle's
 * "action" id. A delete result, whether a parsed reply or a failure reason, goes to setDeleteTrack
 * with its songId. Download-request replies are only logged. A finished download with status 1 is
 * only logged as failed. Any other status marks the song downloaded in both downloadsData and the
 * row list, updates credit, sends a further downloadTrack call with 1 as the last argument, and
 * rebuilds the list adapter.
 */
package com.prirolix.tunestar;

import android.os.Bundle;

import com.prirolix.tunestar.adapter.DownloadsAdapter;
import com.prirolix.tunestar.adapter.DownloadsEntry;
import com.prirolix.tunestar.util.TuneStarXmlParser;

import java.util.Iterator;

/**
 * 	Handles the data received from the TuneStar web-service.<br/><br/>
 * 
 * 	<b>Actions</b>: ACTION_DELETE_TRACK, ACTION_DOWNLOAD_FINISHED, ACTION_DOWNLOAD_TRACK
 */
public class DetailEventHandler extends BaseHandler {
	
    private DownloadsDetailActivity activity;

	public DetailEventHandler(DownloadsDetailActivity activity) {
		this.activity = activity;
	}
	
	/**
	 * Lets the same handler be pointed at another activity instance, so later messages update that
	 * one.
	 */
	void setActivity(DownloadsDetailActivity activity) {
		this.activity = activity;
	}
	
	public void onMessageReceived(Bundle bundle) {
		if (bundle.getInt("action") == R.id.ACTION_DELETE_TRACK) {
			if (bundle.containsKey("reason")) {
				deleteTrackFailed(bundle.getString("reason"), bundle.getInt("songId"));
			} else {
        		deleteTrackReceived(bundle.getString("xml"), bundle.getInt("songId"));        		
			}
		} else {
			if (bundle.getInt("action") == R.id.ACTION_DOWNLOAD_TRACK) {
				if (bundle.containsKey("reason")) {
					downloadTrackFailed(bundle.getString("reason"));
				} else {
					downloadTrackReceived(bundle.getString("xml"));
				}	
			}
			else {
				if (bundle.getInt("action") == R.id.ACTION_DOWNLOAD_FINISHED) {
    				// Only status 1 counts as failure; every other value takes the success path.
    				if (bundle.getInt("downloadStatus") == 1) {
    					downloadFailed(bundle.getInt("songId"));
    				} else {
    					downloadOk(bundle.getInt("songId"), bundle.getString("file"));
    				}
				}
			}
		}
	}
	
	private void deleteTrackReceived(String xml, int songId) {
		activity.setDeleteTrack(TuneStarXmlParser.parseXmlFromDeleteTrack(xml), songId);

		TuneStar.log("--- deleteTrackReceived: " + xml);
	}
	
	private void deleteTrackFailed(String reason, int songId) {
		TuneStar.logError("--- deleteTrackFailed: " + reason);
		activity.setDeleteTrack(reason, songId);
	}
	
	private void downloadTrackReceived(String xml) {
		TuneStar.log("--- downloadTrackReceive: " + xml);
	}
	
	private void downloadTrackFailed(String reason) {
		TuneStar.logError("--- downloadTrackFailed: " + reason);
	}
	
	private void downloadOk(int songId, String file) {
		TuneStar.log("--- downloadOk: " + songId + ", file: " + file);

    	// The loops stop at the first entry and the first row whose songId matches.
    	Iterator<DownloadsEntry> iter = activity.downloadsData.iterator();
		while (iter.hasNext()) {
			DownloadsEntry entry = iter.next();
			if (entry.getSongId() == songId) {
				entry.setFile(file);
				entry.setDownloaded(true);
				break;
			}
		}
    	activity.updateCredit();
    	
    	activity.transceiver.downloadTrack(TuneStarUser.user.getZeeZeeId(), "YOUR_DOWNLOAD_SECRET", songId, 1);
    	
		Iterator<DownloadsRow> rowIter = activity.items.iterator();
		while (rowIter.hasNext()) {
			DownloadsRow row = rowIter.next();
			if (row.getSongId() == songId) {
				row.setDownloaded(true);
				break;
			}
		}	        	
    	// The first visible position is saved before the new adapter is set and restored
    	// afterwards, so the list keeps its scroll position.
    	int first = activity.getListView().getFirstVisiblePosition();
    	DownloadsAdapter adapter = new DownloadsAdapter(activity, R.layout.download_row, activity.items, activity, activity, false);
    	activity.setListAdapter(adapter);
    	activity.getListView().setSelection(first);
	}
		
	private void downloadFailed(int songId) {
		TuneStar.logError("--- downloadFailed: " + songId);
	}	
}
