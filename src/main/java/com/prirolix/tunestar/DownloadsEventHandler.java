/*
 * Routes transceiver results for DownloadsActivity by the bundle's "action" id through an else-if
 * chain. Besides the delete and download cases shared with the detail screen, it loads the
 * downloads list, handles delete-all, and tracks running downloads in activity.currentDownloads,
 * an array of song ids. The listLoaded flag, set once the list has been parsed, decides whether a
 * running-downloads update can redraw at once. When a download finishes, its song is marked
 * downloaded and its row's progress bar is swapped back for the download button. Its id is then
 * removed from currentDownloads, and the adapter is rebuilt at the same scroll position.
 */
package com.prirolix.tunestar;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import com.prirolix.tunestar.adapter.DownloadsAdapter;
import com.prirolix.tunestar.adapter.DownloadsEntry;
import com.prirolix.tunestar.util.TuneStarXmlParser;

import java.util.Iterator;

/**
 * 	Handles the data received from the TuneStar web-service.<br/><br/>
 * 
 * 	<b>Actions</b>: ACTION_CURRENT_DOWNLOADS, ACTION_DELETE_TRACK, ACTION_DOWNLOAD_FINISHED, ACTION_DOWNLOAD_TRACK,
 * 					ACTION_DELETE_ALL, ACTION_GET_DOWNLOADS
 */
public class DownloadsEventHandler extends BaseHandler {
	
    private DownloadsActivity activity;

	public DownloadsEventHandler(DownloadsActivity activity) {
		this.activity = activity;
	}
	
	/**
	 * Lets the same handler be pointed at another activity instance, so later messages update that
	 * one.
	 */
	void setActivity(DownloadsActivity activity) {
		this.activity = activity;
	}
	
	public void onMessageReceived(Bundle bundle) {
        if (bundle.getInt("action") == R.id.ACTION_GET_DOWNLOADS) {
        	if (bundle.containsKey("reason")) {
        		getDownloadsFailed(bundle.getString("reason"));
        	} else {
        		getDownloadsOk(bundle.getString("xml"));
        	}
        } else if (bundle.getInt("action") == R.id.ACTION_DELETE_TRACK) {
			if (bundle.containsKey("reason")) {
				deleteTrackFailed(bundle.getString("reason"), bundle.getInt("songId"));
			} else {
        		deleteTrackReceived(bundle.getString("xml"), bundle.getInt("songId"));
			}
		} else if (bundle.getInt("action") == R.id.ACTION_DOWNLOAD_TRACK) {
			if (bundle.containsKey("reason")) {
				downloadTrackFailed(bundle.getString("reason"));
			} else {
				downloadTrackReceived(bundle.getString("xml"));
			}	
		} else if (bundle.getInt("action") == R.id.ACTION_DELETE_ALL) {
        	if (bundle.containsKey("reason")) {
        		deleteAllFailed(bundle.getString("reason"));
        	} else {
        		deleteAllReceived(bundle.getString("xml"));
        	}
        } else if (bundle.getInt("action") == R.id.ACTION_DOWNLOAD_FINISHED) {
        	// Status 1 means failure and is only logged; any other value counts as success.
        	int downloadStatus = bundle.getInt("downloadStatus");
			if (downloadStatus == 1) {
				downloadFailed(bundle.getInt("songId"));
			} else {
				downloadOk(bundle.getInt("songId"), bundle.getString("file"));
			}
        } else if (bundle.getInt("action") == R.id.ACTION_CURRENT_DOWNLOADS) {
    		int[] currentDownloads = bundle.getIntArray("songIds");
    		TuneStar.log("--- current downloads: " + currentDownloads.length);
    		// Before the list has loaded, the array is only stored on the activity, and the list
    		// is drawn later by getDownloadsOk.
    		activity.currentDownloads = currentDownloads;
    		if (activity.listLoaded) activity.displayDownloads(true);
        }
	}
	
	private void getDownloadsOk(String xml) {
		activity.setDownloadsData(TuneStarXmlParser.parseXmlFromDownloads(xml));
		// listLoaded is set before displaying, so later running-downloads updates redraw
		// immediately.
		activity.listLoaded = true;
		activity.displayDownloads(false);
		
		TuneStar.log("--- getDownloadsOk: " + xml);
	}
	
	private void getDownloadsFailed(String reason) {
		TuneStar.logError("--- getDownloadsFailed: " + reason);
		// Failure is reported through TuneStar.toast rather than a Toast built on the activity
		// context.
		TuneStar.toast("getDownloadsFailed: " + reason);
	}
	
	private void deleteTrackReceived(String xml, int songId) {
		activity.setDeleteTrack(TuneStarXmlParser.parseXmlFromDeleteTrack(xml), songId);

		TuneStar.log("--- deleteTrackReceived: " + xml);
	}
	
	private void deleteTrackFailed(String reason, int songId) {
		TuneStar.logError("--- deleteTrackFailed: " + reason);
		// The failure reason goes to setDeleteTrack in place of a parsed reply, so the activity
		// gets a result for songId either way.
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
    	// Only the first entry whose songId matches is updated.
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
    	
    	// After the credit update, a further downloadTrack call is sent for the song with 1 as the
    	// last argument.
    	activity.transceiver.downloadTrack(TuneStarUser.user.getZeeZeeId(), "YOUR_DOWNLOAD_SECRET", songId, 1);
    	
		Iterator<DownloadsRow> rowIter = activity.items.iterator();
		while (rowIter.hasNext()) {
			DownloadsRow row = rowIter.next();
			if (row.getSongId() == songId) {
				row.setDownloaded(true);
				// A row with a live view is updated in place. Either way a song reported as
				// running is removed from the running downloads and the list is redrawn.
				if (row.getView() != null) {
			    	ProgressBar progressBar = (ProgressBar) row.getView().findViewById(R.id.progressBarListen);
			    	progressBar.setVisibility(View.INVISIBLE);
					Button downloadButton = (Button) row.getView().findViewById(R.id.btnDownload);
					downloadButton.setVisibility(View.VISIBLE);
				}
				if (activity.isInProgress(songId)) {
					// drop the finished song from the list of running downloads
					int[] currentTempDownloads = activity.currentDownloads;
					// The new array is one slot smaller and filled with every other id: with [4,
					// 7, 9] and songId 7, it becomes [4, 9].
					activity.currentDownloads = new int[currentTempDownloads.length-1];
					int i = 0;
					for (int n : currentTempDownloads) {
						if (n != songId) {
							activity.currentDownloads[i++] = n;
						}
					}
					activity.displayDownloads(false);
				}
				break;
			}
		}	        	
    	// Saved before setListAdapter and restored afterwards, so rebuilding the adapter keeps the
    	// list at the same scroll position.
    	int first = activity.getListView().getFirstVisiblePosition();
    	DownloadsAdapter adapter = new DownloadsAdapter(activity, R.layout.download_row, activity.items, activity, activity, false);
    	activity.setListAdapter(adapter);
    	activity.getListView().setSelection(first);
	}
	
	private void downloadFailed(int songId) {
		TuneStar.logError("--- downloadFailed: " + songId);
	}
	
	private void deleteAllReceived(String xml) {
		// The delete-all reply is parsed and the result passed to setDeleteAll; a failure is only
		// logged.
		activity.setDeleteAll(TuneStarXmlParser.parseXmlFromDownloadTrack(xml));
		TuneStar.log("--- deleteAllReceive: " + xml);
	}
	
	private void deleteAllFailed(String reason) {
		TuneStar.logError("--- deleteAllFailed: " + reason);
	}
}
