/*
 * Binds each FilterRow's description and check state to a recycled or newly inflated row view. The
 * radio button carries the position so that a click can be mapped back to its row, and the row's
 * status decides on every bind which button shows as checked.
 */
package com.prirolix.tunestar.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import com.prirolix.tunestar.FilterRow;
import com.prirolix.tunestar.R;

import java.util.ArrayList;

/**
 * Rows of the filter screen: the choice and its radio button, tagged with the position.
 */
public class FilterAdapter extends ArrayAdapter<FilterRow> {

	private int layout;

	public FilterAdapter(Context ctx, int layout, ArrayList<FilterRow> items) {
		super(ctx, layout, items);
		this.layout = layout;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		if (view == null)
			view = LayoutInflater.from(getContext()).inflate(layout, parent, false);
		FilterRow row = getItem(position);
		((TextView) view.findViewById(R.id.textFilter)).setText(row.description);
		RadioButton radio = (RadioButton) view.findViewById(R.id.rbFilter);
		radio.setTag(position);
		// Set from the row on every bind, because a recycled view would otherwise keep the
		// previous row's check.
		radio.setChecked(row.getStatus());
		return view;
	}
}
