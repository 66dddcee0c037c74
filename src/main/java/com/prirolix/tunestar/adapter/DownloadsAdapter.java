/*
 * Binds each DownloadsRow to a recycled or newly inflated row view and tags each clickable part
 * with the position, so one shared listener can map a click back to its list item. The cover check
 * box reports changes to the check box listener, the whole row reports long presses to the
 * long-click listener, and the play and download buttons carry the position as tag. Every bind
 * resets the check state, the labels and the visibilities, because a recycled view still shows the
 * previous row.
 */
package com.prirolix.tunestar.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.prirolix.tunestar.DownloadsRow;
import com.prirolix.tunestar.R;
import com.prirolix.tunestar.gui.AlbumCheckBox;

import java.util.ArrayList;

/**
 * Rows of the downloads lists: check box cover, title, artist, play and download buttons. A row
 * being downloaded shows its progress instead of the download button; a downloaded one says so.
 */
public class DownloadsAdapter extends ArrayAdapter<DownloadsRow> {

	private int layout;
	private AlbumCheckBox.OnAlbumCheckBoxListener cbListener;
	private View.OnLongClickListener longListener;

	public DownloadsAdapter(Context ctx, int layout, ArrayList<DownloadsRow> items,
			AlbumCheckBox.OnAlbumCheckBoxListener cbListener, View.OnLongClickListener longListener, boolean unused) {
		super(ctx, layout, items);
		this.layout = layout;
		this.cbListener = cbListener;
		this.longListener = longListener;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		if (view == null)
			view = LayoutInflater.from(getContext()).inflate(layout, parent, false);
		DownloadsRow row = getItem(position);
		// The row keeps the view it is shown in, so code that holds the row can reach its widgets.
		row.setView(view);
		View rowView = view.findViewById(R.id.downloadsRow);
		rowView.setTag(position);
		rowView.setOnLongClickListener(longListener);
		AlbumCheckBox cb = (AlbumCheckBox) view.findViewById(R.id.cbDownloads);
		cb.setTag(position);
		cb.setOnAlbumCheckBoxListener(cbListener);
		cb.setChecked(row.getStatus());
		// No URL is passed, so download rows always show the placeholder chosen by the row's cover
		// index.
		cb.setCover(null, row.getCoverIndex());
		((TextView) view.findViewById(R.id.textMidLine)).setText(row.getSong());
		((TextView) view.findViewById(R.id.textBottomLine)).setText(row.getArtist());
		view.findViewById(R.id.btnPlay).setTag(position);
		Button download = (Button) view.findViewById(R.id.btnDownload);
		download.setTag(position);
		// "Geladen" marks a finished download and "Laden" one still to fetch.
		download.setText(row.getDownloaded() ? "Geladen" : "Laden");
		// The button and the progress bar are switched opposite each other: while getInProgress is
		// true the bar is visible and the button is hidden, otherwise the reverse.
		download.setVisibility(row.getInProgress() ? View.INVISIBLE : View.VISIBLE);
		view.findViewById(R.id.progressBarListen).setVisibility(row.getInProgress() ? View.VISIBLE : View.INVISIBLE);
		return view;
	}
}
