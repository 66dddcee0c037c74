/*
 * Binds each WishlistRow to a recycled or newly inflated view and stores that view in the row, so
 * code that holds the row can reach its widgets. The row view, the delete button and the cover
 * check box all get the position; only the check box gets a listener here, the one passed to the
 * constructor.
 */
package com.prirolix.tunestar.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.prirolix.tunestar.R;
import com.prirolix.tunestar.WishlistRow;
import com.prirolix.tunestar.gui.AlbumCheckBox;

import java.util.ArrayList;

/**
 * Rows of the wishlist: check box cover, title, artist and a delete button, each tagged with the
 * row's position.
 */
public class WishlistAdapter extends ArrayAdapter<WishlistRow> {

	private int layout;
	private AlbumCheckBox.OnAlbumCheckBoxListener cbListener;

	public WishlistAdapter(Context ctx, int layout, ArrayList<WishlistRow> items,
			AlbumCheckBox.OnAlbumCheckBoxListener cbListener) {
		super(ctx, layout, items);
		this.layout = layout;
		this.cbListener = cbListener;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		if (view == null)
			view = LayoutInflater.from(getContext()).inflate(layout, parent, false);
		WishlistRow row = getItem(position);
		row.setView(view);
		view.findViewById(R.id.wishlistRow).setTag(position);
		view.findViewById(R.id.btnDelete).setTag(position);
		AlbumCheckBox cb = (AlbumCheckBox) view.findViewById(R.id.cbWishlist);
		cb.setTag(position);
		cb.setOnAlbumCheckBoxListener(cbListener);
		// Check state and cover are reset on every bind, so a recycled view does not keep the
		// previous row's frame or image.
		cb.setChecked(row.getStatus());
		cb.setCover(row.getCoverUrl(), row.getCoverIndex());
		((TextView) view.findViewById(R.id.textMidLine)).setText(row.getSong());
		((TextView) view.findViewById(R.id.textBottomLine)).setText(row.getArtist());
		return view;
	}
}
