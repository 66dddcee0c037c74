/*
 * Shows the results of the search text passed in the "search" intent extra, split into song, album
 * and artist tabs, and lets the user put songs on a wishlist. Results come either from the cache
 * TuneStar.searchData or from Transceiver requests, and setSearchData takes each returned page and
 * stores unfiltered results in that cache. displaySearch rebuilds the list for the current tab and
 * adds a "more results" row while the tab's total is larger than what is shown. A new search or
 * filter resets page and the result counters and sets newSearch, so the next setSearchData
 * replaces the list rather than appending to it. Wishlist adds go into TuneStar.wishlistData
 * before the request is sent; updateWishlist and updateNWishlist report the reply and take that
 * back on error.
 */
package com.prirolix.tunestar;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import android.widget.Toast;

import com.prirolix.tunestar.adapter.ChartsEntry;
import com.prirolix.tunestar.adapter.SearchAdapter;
import com.prirolix.tunestar.adapter.WishlistEntry;
import com.prirolix.tunestar.gui.AlbumCheckBox;
import com.prirolix.tunestar.gui.ButtonGroup;
import com.prirolix.tunestar.gui.ButtonView;
import com.prirolix.tunestar.gui.Rotate3dAnimation;
import com.prirolix.tunestar.gui.SearchViewManager;
import com.prirolix.tunestar.http.Transceiver;
import com.prirolix.tunestar.http.TuneStarHttpClientListener;
import com.prirolix.tunestar.util.Util;
import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.LinkedList;

public class SearchActivity extends ListActivity implements View.OnClickListener, TuneStarHttpClientListener,
		AlbumCheckBox.OnAlbumCheckBoxListener, SearchAdapter.OnMoreResultsListener,
		SlidingDrawer.OnDrawerCloseListener, SlidingDrawer.OnDrawerOpenListener, View.OnKeyListener {
	/**
	 * Kept for the anonymous listeners and onKey, where this would not refer to the activity.
	 */
	private Activity activity;
	public static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
	/**
	 * Server totals per tab, read by displaySearch to decide on the "more" row and saved in
	 * MemoSearch. They are public and static, and this class resets them to 0 on each new search
	 * or filter.
	 */
	public static int albumResults, trackResults, artistResults;
	private TextView messageText, displayText, searchTitle;
	private EditText textNewSearch, filter;
	private String textSearch;
	private ProgressBar progressBar;
	private RelativeLayout rootView;
	/**
	 * selectedRowsQueue holds the song entries checked in the list. processingRowsQueue holds
	 * entries sent one at a time by setWishlist, oldest first, and is consumed by updateWishlist.
	 */
	private LinkedList<ChartsEntry> selectedRowsQueue, processingRowsQueue;
	private ArrayList<ChartsEntry> searchData, songsData;
	/**
	 * Keys of "more" requests already sent, so the same page is not asked for twice; cleared by
	 * every new search or filter.
	 */
	private ArrayList<String> moreResultsQueue;
	private SearchOrder actualOrder;
	private ButtonView btnSong, btnAlbum, btnArtist;
	private ButtonGroup buttonGroup;
	private Button btnInfo, btnDrawer;
	private ArrayList<ChartsRow> items;
	/**
	 * Sentinel row with id -1 appended by displaySearch as the last list item when more results
	 * exist.
	 */
	private ChartsRow nextResult;
	/**
	 * firstToDisplay is the list position selected after a redraw. page is the 1-based result page
	 * last requested.
	 */
	private int displayOffset, firstToDisplay, page;
	private Transceiver transceiver;
	private SearchEventHandler handler;
	/**
	 * firstOpen is true after onResume and false once more results were asked for, which enables
	 * the scroll in displaySearch. newSearch marks that the next setSearchData starts a fresh
	 * list. showFilter becomes false once a filter was sent and from then on lets the drawer
	 * callbacks change the filter button.
	 */
	private boolean firstOpen, newSearch, showFilter;
	private MemoSearch memoSearch;
	private SearchViewManager searchView;
	private SlidingDrawer drawer;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.search);
		activity = this;
		handler = new SearchEventHandler(this);
		transceiver = new Transceiver(this);
		setViewsById();
		// The tab last used, saved in onStop, so the screen opens on the same tab.
		actualOrder = TuneStar.actualSearchOrder;
		selectedRowsQueue = new LinkedList<ChartsEntry>();
		processingRowsQueue = new LinkedList<ChartsEntry>();
		nextResult = new ChartsRow(-1, "Weitere Ergebnisse", null, false, null, -1, null, -1);
		page = 1;
		trackResults = 0;
		artistResults = 0;
		albumResults = 0;
		newSearch = false;
		showFilter = true;
		buttonGroup = new ButtonGroup(this);
		setOrderButtonOn();
		// Extra scroll correction for taller displays
		displayOffset = 0;
		// Only these two exact heights get an offset; every other height keeps 0.
		if ( Util.getDisplayHeight(this) == 960 ) {
			displayOffset = 3;
		}
		if ( Util.getDisplayHeight(this) == 1280 ) {
			displayOffset = 7;
		}
		// Coming back with ACTION_RETURN, the view turns in from 90 to 0 degrees, the reverse of
		// the 0-to-90 turn played in callTrackActivity and callAlbumActivity before leaving.
		if (getIntent().hasExtra("action") && getIntent().getIntExtra("action", 0) == R.id.ACTION_RETURN) {
			Rotate3dAnimation rotation = new Rotate3dAnimation(90, 0, 250.0f, 250.0f, 0.0f, false);
			rotation.setDuration(450);
			rootView.setAnimation(rotation);
			rootView.startAnimation(rotation);
		}
		TuneStar.log("Search onCreate");
	}

	private void setViewsById() {
		rootView = (RelativeLayout) findViewById(R.id.layoutRoot);
		btnInfo = (Button) findViewById(R.id.btnInfo);
		messageText = (TextView) findViewById(R.id.emptyMessage);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		// The search text comes only from the intent and is later replaced by onSearchClick or
		// onKey when the user starts a new search.
		textSearch = getIntent().getStringExtra("search");
		displayText = (TextView) findViewById(R.id.displayMessage);

		searchTitle = (TextView) findViewById(R.id.searchTitle);
		searchTitle.setText("Suche (" + textSearch + ")");

		btnSong = (ButtonView) findViewById(R.id.btnSong);
		btnAlbum = (ButtonView) findViewById(R.id.btnAlbum);
		btnArtist = (ButtonView) findViewById(R.id.btnArtist);

		final View btnHome = findViewById(R.id.btnHome);
		btnHome.setOnClickListener(this);

		View btnSearch = findViewById(R.id.btnSearch);
		btnSearch.setOnClickListener(this);

		textNewSearch = (EditText) findViewById(R.id.searchText);
		textNewSearch.setOnKeyListener(this);

		drawer = (SlidingDrawer) findViewById(R.id.filterDrawer);
		drawer.setOnDrawerOpenListener(this);
		drawer.setOnDrawerCloseListener(this);
		btnDrawer = (Button) findViewById(R.id.btnFilter);

		searchView = new SearchViewManager((RelativeLayout) findViewById(R.id.searchLayout), btnHome,
				findViewById(R.id.searchTitle), findViewById(R.id.sep1));

		filter = (EditText) findViewById(R.id.editFilter);
		filter.setOnKeyListener(this);
		// The filter starts empty, so onMoreResults sends plain search requests until a filter is
		// applied.
		filter.setText("");

	}

	@Override
	protected void onResume() {
		super.onResume();
		TuneStar.log("Search onResume");
		firstOpen = true;
		// The lists are rebuilt on every resume, and the busy state stays on until displaySearch
		// or a reply switches it off.
		songsData = new ArrayList<ChartsEntry>();
		searchData = new ArrayList<ChartsEntry>();
		moreResultsQueue = new ArrayList<String>();
		setButtonInfo(false);
		searchView.hideSearchView();
		textNewSearch.setText("");
		// A return with ACTION_RETURN reads the cache under the "search" extra, if it is still
		// there. Otherwise the cache is used if textSearch is present in it. Only when both fail is
		// the current page fetched from the server.
		if (getIntent().hasExtra("action") && getIntent().getIntExtra("action", 0) == R.id.ACTION_RETURN
				&& TuneStar.searchData.containsKey(getIntent().getStringExtra("search"))) {
			memoSearch = TuneStar.searchData.get(getIntent().getStringExtra("search"));
			page = memoSearch.getPage();
			trackResults = memoSearch.getTrackResults();
			albumResults = memoSearch.getAlbumResults();
			artistResults = memoSearch.getArtistResults();
			searchData = memoSearch.getSearchData();
			this.updateResults();
			this.displaySearch(true, actualOrder);
		} else if (TuneStar.searchData.containsKey(textSearch)) {
			TuneStar.log("Search Cache found : " + textSearch);
			memoSearch = TuneStar.searchData.get(textSearch);
			page = memoSearch.getPage();
			trackResults = memoSearch.getTrackResults();
			albumResults = memoSearch.getAlbumResults();
			artistResults = memoSearch.getArtistResults();
			searchData = memoSearch.getSearchData();
			TuneStar.log("Search Cache size : " + searchData.size());
			this.updateResults();
			this.displaySearch(true, actualOrder);
		} else {
			// page is not reset here, so after onCreate this asks for page 1.
			transceiver.getSearch(textSearch, new Integer(page).toString());
		}

	}

	@Override
	protected void onStart() {
		super.onStart();
		// Analytics session for the visible period, ended in onStop.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		FlurryAgent.onEvent("Search results");
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
		// Remembered for the next onCreate, which reads TuneStar.actualSearchOrder.
		TuneStar.actualSearchOrder = actualOrder;
	}

	/**
	 * Clears the selection of all three tab buttons and adds them to the group again, the current
	 * order's button first and the other two after it.
	 */
	private void setOrderButtonOn() {
		buttonGroup.resetSelected();
		btnSong.setSelectionState(false);
		btnAlbum.setSelectionState(false);
		btnArtist.setSelectionState(false);
		switch (actualOrder) {
		case SONG:
			buttonGroup.addButton(btnSong);
			buttonGroup.addButton(btnAlbum);
			buttonGroup.addButton(btnArtist);
			break;
		case ALBUM:
			buttonGroup.addButton(btnAlbum);
			buttonGroup.addButton(btnSong);
			buttonGroup.addButton(btnArtist);
			break;
		case ARTIST:
			buttonGroup.addButton(btnArtist);
			buttonGroup.addButton(btnSong);
			buttonGroup.addButton(btnAlbum);
			break;
		}
	}

	public SearchOrder getOrder() {
		return actualOrder;
	}

	/**
	 * false means busy: the progress bar shows and the info button is hidden and not clickable.
	 * true does the reverse. Every request below sets false first.
	 */
	private void setButtonInfo(boolean isActive) {
		if (isActive) {
			progressBar.setVisibility(View.INVISIBLE);
			btnInfo.setVisibility(View.VISIBLE);
			btnInfo.setClickable(true);
		} else {
			progressBar.setVisibility(View.VISIBLE);
			btnInfo.setVisibility(View.INVISIBLE);
			btnInfo.setClickable(false);
		}
	}

	public void setSalesResponse(String response) {

	}

	/**
	 * A fresh list (empty, or newSearch set) replaces searchData, and any later page is appended.
	 * For example, page 1 gives 20 entries, and the page 2 reply adds 20 more for a total of 40.
	 */
	public void setSearchData(ArrayList<ChartsEntry> searchData, boolean activeFilter) {
		if (this.searchData.isEmpty() || newSearch) {
			this.updateResults();
			this.searchData = searchData;
		} else {
			this.searchData.addAll(searchData);
		}
		// The title shows the filter text only when the reply was for a filter, and newSearch is
		// consumed here so the following pages append.
		if (newSearch) {
			newSearch = false;
			if (activeFilter == false) {
				searchTitle.setText("Suche (" + textSearch + ")");
				searchView.setSearchView();
			} else {
				searchTitle.setText("Suche (" + textSearch + " + " + filter.getText().toString() + ")");
			}
		}
		// Only unfiltered results go into the cache, under textSearch, as a copy of the current
		// list together with page and counters, and they replace any older entry.
		if (activeFilter == false) {
			if (TuneStar.searchData.containsKey(textSearch)) {
				TuneStar.searchData.remove(textSearch);
			}
			TuneStar.searchData.put(textSearch, new MemoSearch(page, trackResults, albumResults, artistResults,
					new ArrayList<ChartsEntry>(this.searchData)));
		}
		setOrderButtonOn();

	}

	private void updateResults() {
		btnSong.setText("Songs (" + trackResults + ")");
		btnAlbum.setText("Alben (" + albumResults + ")");
		btnArtist.setText("Interpreten (" + artistResults + ")");
		btnAlbum.setTextYOffset(0);

	}

	/**
	 * Builds items and songsData in parallel for the entries whose type string matches order, so a
	 * row's position indexes both lists. The "more" row, when present, is the last index of items
	 * only. uncheckAll leaves every checkbox off; otherwise a row is checked if its entry is in
	 * selectedRowsQueue.
	 */
	public void displaySearch(boolean uncheckAll, SearchOrder order) {
		boolean status;
		items = new ArrayList<ChartsRow>();
		songsData = new ArrayList<ChartsEntry>();
		messageText.setText("");
		textNewSearch.setText("");
		for (ChartsEntry element : searchData) {
			status = false;
			if (uncheckAll || !selectedRowsQueue.contains(element)) {
				status = false;
			} else {
				status = true;
			}
			if ((order == SearchOrder.SONG && element.getType().equals("SONG"))
					|| (order == SearchOrder.ALBUM && element.getType().equals("ALBUM"))
					|| (order == SearchOrder.ARTIST && element.getType().equals("ARTIST"))) {
				ChartsRow row = new ChartsRow(element.getTrackId(), element.getTrack(), element.getArtist(), status,
						element.getImageUrl(), element.getPosition(), null, -1);
				items.add(row);
				songsData.add(element);
			}
		}

		// The count is aligned under its tab: left for songs, centre for albums, right for
		// artists.
		if (!items.isEmpty()) {
			if (order == SearchOrder.SONG) {
				displayText.setText("Anzeige : " + items.size());
				displayText.setGravity(Gravity.LEFT);
			}
			if (order == SearchOrder.ALBUM) {
				displayText.setText("Anzeige : " + items.size());
				displayText.setGravity(Gravity.CENTER);
			}
			if (order == SearchOrder.ARTIST) {
				displayText.setText("Anzeige : " + items.size());
				displayText.setGravity(Gravity.RIGHT);
			}
		} else {
			displayText.setText("");
		}

		int totalDisplay = items.size();
		// The "more" row is added when the tab's server total exceeds the rows built. For example,
		// trackResults 57 with 20 songs shown adds it, and totalDisplay stays 20 because the
		// sentinel is not counted.
		moreRow: if (!items.isEmpty()) {
			if (order == SearchOrder.SONG && (trackResults - items.size()) > 0) {
				items.add(nextResult);
				totalDisplay--;
				break moreRow;
			}
			if (order == SearchOrder.ALBUM && (albumResults - items.size()) > 0) {
				items.add(nextResult);
				totalDisplay--;
				break moreRow;
			}
			if (order == SearchOrder.ARTIST && (artistResults - items.size()) > 0) {
				items.add(nextResult);
				totalDisplay--;
				break moreRow;
			}
		}
		SearchAdapter adapter = new SearchAdapter(this, R.layout.search_row, items, this, order, this);
		setListAdapter(adapter);

		if (items.isEmpty()) {
			messageText.setText(getResources().getString(R.string.empty_list));
		}
		// After loading more results, scroll to the start of the last page of ten
		if (!firstOpen && totalDisplay > 10) {
			firstToDisplay = totalDisplay % 10;
			firstToDisplay = totalDisplay % 10;
			if (firstToDisplay == 0) {
				firstToDisplay = totalDisplay - 10;
			} else {
				firstToDisplay = totalDisplay - firstToDisplay;
				firstToDisplay = firstToDisplay - displayOffset;
			}
		} else {
			firstToDisplay = 0;
		}
		getListView().setSelection(firstToDisplay);
		this.setButtonInfo(true);
	}

	public Handler getHandler() {
		return handler;
	}

	public Context getContext() {
		return this;
	}

	/**
	 * Reply to a request for several tracks. An empty message means success, "failed" means the
	 * songs were already on the wishlist, and anything else counts as an error.
	 */
	public void updateNWishlist(String message) {
		if (!message.equals("")) {
			if (message.equals("failed")) {
				Toast toast = Toast.makeText(getApplicationContext(),
						"Songs sind bereits in Deiner Wunschliste vorhanden", Toast.LENGTH_LONG);
				toast.show();
			} else {
				Toast toast = Toast.makeText(getApplicationContext(), "Ein Fehler ist aufgetreten. Bitte versuche es später erneut",
						Toast.LENGTH_LONG);
				toast.show();
				// The songs put in beforehand are not known to be there; the wishlist is loaded
				// again (loadWishlist).
				TuneStar.wishlistData.clear();
			}
		} else {
			Toast toast = Toast.makeText(getApplicationContext(), "Songs erfolgreich zur Wunschliste hinzugefügt",
					Toast.LENGTH_SHORT);
			toast.show();
		}
		setButtonInfo(true);
	}

	/**
	 * Reply to a single track sent by setWishlist. The oldest entry of processingRowsQueue is
	 * taken as the one answered, so replies are paired with requests in the order they were sent.
	 * An empty message means success and "failed" means the song was already there.
	 */
	public void updateWishlist(String message) {
		ChartsEntry entry = processingRowsQueue.removeFirst();
		if (!message.equals("")) {
			if (message.equals("failed")) {
				Toast toast = Toast.makeText(getApplicationContext(), "\"" + entry.getTrack()
						+ "\" ist bereits in Deiner Wunschliste vorhanden", Toast.LENGTH_LONG);
				toast.show();
			} else {
				Toast toast = Toast.makeText(getApplicationContext(), "Ein Fehler ist aufgetreten. Bitte versuche es später erneut",
						Toast.LENGTH_LONG);
				toast.show();
				// The song put in beforehand is not there, so it may be recorded again.
				TuneStar.wishlistData.remove(Util.getFilenameForIcon(entry.getArtist(), entry.getTrack()));
			}
		} else {
			// Each recorded song gets its sales update and success toast.
			transceiver.updateSales(entry.getStringTrackId());
			Toast toast = Toast.makeText(getApplicationContext(), "\"" + entry.getTrack()
					+ "\" erfolgreich zur Wunschliste hinzugefügt", Toast.LENGTH_SHORT);
			toast.show();
		}
		setButtonInfo(true);
	}

	/**
	 * Tab buttons redraw only when the order actually changes, and they keep the current checks
	 * (uncheckAll false).
	 */
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btnHome) {
			setResult(R.id.RESULT_CODE_HOME);
			finish();
		}
		if (v.getId() == R.id.btnSearch) {
			onSearchClick(v);
		}
		if (v.getId() == R.id.btnSong) {
			if (actualOrder != SearchOrder.SONG) {
				actualOrder = SearchOrder.SONG;
				displaySearch(false, actualOrder);
			}
		}
		if (v.getId() == R.id.btnAlbum) {
			if (actualOrder != SearchOrder.ALBUM) {
				actualOrder = SearchOrder.ALBUM;
				displaySearch(false, actualOrder);
			}
		}
		if (v.getId() == R.id.btnArtist) {
			if (actualOrder != SearchOrder.ARTIST) {
				actualOrder = SearchOrder.ARTIST;
				displaySearch(false, actualOrder);
			}
		}
	}

	/**
	 * An empty filter only shows a toast. Otherwise the same reset as a new search is done, except
	 * the search text is kept, and page 1 of the filtered results is requested while the drawer
	 * closes.
	 */
	public void onFilterClick(View v) {
		if (filter.getText().toString().length() == 0) {
			Toast toast = Toast.makeText(getApplicationContext(), "Der Filter ist leer", Toast.LENGTH_SHORT);
			toast.show();
		} else {
			page = 1;
			trackResults = 0;
			albumResults = 0;
			artistResults = 0;
			newSearch = true;
			moreResultsQueue.clear();
			showFilter = false;
			setButtonInfo(false);
			transceiver.filterSearch(textSearch, filter.getText().toString(), new Integer(page).toString());
			drawer.animateClose();
		}
	}

	public void onInfoClick(View v) {
		showDialog(1);
	}

	/**
	 * Dialog 0 confirms "add all" and dialog 1 is the help page; the platform's showDialog creates
	 * each one once and then reuses it.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case 0:
			dialog = createYesNoDialog();
			break;
		case 1:
			dialog = createInfoDialog();
			break;
		default:
			dialog = null;
		}
		return dialog;
	}

	private final Dialog createYesNoDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Bestätigung");
		builder.setIcon(R.drawable.tunestar_logo);
		builder.setMessage("Alle aufnehmen ?");
		builder.setPositiveButton("Ja!", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				addAllConfirmed();
			}
		});
		builder.setNegativeButton("Nein!", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			}
		});
		AlertDialog alert = builder.create();
		return alert;
	}

	private final Dialog createInfoDialog() {
		Dialog dialog;
		dialog = new Dialog(this, R.style.FullHeightDialog);
		dialog.setContentView(R.layout.help_dialog);
		dialog.setCancelable(true);
		((TextView) dialog.findViewById(R.id.dialogTitle)).setText("Suche");
		((WebView) dialog.findViewById(R.id.infoWebView)).loadUrl("file:///android_asset/searchhelp.html");
		final Button btnClose = (Button) dialog.findViewById(R.id.btnDialog);
		btnClose.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismissDialog(1);
			}
		});
		return dialog;
	}

	public void onAlbumCheckBoxChanged(View v, boolean isChecked) {
		// The tag holds the row position, which indexes both items and songsData.
		int position = (Integer) v.getTag();
		// On the songs tab a checkbox change keeps selectedRowsQueue free of duplicates. On the
		// albums tab it opens the album's tracks instead.
		if (actualOrder == SearchOrder.SONG) {
			ChartsEntry entry = songsData.get(position);
			if (isChecked) {
				items.get(position).setStatus(true);
				if (!selectedRowsQueue.contains(entry)) {
					selectedRowsQueue.add(entry);
				}
			} else {
				items.get(position).setStatus(false);
				if (selectedRowsQueue.contains(entry)) {
					selectedRowsQueue.remove(entry);
				}
			}
		}
		if (actualOrder == SearchOrder.ALBUM) {
			callTrackActivity(position);
		}
	}

	public void onSearchClick(View v) {
		// With no text, the search field is shown instead of sending a request. Otherwise counters
		// and filter are reset and page 1 of the new text is requested.
		if (textNewSearch.length() > 0) {
			page = 1;
			trackResults = 0;
			albumResults = 0;
			artistResults = 0;
			newSearch = true;
			moreResultsQueue.clear();
			filter.setText("");
			setButtonInfo(false);
			textSearch = textNewSearch.getText().toString();
			transceiver.getSearch(textNewSearch.getText().toString(), new Integer(page).toString());
		} else {
			searchView.setSearchView();
		}
	}

	/**
	 * Songs toggle their check and sync both selectedRowsQueue and the row's checkbox view. Albums
	 * open their tracks and artists open their albums.
	 */
	public void onRowClick(View v) {
		ChartsEntry entry;
		int position = ((Integer) v.getTag()).intValue();
		if (actualOrder == SearchOrder.SONG) {
			entry = songsData.get(position);
			items.get(position).switchStatus();
			if (items.get(position).getStatus()) {
				if (!selectedRowsQueue.contains(entry)) {
					selectedRowsQueue.add(entry);
				}
			} else {
				if (selectedRowsQueue.contains(entry)) {
					selectedRowsQueue.remove(entry);
				}
			}
			ChartsRow row = items.get(position);
			AlbumCheckBox cbAlbum = (AlbumCheckBox) row.getView().findViewById(R.id.cbSearch);
			cbAlbum.setChecked(items.get(position).getStatus());
		}
		if (actualOrder == SearchOrder.ALBUM) {
			callTrackActivity(position);
		}
		if (actualOrder == SearchOrder.ARTIST) {
			callAlbumActivity(position);
		}
	}

	public void onAddClick(View v) {
		FlurryAgent.onEvent("Click Record");
		int position = (Integer) v.getTag();
		if (actualOrder == SearchOrder.ALBUM) {
			callTrackActivity(position);
		}
		if (actualOrder == SearchOrder.SONG) {
			this.setWishlist(position);
		}
	}

	/**
	 * Leaves for the track list of the album row and finishes this activity. The search text goes
	 * along so that a later start of this screen with that extra can find the cached results.
	 */
	private void callTrackActivity(int position) {
		ChartsRow entry = items.get(position);
		Rotate3dAnimation rotation = new Rotate3dAnimation(0, 90, 250.0f, 250.0f, 0.0f, false);
		rotation.setDuration(450);
		rootView.setAnimation(rotation);
		rootView.startAnimation(rotation);
		Intent intent = new Intent(this, TracksActivity.class);
		intent.putExtra("title", entry.getSong());
		intent.putExtra("artist", entry.getArtist());
		intent.putExtra("id", entry.getSongId());
		intent.putExtra("search", textSearch);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(intent);
		finish();
	}

	private void callAlbumActivity(int position) {
		ChartsRow entry = items.get(position);
		Rotate3dAnimation rotation = new Rotate3dAnimation(0, 90, 250.0f, 250.0f, 0.0f, false);
		rotation.setDuration(450);
		rootView.setAnimation(rotation);
		rootView.startAnimation(rotation);
		Intent intent = new Intent(this, AlbumActivity.class);
		intent.putExtra("album", entry.getArtist());
		// The artist id is not in ChartsRow, so it is read from songsData at the same position.
		intent.putExtra("id", songsData.get(position).getArtistId());
		intent.putExtra("search", textSearch);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(intent);
		finish();
	}

	/**
	 * Users who are not logged in are sent to login, and bronze members only get a toast. A song
	 * already keyed in wishlistData is not sent again. Otherwise the entry is put into
	 * wishlistData at once, queued in processingRowsQueue and sent; updateWishlist removes it
	 * again on error.
	 */
	private void setWishlist(int position) {
		if (!TuneStar.isLoggedIn) {
			Intent intent = new Intent(this, LoginActivity.class);
			intent.putExtra("record", true);
			startActivity(intent);
		} else {
			ChartsEntry entry = null;
			if (TuneStarUser.user.isBronze()) {
				Toast toast = Toast.makeText(getApplicationContext(),
						"Du kannst nur die TOP 20 Charts mit deiner aktuellen Mitgliedschaft aufnehmen",
						Toast.LENGTH_SHORT);
				toast.show();
			} else {
				entry = songsData.get(position);
				String wishlistKey = Util.getFilenameForIcon(entry.getArtist(), entry.getTrack());
				if (TuneStar.wishlistData.containsKey(wishlistKey)) {
					Toast toast = Toast.makeText(getApplicationContext(), "\"" + entry.getTrack()
							+ "\" : Song ist bereits in deiner Wunschliste vorhanden", Toast.LENGTH_SHORT);
					toast.show();
				} else {
					TuneStar.loadWishlist = true;
					String dateTime = Util.getCurrentDateTime(0);
					TuneStar.wishlistData.put(wishlistKey, new WishlistEntry("0", dateTime, entry.getArtist(), entry
							.getArtistId(), "", entry.getTrack(), entry.getStringTrackId()));
					setButtonInfo(false);
					processingRowsQueue.add(entry);
					transceiver.addTrack(TuneStarUser.user.getZeeZeeId(), "YOUR_API_SECRET", entry.getTrackId());
				}
			}
			// Whatever the outcome for a logged-in user, a checked row is unchecked and dropped
			// from the selection.
			if (items.get(position).getStatus()) {
				items.get(position).setCheckStatus(false);
				selectedRowsQueue.remove(songsData.get(position));
				ChartsRow row = items.get(position);
				AlbumCheckBox cbAlbum = (AlbumCheckBox) row.getView().findViewById(R.id.cbSearch);
				cbAlbum.setChecked(items.get(position).getStatus());
			}
		}
	}

	/**
	 * order numbers the items 1, 2, 3 as both id and position. Logged-out users only get Login.
	 * Logged-in users get the three song actions on the songs tab and no items on the other tabs.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		int order = Menu.FIRST;
		int menuGroup = Menu.NONE;
		if (!TuneStar.isLoggedIn) {
			menu.add(menuGroup, order, order++, "Login").setOnMenuItemClickListener(
					new MenuItem.OnMenuItemClickListener() {
						public boolean onMenuItemClick(MenuItem menuItem) {
							startActivityForResult(new Intent(activity, LoginActivity.class), 0);
							return true;
						}
					});
		} else {
			if (actualOrder == SearchOrder.SONG) {
				menu.add(menuGroup, order, order++, "Markierte aufnehmen").setOnMenuItemClickListener(
						new MenuItem.OnMenuItemClickListener() {
							public boolean onMenuItemClick(MenuItem menuItem) {
								if (!selectedRowsQueue.isEmpty()) {
									addSelectedCharts();
								}
								return true;
							}
						});
				menu.add(menuGroup, order, order++, "Markierung aufheben").setOnMenuItemClickListener(
						new MenuItem.OnMenuItemClickListener() {
							public boolean onMenuItemClick(MenuItem menuItem) {
								removeSelection();
								return true;
							}
						});
				menu.add(menuGroup, order, order++, "Alle aufnehmen").setOnMenuItemClickListener(
						new MenuItem.OnMenuItemClickListener() {
							public boolean onMenuItemClick(MenuItem menuItem) {
								addAll();
								return true;
							}
						});
			}
		}
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// Rebuilt on every opening: the song items belong to the songs tab and to members only.
		menu.clear();
		return onCreateOptionsMenu(menu);
	}

	/**
	 * Collects the selected songs not yet on the wishlist into a comma-separated id list such as
	 * "101,205". Each one is put into wishlistData first, then a single request and a sales update
	 * are sent. For bronze members every entry is skipped, so the list stays empty and the
	 * membership toast is shown.
	 */
	public void addSelectedCharts() {
		StringBuilder chartsString = new StringBuilder();
		for (ChartsEntry entry : selectedRowsQueue) {
			String wishlistKey = Util.getFilenameForIcon(entry.getArtist(), entry.getTrack());
			if (!TuneStar.wishlistData.containsKey(wishlistKey) && !TuneStarUser.user.isBronze()) {
				if (chartsString.length() > 0) {
					chartsString.append(",");
				}
				String dateTime = Util.getCurrentDateTime(0);
				TuneStar.wishlistData.put(wishlistKey, new WishlistEntry("0", dateTime, entry.getArtist(), entry
						.getArtistId(), "", entry.getTrack(), entry.getStringTrackId()));
				chartsString.append(entry.getTrackId());
			}
		}
		// The selection is cleared and the list redrawn before the request, so the checkboxes turn
		// off at once.
		selectedRowsQueue.clear();
		this.displaySearch(false, actualOrder);
		if (chartsString.length() > 0) {
			setButtonInfo(false);
			TuneStar.loadWishlist = true;
			String trackList = new String(chartsString);
			transceiver.addTrack(TuneStarUser.user.getZeeZeeId(), "YOUR_API_SECRET", trackList);
			transceiver.updateSales(trackList);
		} else {
			if (TuneStarUser.user.isBronze()) {
				Toast toast = Toast.makeText(getApplicationContext(),
						"Du kannst nur die TOP 20 Charts mit deiner aktuellen Mitgliedschaft aufnehmen",
						Toast.LENGTH_SHORT);
				toast.show();
			} else {
				Toast toast = Toast.makeText(getApplicationContext(),
						"Songs sind bereits in deiner Wunschliste vorhanden", Toast.LENGTH_SHORT);
				toast.show();
			}
		}
	}

	/**
	 * Redraws with every box unchecked, then forgets the selection.
	 */
	public void removeSelection() {
		this.displaySearch(true, actualOrder);
		selectedRowsQueue.clear();
	}

	public void addAll() {
		this.showDialog(0);
	}

	/**
	 * Works like addSelectedCharts but over every entry of the current tab in songsData. It
	 * redraws only when something was checked.
	 */
	private void addAllConfirmed() {
		StringBuilder chartsString = new StringBuilder();
		ArrayList<Integer> checked = new ArrayList<Integer>();
		for (ChartsEntry entry : songsData) {
			String wishlistKey = Util.getFilenameForIcon(entry.getArtist(), entry.getTrack());
			if (!TuneStar.wishlistData.containsKey(wishlistKey) && !TuneStarUser.user.isBronze()) {
				if (chartsString.length() > 0) {
					chartsString.append(",");
				}
				String dateTime = Util.getCurrentDateTime(0);
				TuneStar.wishlistData.put(wishlistKey, new WishlistEntry("0", dateTime, entry.getArtist(), entry
						.getArtistId(), "", entry.getTrack(), entry.getStringTrackId()));
				chartsString.append(entry.getTrackId());
			}
		}
		if (!selectedRowsQueue.isEmpty()) {
			selectedRowsQueue.clear();
			this.displaySearch(false, actualOrder);
		}
		if (chartsString.length() > 0) {
			setButtonInfo(false);
			TuneStar.loadWishlist = true;
			String trackList = new String(chartsString);
			transceiver.addTrack(TuneStarUser.user.getZeeZeeId(), "YOUR_API_SECRET", trackList);
			transceiver.updateSales(trackList);
		} else {
			if (TuneStarUser.user.isBronze()) {
				Toast toast = Toast.makeText(getApplicationContext(),
						"Du kannst nur die TOP 20 Charts mit deiner aktuellen Mitgliedschaft aufnehmen",
						Toast.LENGTH_SHORT);
				toast.show();
			} else {
				Toast toast = Toast.makeText(getApplicationContext(),
						"Songs sind bereits in deiner Wunschliste vorhanden", Toast.LENGTH_SHORT);
				toast.show();
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Home and login results from started activities are passed up to this activity's caller,
		// and this screen finishes.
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

	public void onMoreResults(int position) {
		TuneStar.log("OnMoreResults !");
		// The key makes repeated taps on the same "more" row request a page only once. The filter
		// text is part of the key, so the same position under a different filter counts as a new
		// request; a new search or filter forgets the keys.
		String key = this.textSearch + " " + position;
		// For example, search "abba" at position 20 gives "abba 20", and with filter "gold" it
		// gives "abba 20 gold".
		if (filter.getText().toString().length() > 0) {
			key += " " + filter.getText().toString();
		}
		if (!moreResultsQueue.contains(key)) {
			moreResultsQueue.add(key);
			page++;
			firstOpen = false;
			setButtonInfo(false);
			// A later page follows the same kind of request as the first one, filtered or plain.
			if (filter.getText().toString().length() > 0) {
				transceiver.filterSearch(textSearch, filter.getText().toString(), new Integer(page).toString());
			} else {
				transceiver.getSearch(textSearch, new Integer(page).toString());
			}
		}
	}

	/**
	 * Before any filter was sent, the drawer button keeps its background.
	 */
	public void onDrawerClosed() {
		if (!showFilter) {
			btnDrawer.setBackgroundResource(R.drawable.filter_hide);
		}
	}

	public void onDrawerOpened() {
		if (!showFilter) {
			btnDrawer.setBackgroundResource(R.drawable.filter_open);
		}
	}

	/**
	 * Enter on the filter field does what onFilterClick does and also hides the keyboard. Enter on
	 * the search field does what onSearchClick does. Both consume the key by returning true, and
	 * all other keys return false so normal input continues.
	 */
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
			if (v.getId() == R.id.editFilter) {
				if (filter.getText().toString().length() == 0) {
					Toast toast = Toast.makeText(getApplicationContext(), "Der Filter ist leer", Toast.LENGTH_SHORT);
					toast.show();
				} else {
					InputMethodManager inputManager = (InputMethodManager) activity
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
					page = 1;
					trackResults = 0;
					albumResults = 0;
					artistResults = 0;
					newSearch = true;
					moreResultsQueue.clear();
					showFilter = false;
					setButtonInfo(false);
					transceiver.filterSearch(textSearch, filter.getText().toString(), new Integer(page).toString());
					drawer.animateClose();
				}
				return true;
			}
			if (v.getId() == R.id.searchText) {
				if (textNewSearch.length() > 0) {
					page = 1;
					trackResults = 0;
					albumResults = 0;
					artistResults = 0;
					newSearch = true;
					moreResultsQueue.clear();
					filter.setText("");
					setButtonInfo(false);
					textSearch = textNewSearch.getText().toString();
					transceiver.getSearch(textNewSearch.getText().toString(), new Integer(page).toString());
				} else {
					searchView.setSearchView();
				}
				InputMethodManager inputManager = (InputMethodManager) activity
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
				return true;
			}
		}
		return false;
	}

}
