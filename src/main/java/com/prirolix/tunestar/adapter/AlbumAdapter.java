/*
 * Fills each album or genre row from its AlbumRow and inflates the layout only when the list
 * passes in no recycled view. The row remembers the view it is bound to, and the position set on
 * that view lets a click handler find the row again. The genre flag, fixed at construction,
 * decides whether ratings are shown at all.
 */
package com.prirolix.tunestar.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.prirolix.tunestar.AlbumRow;
import com.prirolix.tunestar.R;
import com.prirolix.tunestar.gui.AlbumCheckBox;

import java.util.ArrayList;

/**
 * Rows of the album and genre lists: cover, name, artist (or filter) and, for albums, the rating
 * as up to five stars. The row's onExploreClick carries its position as tag.
 */
public class AlbumAdapter extends ArrayAdapter<AlbumRow> {

	/**
	 * Star views from left to right; star i is shown only when the rating is greater than i.
	 */
	private static final int[] STARS = { R.id.star_left, R.id.star_center_left, R.id.star_center,
			R.id.star_center_right, R.id.star_right };

	private int layout;
	private boolean genre;

	public AlbumAdapter(Context ctx, int layout, ArrayList<AlbumRow> items, boolean genre) {
		super(ctx, layout, items);
		this.layout = layout;
		this.genre = genre;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		if (view == null)
			view = LayoutInflater.from(getContext()).inflate(layout, parent, false);
		AlbumRow row = getItem(position);
		// Recycled views move between rows, so each row records the view it was most recently
		// bound to.
		row.setView(view);
		view.findViewById(R.id.albumRow).setTag(position);
		((AlbumCheckBox) view.findViewById(R.id.cbAlbum)).setCover(row.getCoverUrl(), row.getCoverIndex());
		((TextView) view.findViewById(R.id.textMidLine)).setText(row.getSong());
		((TextView) view.findViewById(R.id.textBottomLine)).setText(row.getArtist());
		// Example: a rating of 3 shows stars 0, 1 and 2 and hides 3 and 4; a rating of 0 or less,
		// or any genre row, hides all five. Every star is set on each bind because a recycled view
		// keeps the previous row's visibility.
		for (int i = 0; i < STARS.length; i++)
			view.findViewById(STARS[i]).setVisibility(!genre && row.getRating() > i ? View.VISIBLE : View.INVISIBLE);
		return view;
	}
}
