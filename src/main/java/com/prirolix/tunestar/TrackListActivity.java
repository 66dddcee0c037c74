/*
 * Keeps the list state in parallel collections. shownData holds the entries on view, items holds
 * their rows at the same positions, and selectedRowsQueue holds the marked entries. record sends
 * one entry and queues it in processingRowsQueue, and updateWishlist pairs each single reply with
 * the oldest queued entry. recordAll sends the allowed ids as one comma-joined request, answered
 * through updateNWishlist. Both put the entries into TuneStar.wishlistData before the server
 * answers. Subclasses call setViews after setting their layout, then showRows when data arrives.
 */
package com.prirolix.tunestar;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.prirolix.tunestar.adapter.ChartsEntry;
import com.prirolix.tunestar.adapter.SearchAdapter;
import com.prirolix.tunestar.adapter.WishlistEntry;
import com.prirolix.tunestar.gui.AlbumCheckBox;
import com.prirolix.tunestar.gui.SearchViewManager;
import com.prirolix.tunestar.http.Transceiver;
import com.prirolix.tunestar.http.TuneStarHttpClientListener;
import com.prirolix.tunestar.util.Util;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Base of the screens that list tracks to record into the wishlist: the charts, an album's or
 * genre's tracks and the matches of the song recognition. A row is marked through its cover or a
 * tap, recorded with its button; the options menu records the marked or all rows. The rules are
 * those of the search screen: login first, not for Free members, not twice.
 */
abstract class TrackListActivity extends ListActivity implements View.OnClickListener, TuneStarHttpClientListener,
		AlbumCheckBox.OnAlbumCheckBoxListener {

	/**
	 * Dialog ids passed to showDialog and told apart in onCreateDialog.
	 */
	private static final int DIALOG_ALL = 0;
	private static final int DIALOG_HELP = 1;
	/**
	 * Returned by the default refusal and shown by recordAll when a Bronze member gets nothing
	 * recorded.
	 */
	static final String BRONZE_REFUSAL = "Du kannst nur die TOP 20 Charts mit deiner aktuellen Mitgliedschaft aufnehmen";

	Transceiver transceiver;
	/**
	 * chartsData is the full list a subclass loaded. shownData is what showRows last displayed,
	 * and row tags index into it and into items alike.
	 */
	ArrayList<ChartsEntry> chartsData = new ArrayList<ChartsEntry>();
	ArrayList<ChartsEntry> shownData = new ArrayList<ChartsEntry>();
	ArrayList<ChartsRow> items = new ArrayList<ChartsRow>();
	/**
	 * selectedRowsQueue never holds an entry twice, because mark removes before it adds.
	 * processingRowsQueue is first-in, first-out: one entry per single record awaiting its reply.
	 */
	LinkedList<ChartsEntry> selectedRowsQueue = new LinkedList<ChartsEntry>();
	LinkedList<ChartsEntry> processingRowsQueue = new LinkedList<ChartsEntry>();
	RelativeLayout rootView;
	TextView messageText;
	/** The default cover of every row, or -1 for one picked per row. */
	int coverIndex = -1;
	private Button btnInfo;
	private ProgressBar progressBar;
	private EditText textSearch;
	private SearchViewManager searchView;

	/** Title and asset page of the screen's info dialog. */
	abstract String helpTitle();

	abstract String helpPage();

	/** The header's views; titleId is the title the search bar replaces. */
	void setViews(int titleId) {
		// Must run after setContentView, since it looks views up. setButtonInfo, onResume and
		// onClick use the fields set here and would throw NullPointerException before it.
		rootView = (RelativeLayout) findViewById(R.id.layoutRoot);
		btnInfo = (Button) findViewById(R.id.btnInfo);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		messageText = (TextView) findViewById(R.id.emptyMessage);
		View btnHome = findViewById(R.id.btnHome);
		btnHome.setOnClickListener(this);
		findViewById(R.id.btnSearch).setOnClickListener(this);
		textSearch = (EditText) findViewById(R.id.searchText);
		searchView = new SearchViewManager((RelativeLayout) findViewById(R.id.searchLayout), btnHome,
				findViewById(titleId), findViewById(R.id.sep1));
	}

	/** false shows the progress bar instead of the info button while a request runs. */
	void setButtonInfo(boolean active) {
		// For example, setButtonInfo(false) shows the spinner and hides the info button, and also
		// makes it unclickable.
		progressBar.setVisibility(active ? View.INVISIBLE : View.VISIBLE);
		btnInfo.setVisibility(active ? View.VISIBLE : View.INVISIBLE);
		btnInfo.setClickable(active);
	}

	/** Shows the entries as rows; marks are kept unless uncheckAll. */
	void showRows(ArrayList<ChartsEntry> entries, boolean uncheckAll) {
		// With uncheckAll false, a mark survives a reload only if an equal entry is in the new
		// list, because each row's status comes from selectedRowsQueue.contains.
		if (uncheckAll)
			selectedRowsQueue.clear();
		shownData = entries;
		// items is rebuilt on every call, so positions from the previous list no longer apply.
		items = new ArrayList<ChartsRow>();
		for (ChartsEntry e : entries)
			items.add(new ChartsRow(e.getTrackId(), e.getTrack(), e.getArtist(), selectedRowsQueue.contains(e),
					e.getImageUrl(), e.getPosition(), null, e.getTrend(), coverIndex));
		setListAdapter(new SearchAdapter(this, R.layout.search_row, items, this, SearchOrder.SONG, null));
		// An empty list shows the empty_list string; otherwise the message is cleared.
		messageText.setText(items.isEmpty() ? getResources().getString(R.string.empty_list) : "");
		setButtonInfo(true);
	}

	private void mark(int position, boolean on) {
		// position comes from a view tag and indexes shownData and items together. Marking an
		// already marked entry moves it to the end of the queue.
		ChartsEntry entry = shownData.get(position);
		items.get(position).setStatus(on);
		selectedRowsQueue.remove(entry);
		if (on)
			selectedRowsQueue.add(entry);
	}

	public void onAlbumCheckBoxChanged(View v, boolean isChecked) {
		// The checkbox's tag holds its row position.
		mark((Integer) v.getTag(), isChecked);
	}

	public void onRowClick(View v) {
		int position = (Integer) v.getTag();
		ChartsRow row = items.get(position);
		// mark only updates the row model and the queue, so the checkbox view is set to match
		// afterwards.
		mark(position, !row.getStatus());
		((AlbumCheckBox) row.getView().findViewById(R.id.cbSearch)).setChecked(row.getStatus());
	}

	public void onAddClick(View v) {
		record(shownData.get((Integer) v.getTag()));
	}

	/** Why the entry may not be recorded, or null. */
	String refusal(ChartsEntry entry) {
		// The base refuses every entry for Bronze members and nothing for others. Subclasses may
		// override this to judge each entry.
		return TuneStarUser.user.isBronze() ? BRONZE_REFUSAL : null;
	}

	/** Whether the options menu offers recording marked and all rows. */
	boolean recordsMarked() {
		// When a subclass returns false, a logged-in user gets an empty options menu.
		return true;
	}

	void record(ChartsEntry entry) {
		// Logged out, the login screen opens with the "record" extra and nothing is recorded.
		if (!TuneStar.isLoggedIn) {
			startActivity(new Intent(this, LoginActivity.class).putExtra("record", true));
			return;
		}
		// The wishlist key comes from artist and track, so the same song under another track id
		// counts as already present.
		String key = Util.getFilenameForIcon(entry.getArtist(), entry.getTrack());
		if (refusal(entry) != null) {
			toast(refusal(entry));
		} else if (TuneStar.wishlistData.containsKey(key)) {
			toast("\"" + entry.getTrack() + "\" : Song ist bereits in deiner Wunschliste vorhanden");
		} else {
			// The entry enters wishlistData before the request, so a second tap while pending is
			// refused as a duplicate. updateWishlist removes it again on an error reply.
			TuneStar.loadWishlist = true;
			TuneStar.wishlistData.put(key, new WishlistEntry("0", Util.getCurrentDateTime(0), entry.getArtist(),
					entry.getArtistId(), "", entry.getTrack(), entry.getStringTrackId()));
			setButtonInfo(false);
			// The queue order must match the order of the replies, because updateWishlist takes
			// the head.
			processingRowsQueue.add(entry);
			// Entries that carry a path, such as those of TracksActivity, send it with the
			// request.
			if (entry.getPath() != null)
				transceiver.addTrack(TuneStarUser.user.getZeeZeeId(), "YOUR_API_SECRET", entry.getTrackId(), entry.getPath());
			else
				transceiver.addTrack(TuneStarUser.user.getZeeZeeId(), "YOUR_API_SECRET", entry.getTrackId());
		}
	}

	/** Records the entries that are allowed and not yet in the wishlist in one request. */
	void recordAll(List<ChartsEntry> entries) {
		// Ids are joined with commas. For example, entries 11, 12 and 13, with 12 already in the
		// wishlist, give "11,13".
		StringBuilder ids = new StringBuilder();
		for (ChartsEntry entry : entries) {
			String key = Util.getFilenameForIcon(entry.getArtist(), entry.getTrack());
			if (refusal(entry) == null && !TuneStar.wishlistData.containsKey(key)) {
				if (ids.length() > 0)
					ids.append(",");
				ids.append(entry.getTrackId());
				TuneStar.wishlistData.put(key, new WishlistEntry("0", Util.getCurrentDateTime(0), entry.getArtist(),
						entry.getArtistId(), "", entry.getTrack(), entry.getStringTrackId()));
			}
		}
		// All marks are cleared whether or not anything is sent.
		showRows(shownData, true);
		if (ids.length() == 0) {
			toast(TuneStarUser.user.isBronze() ? BRONZE_REFUSAL : "Songs sind bereits in deiner Wunschliste vorhanden");
			return;
		}
		setButtonInfo(false);
		TuneStar.loadWishlist = true;
		// This line is reached only when ids is non-empty, so entries has at least one element.
		// The first entry's path stands for the whole batch.
		String path = entries.get(0).getPath();
		if (path != null)
			transceiver.addTrack(TuneStarUser.user.getZeeZeeId(), "YOUR_API_SECRET", ids.toString(), path);
		else
			transceiver.addTrack(TuneStarUser.user.getZeeZeeId(), "YOUR_API_SECRET", ids.toString());
		// The batch updates sales at once, while a single record updates sales only after a
		// successful reply.
		transceiver.updateSales(ids.toString());
	}

	/** Reply to a single record, paired with the oldest one pending. */
	public void updateWishlist(String message) {
		// removeFirst throws on an empty queue, so each reply must match one queued record.
		// TracksEventHandler dequeues failed requests itself.
		ChartsEntry entry = processingRowsQueue.removeFirst();
		// Reply meanings: "failed" means the server already has the song, so the entry stays in
		// wishlistData; "" means success; any other text is an error.
		if (message.equals("failed"))
			toast("\"" + entry.getTrack() + "\" ist bereits in Deiner Wunschliste vorhanden");
		else if (!message.equals("")) {
			toast("Ein Fehler ist aufgetreten. Bitte versuche es später erneut");
			// not recorded, so it may be tried again
			TuneStar.wishlistData.remove(Util.getFilenameForIcon(entry.getArtist(), entry.getTrack()));
		} else {
			transceiver.updateSales(entry.getStringTrackId());
			toast("\"" + entry.getTrack() + "\" erfolgreich zur Wunschliste hinzugefügt");
		}
		setButtonInfo(true);
	}

	/**
	 * Nothing is dequeued here, because batch records never enter processingRowsQueue.
	 */
	public void updateNWishlist(String message) {
		if (message.equals("failed"))
			toast("Songs sind bereits in Deiner Wunschliste vorhanden");
		else if (!message.equals("")) {
			toast("Ein Fehler ist aufgetreten. Bitte versuche es später erneut");
			// which songs went in is not known: the wishlist is loaded again (loadWishlist)
			TuneStar.wishlistData.clear();
		} else
			toast("Songs erfolgreich zur Wunschliste hinzugefügt");
		setButtonInfo(true);
	}

	/**
	 * Sales replies are ignored.
	 */
	public void setSalesResponse(String response) {
	}

	void toast(String text) {
		Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT).show();
	}

	public void onClick(View v) {
		if (v.getId() == R.id.btnHome) {
			// Both the shared flag and the result code are set, so callers can check either.
			TuneStar.homeRequest = true;
			setResult(R.id.RESULT_CODE_HOME);
			finish();
		}
		if (v.getId() == R.id.btnSearch) {
			// An empty field makes the first tap open the search bar. A tap with text starts
			// SearchActivity with REQUEST_SEARCH.
			if (textSearch.length() > 0)
				startActivityForResult(new Intent(this, SearchActivity.class).putExtra("search",
						textSearch.getText().toString()), R.id.REQUEST_SEARCH);
			else
				searchView.setSearchView();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Each resume collapses the search bar and empties its text.
		searchView.hideSearchView();
		textSearch.setText("");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Home and login results are passed on to the caller and close this screen as well. A
		// login result also raises TuneStar.loginRequest.
		if (resultCode == R.id.RESULT_CODE_HOME) {
			setResult(R.id.RESULT_CODE_HOME);
			finish();
		}
		if (resultCode == R.id.ACTION_LOGIN) {
			TuneStar.loginRequest = true;
			setResult(R.id.ACTION_LOGIN);
			finish();
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// The menu is rebuilt on each opening because the login state may have changed. Ids 1 to 4
		// match the cases in onOptionsItemSelected.
		menu.clear();
		if (!TuneStar.isLoggedIn) {
			menu.add(0, 1, 1, "Login");
		} else if (recordsMarked()) {
			menu.add(0, 2, 2, "Markierte aufnehmen");
			menu.add(0, 3, 3, "Markierung aufheben");
			menu.add(0, 4, 4, "Alle aufnehmen");
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case 1:
				startActivityForResult(new Intent(this, LoginActivity.class), 0);
				break;
			case 2:
				// A copy is needed because recordAll calls showRows, which clears
				// selectedRowsQueue, before it reads entries.get(0).
				if (!selectedRowsQueue.isEmpty())
					recordAll(new ArrayList<ChartsEntry>(selectedRowsQueue));
				break;
			case 3:
				showRows(shownData, true);
				break;
			case 4:
				// Recording all rows asks for confirmation first.
				showDialog(DIALOG_ALL);
				break;
		}
		return true;
	}

	public void onInfoClick(View v) {
		showDialog(DIALOG_HELP);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == DIALOG_ALL) {
			return new AlertDialog.Builder(this).setTitle("Bestätigung").setIcon(R.drawable.tunestar_logo)
					.setMessage("Alle aufnehmen ?").setNegativeButton("Nein!", null)
					.setPositiveButton("Ja!", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Records shownData, the rows on view, not chartsData.
							recordAll(shownData);
						}
					}).create();
		}
		// Any id other than DIALOG_ALL builds the help dialog, which shows helpPage from the app's
		// assets.
		final Dialog dialog = new Dialog(this, R.style.FullHeightDialog);
		dialog.setContentView(R.layout.help_dialog);
		dialog.setCancelable(true);
		((TextView) dialog.findViewById(R.id.dialogTitle)).setText(helpTitle());
		((WebView) dialog.findViewById(R.id.infoWebView)).loadUrl("file:///android_asset/" + helpPage());
		dialog.findViewById(R.id.btnDialog).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		return dialog;
	}

	public Context getContext() {
		return this;
	}
}
