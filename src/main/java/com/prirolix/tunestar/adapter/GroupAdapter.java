package com.prirolix.tunestar.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.prirolix.tunestar.DownloadsGroupRow;
import com.prirolix.tunestar.R;

import java.util.ArrayList;

/**
 * Rows of the download groups: the group's name (an optinfo without its "album_" kind of prefix)
 * and one of its titles. The row's tag is the group key itself.
 */
public class GroupAdapter extends ArrayAdapter<DownloadsGroupRow> {

	private int layout;

	public GroupAdapter(Context ctx, int layout, ArrayList<DownloadsGroupRow> items) {
		super(ctx, layout, items);
		this.layout = layout;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		if (view == null)
			view = LayoutInflater.from(getContext()).inflate(layout, parent, false);
		DownloadsGroupRow row = getItem(position);
		view.findViewById(R.id.downloadsGroupRow).setTag(row.getArtist());
		String key = row.getArtist();
		((TextView) view.findViewById(R.id.textMidLine)).setText(key.matches("(album|genre|themen)_.*")
				? key.substring(key.indexOf('_') + 1) : key);
		((TextView) view.findViewById(R.id.textBottomLine)).setText(row.getSong());
		return view;
	}
}
