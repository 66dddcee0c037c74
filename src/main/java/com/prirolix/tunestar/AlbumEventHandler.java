/*
 * Routes request results to AlbumActivity by action code, for album lists and for artist album
 * lists. A bundle with a "reason" key is a failure, which is shown as a toast and logged.
 * Otherwise the "xml" string is parsed into entries and passed to setAlbumData, which sorts them
 * by name, and then to displayAlbums.
 */
package com.prirolix.tunestar;

import android.os.Bundle;
import android.widget.Toast;

import com.prirolix.tunestar.adapter.AlbumEntry;
import com.prirolix.tunestar.util.TuneStarXmlParser;

import java.util.ArrayList;

public class AlbumEventHandler extends BaseHandler {

	private AlbumActivity activity;

	public AlbumEventHandler(final AlbumActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onMessageReceived(final Bundle data) {
		// A failure is marked by the presence of the key, not by its value; a bundle whose action
		// matches neither code is ignored.
		if (data.getInt("action") == R.id.ACTION_GET_ALBUMS) {
			if (data.containsKey("reason")) {
				getAlbumFailed(data.getString("reason"));
			}
			else {
				getAlbumOk(data.getString("xml"));
			}
		}

		if (data.getInt("action") == R.id.ACTION_GET_ARTIST_ALBUMS) {
			if (data.containsKey("reason")) {
				getArtistAlbumsFailed(data.getString("reason"));
			}
			else {
				getArtistAlbumsOk(data.getString("xml"));
			}
		}

	}

	private void getAlbumOk(final String response) {
		// Parse XML and fill daata
		final ArrayList<AlbumEntry> list = TuneStarXmlParser.parseXmlFromAlbums(response);

		activity.setAlbumData(list);
		activity.displayAlbums();
		TuneStar.log("--- getAlbumOk: " + response);
	}

	private void getAlbumFailed(final String response) {
		final Toast toast = Toast.makeText(activity.getContext(), "Failed to get albums : " + response, Toast.LENGTH_SHORT);
		toast.show();
		TuneStar.logError("--- getAlbumFailed: " + response);
	}

	private void getArtistAlbumsOk(final String response) {
		// parse response
		final ArrayList<AlbumEntry> list = TuneStarXmlParser.parseXmlFromArtistAlbums(response);

		activity.setAlbumData(list);
		activity.displayAlbums();
		TuneStar.log("--- getArtistAlbumOk: " + response);
	}

	private void getArtistAlbumsFailed(final String response) {
		final Toast toast = Toast.makeText(activity.getContext(), "Failed to get artist albums : " + response,
				Toast.LENGTH_SHORT);
		toast.show();
		TuneStar.logError("--- getArtistAlbumsFailed: " + response);
	}

}
