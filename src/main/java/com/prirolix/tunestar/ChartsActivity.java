/*
 * Shows the charts for the current filter in three orders, each order showing only the entries of
 * its type. Loaded lists are cached per filter in TuneStar.filterChartsData, so onResume either
 * shows the cached list or requests the filter's XML list. setChartsData stores a loaded list, and
 * displayCharts filters it by the chosen order. A row tap starts a preview download;
 * startMediaPlayer or resetMediaPlayer then clears that row's progress mark. The chosen order is
 * kept in TuneStar across pauses.
 */
package com.prirolix.tunestar;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;

import com.prirolix.tunestar.adapter.ChartsEntry;
import com.prirolix.tunestar.gui.ButtonGroup;
import com.prirolix.tunestar.gui.ButtonView;
import com.prirolix.tunestar.http.Transceiver;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The charts of the chosen filter, each list holding the top, new and most heard tracks (the
 * three order buttons). A tap on a row plays its preview; rows are recorded as in search.
 */
public class ChartsActivity extends TrackListActivity {

	/** Set to stop a preview download that is running. */
	public static volatile boolean interruptPrelisten;

	/** The list entry types shown by each order. */
	private static final String[] TYPES = { "top", "new", "listen" };

	private ChartsEventHandler handler;
	private ChartsOrder actualOrder;
	private ButtonView selectionBtn;
	private ChartsRow prelistenRow;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.charts);
		handler = new ChartsEventHandler(this);
		transceiver = new Transceiver(this);
		setViews(R.id.chartsTitle);
		selectionBtn = (ButtonView) findViewById(R.id.btnSelection);
		selectionBtn.setOnClickListener(this);
		// The order comes back from TuneStar, which onPause updates, so returning to the screen
		// keeps the last chosen order.
		actualOrder = TuneStar.actualChartsOrder;
		ButtonGroup buttonGroup = new ButtonGroup(this);
		ButtonView[] buttons = { (ButtonView) findViewById(R.id.btnTop), (ButtonView) findViewById(R.id.btnNew),
				(ButtonView) findViewById(R.id.btnListen) };
		// The current order's button joins the group first and the others follow in layout order;
		// with order new the group gets New, Top, Listen.
		buttonGroup.addButton(buttons[actualOrder.ordinal()]);
		for (ButtonView b : buttons)
			if (b != buttons[actualOrder.ordinal()])
				buttonGroup.addButton(b);
	}

	@Override
	protected void onResume() {
		super.onResume();
		selectionBtn.setText(TuneStar.chartsFilter);
		// A filter already loaded in this process is shown from the cache without a request;
		// otherwise the list is fetched.
		if (TuneStar.filterChartsData.containsKey(TuneStar.chartsFilter)) {
			setChartsData(TuneStar.filterChartsData.get(TuneStar.chartsFilter));
			displayCharts(false, actualOrder);
		} else {
			loadCharts();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Any playing preview is released so it does not go on after the screen leaves.
		TuneStar.releasePreview();
		TuneStar.actualChartsOrder = actualOrder;
	}

	private void loadCharts() {
		setButtonInfo(false);
		// The requested file name is the filter's code plus .xml, and the info button is set
		// inactive while loading.
		transceiver.getList("getCharts", R.id.ACTION_GET_CHARTS, TuneStar.chartsCodes.get(TuneStar.chartsFilter) + ".xml");
	}

	public ChartsOrder getOrder() {
		return actualOrder;
	}

	public void setChartsData(ArrayList<ChartsEntry> data) {
		chartsData = data;
		// The list is also cached under the current filter, which onResume checks before loading
		// again.
		TuneStar.filterChartsData.put(TuneStar.chartsFilter, data);
	}

	public void displayCharts(boolean uncheckAll, ChartsOrder order) {
		ArrayList<ChartsEntry> shown = new ArrayList<ChartsEntry>();
		// Only entries whose type equals the order's TYPES element are kept; for order new
		// (ordinal 1) only entries of type new are shown.
		for (ChartsEntry e : chartsData)
			if (TYPES[order.ordinal()].equals(e.getType()))
				shown.add(e);
		showRows(shown, uncheckAll);
	}

	/** Free members may record the first 20 of the top list only. */
	@Override
	String refusal(ChartsEntry entry) {
		// Example: a top entry at position 20 passes, while one at 21, or any new or listen entry,
		// is refused for bronze members; every other tier gets null, meaning no refusal.
		boolean top20 = TYPES[0].equals(entry.getType()) && entry.getPosition() <= 20;
		return TuneStarUser.user.isBronze() && !top20 ? BRONZE_REFUSAL : null;
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		if (v.getId() == R.id.btnSelection) {
			Intent intent = new Intent(this, FilterActivity.class);
			intent.putExtra("type", R.id.REQUEST_CHARTS_FILTER);
			intent.putExtra("filter", selectionBtn.getText());
			startActivityForResult(intent, R.id.REQUEST_CHARTS_FILTER);
		}
		// Orders and button ids share one index, so ChartsOrder must list top, new and listen in
		// this order, matching TYPES and the buttons in onCreate.
		ChartsOrder[] orders = ChartsOrder.values();
		int[] ids = { R.id.btnTop, R.id.btnNew, R.id.btnListen };
		for (int i = 0; i < ids.length; i++) {
			// Tapping the order already shown does nothing.
			if (v.getId() == ids[i] && actualOrder != orders[i]) {
				actualOrder = orders[i];
				displayCharts(false, actualOrder);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a changed filter empties chartsData; onResume then shows the new filter from the
		// cache if it was loaded before, or loads it.
		if (resultCode == R.id.RESULT_OK && !TuneStar.chartsFilter.equals(data.getStringExtra("filter"))) {
			TuneStar.chartsFilter = data.getStringExtra("filter");
			chartsData = new ArrayList<ChartsEntry>();
		}
	}

	/** A tap on a row loads and plays its preview. */
	@Override
	public void onRowClick(View v) {
		// The view tag is the row's index into both shownData and items, so the two lists must
		// stay aligned.
		ChartsEntry entry = shownData.get((Integer) v.getTag());
		// Any playing preview is released and the previous row's mark is cleared, so only one row
		// shows as loading.
		TuneStar.releasePreview();
		if (prelistenRow != null)
			prelistenRow.setInProgress(false);
		prelistenRow = items.get((Integer) v.getTag());
		prelistenRow.setInProgress(true);
		((ArrayAdapter<?>) getListAdapter()).notifyDataSetChanged();
		// The flag is reset before the new download so an earlier interruption does not stop this
		// one.
		interruptPrelisten = false;
		transceiver.getPreview(entry.getPrelistenUrl(), entry.getTrackId() + ".mp3");
	}

	public void startMediaPlayer(FileInputStream fis, File file) throws IOException {
		// The row's mark is cleared before playback, and the stream is closed only after the
		// player has started.
		stopPrelistenProgress();
		TuneStar.preview = new MediaPlayer();
		TuneStar.preview.setDataSource(fis.getFD());
		TuneStar.preview.prepare();
		TuneStar.preview.start();
		fis.close();
	}

	/**
	 * Clears the loading mark and tells the user the preview is unavailable, with the given reason
	 * appended.
	 */
	public void resetMediaPlayer(String reason) {
		stopPrelistenProgress();
		toast("Hörprobe nicht verfügbar : " + reason);
	}

	/**
	 * Does nothing when no preview has been started yet.
	 */
	private void stopPrelistenProgress() {
		if (prelistenRow != null) {
			prelistenRow.setInProgress(false);
			((ArrayAdapter<?>) getListAdapter()).notifyDataSetChanged();
		}
	}

	String helpTitle() {
		return "Charts";
	}

	String helpPage() {
		return "chartshelp.html";
	}

	public Handler getHandler() {
		return handler;
	}
}
