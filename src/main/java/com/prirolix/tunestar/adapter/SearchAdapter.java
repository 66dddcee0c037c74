/*
 * Binds charts, search, tracks and recognition results, with two view types so that the "more
 * results" row is never recycled as a song row or the other way round. Normal rows show a cover
 * check box, title and artist (only the artist in ARTIST order), a position with its trend icon,
 * an add button and a progress bar. The order fixed at construction decides the texts and the
 * button, and the listeners learn which row was touched from position tags.
 */
package com.prirolix.tunestar.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.prirolix.tunestar.ChartsRow;
import com.prirolix.tunestar.R;
import com.prirolix.tunestar.SearchOrder;
import com.prirolix.tunestar.gui.AlbumCheckBox;

import java.util.ArrayList;

/**
 * Rows of songs, albums or artists (search, charts, tracks, recognition). The "more results" row
 * asks the listener for the next page when tapped.
 */
public class SearchAdapter extends ArrayAdapter<ChartsRow> {

	/**
	 * Receives the position of the tapped "more results" row.
	 */
	public interface OnMoreResultsListener {
		void onMoreResults(int position);
	}

	/** Trend icons by the trend code of ChartsRow: equal, up, down, new. */
	private static final int[] TRENDS = { R.drawable.chart_equal, R.drawable.chart_up, R.drawable.chart_down,
			R.drawable.chart_new };

	private int layout;
	private AlbumCheckBox.OnAlbumCheckBoxListener cbListener;
	private SearchOrder order;
	private OnMoreResultsListener moreListener;

	public SearchAdapter(Context ctx, int layout, ArrayList<ChartsRow> items,
			AlbumCheckBox.OnAlbumCheckBoxListener cbListener, SearchOrder order, OnMoreResultsListener moreListener) {
		super(ctx, layout, items);
		this.layout = layout;
		this.cbListener = cbListener;
		this.order = order;
		this.moreListener = moreListener;
	}

	@Override
	public int getViewTypeCount() {
		// Kind 0 is a normal row and kind 1 the "more results" row; the list keeps a separate pool
		// of recycled views for each kind.
		return 2;
	}

	/** The "more results" row has no song id and no artist (an artist's row has no song id either). */
	@Override
	public int getItemViewType(int position) {
		return getItem(position).getSongId() == -1 && getItem(position).getArtist() == null ? 1 : 0;
	}

	@Override
	public View getView(final int position, View view, ViewGroup parent) {
		ChartsRow row = getItem(position);
		if (getItemViewType(position) == 1) {
			if (view == null)
				view = LayoutInflater.from(getContext()).inflate(R.layout.last_search_row, parent, false);
			final View progress = view.findViewById(R.id.progressBarSearch);
			// A reused view may still show the spinner from an earlier tap, so it is hidden on
			// every bind and shown again only when the row is tapped.
			progress.setVisibility(View.INVISIBLE);
			((TextView) view.findViewById(R.id.textNextResults)).setText(row.getSong());
			// A new listener is attached on every bind so that it captures this bind's position
			// and progress view.
			view.findViewById(R.id.moreResults).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					progress.setVisibility(View.VISIBLE);
					moreListener.onMoreResults(position);
				}
			});
			return view;
		}
		if (view == null)
			view = LayoutInflater.from(getContext()).inflate(layout, parent, false);
		row.setView(view);
		view.findViewById(R.id.searchRow).setTag(position);
		AlbumCheckBox cb = (AlbumCheckBox) view.findViewById(R.id.cbSearch);
		cb.setTag(position);
		cb.setOnAlbumCheckBoxListener(cbListener);
		cb.setChecked(row.getStatus());
		cb.setCover(row.getCoverUrl(), row.getCoverIndex());
		boolean artist = order == SearchOrder.ARTIST;
		((TextView) view.findViewById(R.id.textMidLine)).setText(artist ? row.getArtist() : row.getSong());
		((TextView) view.findViewById(R.id.textBottomLine)).setText(artist ? "" : row.getArtist());
		TextView pos = (TextView) view.findViewById(R.id.textPosition);
		// A position of 0 or less, as with results that have no chart place, shows no number;
		// position 3 shows "3.".
		pos.setText(row.getPosition() > 0 ? row.getPosition() + "." : "");
		// A trend of -1 gives resource 0, which removes the top drawable; codes 0 to 3 choose the
		// icon, e.g. 1 shows chart_up.
		pos.setCompoundDrawablesWithIntrinsicBounds(0, row.getTrend() >= 0 ? TRENDS[row.getTrend()] : 0, 0, 0);
		Button add = (Button) view.findViewById(R.id.btnAdd);
		add.setTag(position);
		// Song order labels the button "Aufnehmen" and every other order "Öffnen"; in ARTIST order
		// the button is hidden anyway.
		add.setText(order == SearchOrder.SONG ? "Aufnehmen" : "Öffnen");
		add.setVisibility(artist ? View.INVISIBLE : View.VISIBLE);
		view.findViewById(R.id.progressBarListen).setVisibility(row.getInProgress() ? View.VISIBLE : View.INVISIBLE);
		return view;
	}
}
