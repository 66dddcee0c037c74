/*
 * Loads the tracks of an album, genre or theme on a resume while the list is still empty, and
 * shows them through TrackListActivity. The reply arrives through TracksEventHandler in setTracks.
 * The intent's extras decide everything: "genre" or "theme" selects the genre request, otherwise
 * the album request uses "title" and "id". The back key reopens a screen chosen by
 * "interpretSearch", "search" or the list kind. path is the list name that TracksEventHandler
 * hands to the parser for the entries.
 */
package com.prirolix.tunestar;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.TextView;

import com.prirolix.tunestar.adapter.ChartsEntry;
import com.prirolix.tunestar.gui.Rotate3dAnimation;
import com.prirolix.tunestar.http.Transceiver;

import java.util.ArrayList;

/**
 * The tracks of an album, genre or theme, opened from the album, genre or search screen, which
 * it starts again (with ACTION_RETURN) when left. Recorded tracks carry the list as optinfo:
 * "album_", "genre_" or "themen_" and its name.
 */
public class TracksActivity extends TrackListActivity {

	private TracksEventHandler handler;
	private String path;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.tracks);
		handler = new TracksEventHandler(this);
		transceiver = new Transceiver(this);
		setViews(R.id.trackTitle);
		String title = getIntent().getStringExtra("title");
		((TextView) findViewById(R.id.trackTitle)).setText(title);
		coverIndex = getIntent().getIntExtra("cover", -1);
		// For example, title "Rock" gives "genre_Rock" with the "genre" extra, "themen_Rock" with
		// "theme", and "album_Rock" otherwise.
		path = (isGenreList() ? (getIntent().hasExtra("genre") ? "genre_" : "themen_") : "album_") + title;
		// The screen turns in from 270 to 360 degrees; the back key turns it out from 360 to 270.
		Rotate3dAnimation rotation = new Rotate3dAnimation(270, 360, 250, 250, 0, false);
		rotation.setDuration(450);
		rootView.startAnimation(rotation);
	}

	private boolean isGenreList() {
		return getIntent().hasExtra("genre") || getIntent().hasExtra("theme");
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Loading happens only while chartsData is empty, so returning from another screen does
		// not reload. The spinner stays until showRows resets it.
		if (chartsData.isEmpty()) {
			setButtonInfo(false);
			int id = getIntent().getIntExtra("id", 0);
			// A genre or theme is requested as its id plus ".xml", so id 42 gives "42.xml",
			// answered as ACTION_GET_CHARTS. An album is requested by title and id.
			if (isGenreList())
				transceiver.getList("getGenreTracks", R.id.ACTION_GET_CHARTS, id + ".xml");
			else
				transceiver.getAlbumTracks(getIntent().getStringExtra("title"), id);
		}
	}

	String getPath() {
		return path;
	}

	/** The album's tracks with its release date, or the tracks of the genre or theme. */
	public void setTracks(ArrayList<ChartsEntry> tracks) {
		chartsData = tracks;
		// The date is looked up with the id as a string key, and a missing id extra gives "0". It
		// is shown only for albums with a known date.
		String date = TuneStar.albumReleaseDates.get("" + getIntent().getIntExtra("id", 0));
		if (!isGenreList() && date != null)
			((TextView) findViewById(R.id.textDate)).setText("Erschienen: " + date);
		// Passing false keeps marks that still match an entry.
		showRows(tracks, false);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode != KeyEvent.KEYCODE_BACK)
			return super.onKeyDown(keyCode, event);
		Rotate3dAnimation rotation = new Rotate3dAnimation(360, 270, 250, 250, 0, false);
		rotation.setDuration(450);
		rootView.startAnimation(rotation);
		Intent intent;
		// The targets are checked in this order: "interpretSearch", then "search", then the list
		// kind. The search text is passed on whenever the extra is present.
		if (getIntent().hasExtra("interpretSearch")) {
			intent = new Intent(this, AlbumActivity.class).putExtra("interpretSearch", true)
					.putExtra("album", getIntent().getStringExtra("album"));
		} else if (getIntent().hasExtra("search")) {
			intent = new Intent(this, SearchActivity.class);
		} else {
			intent = new Intent(this, isGenreList() ? GenreActivity.class : AlbumActivity.class);
		}
		if (getIntent().hasExtra("search"))
			intent.putExtra("search", getIntent().getStringExtra("search"));
		intent.putExtra("action", R.id.ACTION_RETURN);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(intent);
		finish();
		return true;
	}

	String helpTitle() {
		return "Titel";
	}

	String helpPage() {
		return "trackshelp.html";
	}

	public Handler getHandler() {
		return handler;
	}
}
