package com.prirolix.tunestar.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.prirolix.tunestar.R;
import com.prirolix.tunestar.player.PlaylistEntry;

import java.util.ArrayList;

/**
 * Rows of the player's playlist: "artist - track", the current one highlighted, and a delete
 * button. Row and button report to the player view with the position as tag.
 */
public class PlaylistAdapter extends ArrayAdapter<PlaylistEntry> {

	private int layout;
	private View.OnClickListener listener;

	public PlaylistAdapter(Context ctx, int layout, ArrayList<PlaylistEntry> items, View.OnClickListener listener) {
		super(ctx, layout, items);
		this.layout = layout;
		this.listener = listener;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		if (view == null)
			view = LayoutInflater.from(getContext()).inflate(layout, parent, false);
		PlaylistEntry entry = getItem(position);
		for (int id : new int[] { R.id.playlistRow, R.id.btnDelete }) {
			View v = view.findViewById(id);
			v.setTag(position);
			v.setOnClickListener(listener);
		}
		TextView text = (TextView) view.findViewById(R.id.trackText);
		text.setText(entry.text);
		text.setTextColor(entry.selected ? Color.rgb(0xff, 0xc8, 0x3c) : Color.WHITE);
		return view;
	}
}
