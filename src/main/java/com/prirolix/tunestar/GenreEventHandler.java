/*
 * Delivers get-genre responses to GenreActivity. On success the XML is parsed with the bundle's
 * "category" into genre entries, which are stored and displayed. A "reason" key marks failure,
 * which shows a short toast and logs an error. Bundles with any other action are ignored.
 */
package com.prirolix.tunestar;

import android.os.Bundle;
import android.widget.Toast;

import com.prirolix.tunestar.util.TuneStarXmlParser;

public class GenreEventHandler extends BaseHandler {
	
	private GenreActivity activity;

	
	public GenreEventHandler(GenreActivity activity){
		this.activity = activity;
	}

	
	@Override
	public void onMessageReceived(Bundle b) {
		
		if(b.getInt("action") == R.id.ACTION_GET_GENRE){
			
			String category = b.getString("category");
			
			if(b.containsKey("reason"))
				getGenreFailed(b.getString("reason"));
			else
				getGenreOk(b.getString("xml"), category);
		}
	}
	
	
	private void getGenreOk(String xml, String category) {
		
		activity.setGenreData( TuneStarXmlParser.parseXmlFromGenre(xml, category) );
		activity.displayGenre();
		
		TuneStar.log("--- getGenreOk: " + xml);
	}
	/**
	 * Neither setGenreData nor displayGenre runs here, so the previous list stays and the activity
	 * keeps its progress indicator showing.
	 */
	private void getGenreFailed(String reason) {
		
		Toast toast = Toast.makeText(activity.getContext(), "Failed to get genre : " + reason, Toast.LENGTH_SHORT);
		toast.show();
		
		TuneStar.logError("--- getAlbumFailed: " + reason);
	}

}
