/*
 * Binds each MemberType of the fixed array to the ButtonMember in its row and inflates the layout
 * only when no view is recycled.
 */
package com.prirolix.tunestar.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.prirolix.tunestar.MembershipActivity;
import com.prirolix.tunestar.R;
import com.prirolix.tunestar.gui.ButtonMember;

/**
 * Rows of the Free/Premium table, each a ButtonMember tagged with its position.
 */
public class MemberAdapter extends ArrayAdapter<MembershipActivity.MemberType> {

	private int layout;

	public MemberAdapter(MembershipActivity ctx, int layout, MembershipActivity.MemberType[] items) {
		super(ctx, layout, items);
		this.layout = layout;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		if (view == null)
			view = LayoutInflater.from(getContext()).inflate(layout, parent, false);
		ButtonMember row = (ButtonMember) view.findViewById(R.id.memberRow);
		// The type is set on every bind because a recycled button still holds the previous one;
		// the position tag lets a click handler look the type up in the same array.
		row.setMemberType(getItem(position));
		row.setTag(position);
		return view;
	}
}
