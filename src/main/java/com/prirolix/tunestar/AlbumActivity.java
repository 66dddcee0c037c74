/*
 * Shows a list of albums, either for the current album filter or for a search, which the user can
 * sort by name, position or rating, and opens TracksActivity for a chosen row. onResume picks the
 * data source: a list cached in TuneStar (filterAlbumData keyed by albumFilter, or albumSearchData
 * in search mode) is shown directly, otherwise Transceiver requests it and AlbumEventHandler
 * passes the parsed entries to setAlbumData and then displayAlbums. albumData holds the sorted
 * entries and items holds the rows built from them in the same order, so one position indexes
 * both. onStop stores a non-empty list back into the cache and saves the sort order, which
 * onCreate reads again. The activity also hosts the playlist normalization dialog, which is fed by
 * Normalizer callbacks.
 */
package com.prirolix.tunestar;

import android.app.Activity;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.prirolix.tunestar.adapter.AlbumAdapter;
import com.prirolix.tunestar.adapter.AlbumEntry;
import com.prirolix.tunestar.adapter.AlbumNameComparator;
import com.prirolix.tunestar.adapter.AlbumPositionComparator;
import com.prirolix.tunestar.adapter.AlbumRatingComparator;
import com.prirolix.tunestar.gui.ButtonGroup;
import com.prirolix.tunestar.gui.ButtonView;
import com.prirolix.tunestar.gui.Rotate3dAnimation;
import com.prirolix.tunestar.gui.SearchViewManager;
import com.prirolix.tunestar.http.Transceiver;
import com.prirolix.tunestar.http.TuneStarHttpClientListener;
import com.prirolix.tunestar.player.Normalizer;
import com.prirolix.tunestar.player.PlayerView;
import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Serves as the click listener for the header buttons, as the HTTP listener whose getHandler
 * receives results, as the scroll listener for the index letter, as the listener for the player
 * menu items, and as the normalization progress callback.
 */
public class AlbumActivity extends ListActivity implements View.OnClickListener, TuneStarHttpClientListener,
		AbsListView.OnScrollListener, MenuItem.OnMenuItemClickListener, Normalizer.OnTrackNormalize {

	private AlbumEventHandler handler;
	private Transceiver transceiver;
	/**
	 * The entries in display order; setAlbumData, the cache lookups in onResume and applyFilter
	 * replace it without copying.
	 */
	private ArrayList<AlbumEntry> albumData;
	private ButtonGroup buttonGroup;
	/**
	 * Built by displayAlbums from albumData in the same order; null until the first display, which
	 * onScroll checks.
	 */
	private ArrayList<AlbumRow> items;

	private ButtonView btnABC;
	private ButtonView btnPosition;
	private ButtonView btnBeliebt;
	private ListView list;
	private ButtonView selectionBtn;
	private TextView albumTitle;
	private Button btnIndex;
	private Button btnInfo;
	private ProgressBar progressBar;
	private PlayerView player;

	/**
	 * Sort order currently applied to albumData; the sort branches in onClick compare against it
	 * so that an order already in use is not sorted again.
	 */
	private AlbumOrder actualOrder;
	private SearchViewManager searchView;
	private EditText textSearch;
	private Normalizer normalizer;
	private ProgressBar normalizeProgress;
	/**
	 * Held for the anonymous menu listener, where this would refer to the listener itself.
	 */
	private Activity activity;
	private RelativeLayout rootView;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		activity = this;
		handler = new AlbumEventHandler(this);
		transceiver = new Transceiver(this);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.album);

		rootView = (RelativeLayout) findViewById(R.id.layoutRoot);
		btnInfo = (Button) findViewById(R.id.btnInfo);
		btnIndex = (Button) findViewById(R.id.btnIndex);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		btnABC = (ButtonView) findViewById(R.id.btnABC);
		btnPosition = (ButtonView) findViewById(R.id.btnPosition);
		btnBeliebt = (ButtonView) findViewById(R.id.btnBeliebt);

		albumTitle = (TextView) findViewById(R.id.albumTitle);

		// Restores the order of the previous visit; albumData starts empty, so onStop caches
		// nothing if no data arrives.
		actualOrder = TuneStar.actualAlbumOrder;
		albumData = new ArrayList<AlbumEntry>();

		buttonGroup = new ButtonGroup(this);
		// Must follow the creation of buttonGroup and the lookup of the three order buttons, since
		// it uses them.
		setOrderButtonOn();

		list = getListView();
		list.setOnScrollListener(this);

		normalizer = new Normalizer(this);

		selectionBtn = (ButtonView) findViewById(R.id.btnSelection);
		selectionBtn.setOnClickListener(this);
		final View btnHome = findViewById(R.id.btnHome);
		btnHome.setOnClickListener(this);
		final View btnSearch = findViewById(R.id.btnSearch);
		btnSearch.setOnClickListener(this);
		player = (PlayerView) findViewById(R.id.player);
		textSearch = (EditText) findViewById(R.id.searchText);
		searchView = new SearchViewManager((RelativeLayout) findViewById(R.id.searchLayout), btnHome,
				findViewById(R.id.albumTitle), findViewById(R.id.sep1));

	}

	/**
	 * True shows a clickable info button and hides the spinner; false shows the spinner while data
	 * is loading.
	 */
	private void setButtonInfo(final boolean active) {
		if (active) {
			progressBar.setVisibility(View.INVISIBLE);
			btnInfo.setVisibility(View.VISIBLE);
			btnInfo.setClickable(true);
		} else {
			progressBar.setVisibility(View.VISIBLE);
			btnInfo.setVisibility(View.INVISIBLE);
			btnInfo.setClickable(false);
		}
	}

	/**
	 * Clears all three selection states, then adds the button for actualOrder to buttonGroup first
	 * and the other two after it.
	 */
	private void setOrderButtonOn() {
		buttonGroup.resetSelected();

		btnABC.setSelectionState(false);
		btnPosition.setSelectionState(false);
		btnBeliebt.setSelectionState(false);

		switch (actualOrder) {
			case ABC:
				buttonGroup.addButton(btnABC);
				buttonGroup.addButton(btnPosition);
				buttonGroup.addButton(btnBeliebt);
				break;

			case POSITION:
				buttonGroup.addButton(btnPosition);
				buttonGroup.addButton(btnABC);
				buttonGroup.addButton(btnBeliebt);
				break;

			case BELIEBT:
				buttonGroup.addButton(btnBeliebt);
				buttonGroup.addButton(btnPosition);
				buttonGroup.addButton(btnABC);
				break;
		}
	}

	/**
	 * Replaces albumData with the given list and resets the order to ABC, both here and in
	 * TuneStar. The list is then sorted by name in place, so a cached list passed in is re-sorted
	 * in the cache too. The view is not refreshed; displayAlbums does that.
	 */
	public void setAlbumData(final ArrayList<AlbumEntry> data) {
		albumData = data;
		TuneStar.actualAlbumOrder = actualOrder = AlbumOrder.ABC;
		setOrderButtonOn();
		Collections.sort(data, new AlbumNameComparator());
	}

	/**
	 * Each id is tested separately; the three sort branches run only when their order is not
	 * already active, and each updates actualOrder after redrawing.
	 */
	public void onClick(final View v) {
		if (v.getId() == R.id.btnHome) {
			TuneStar.homeRequest = true;
			setResult(R.id.RESULT_CODE_HOME);
			finish();
		}

		if (v.getId() == R.id.btnSearch) {
			onSearchClick(v);
		}

		if (v.getId() == R.id.btnSelection) {
			final Intent i = new Intent(this, FilterActivity.class);
			i.putExtra("type", R.id.REQUEST_ALBUM_FILTER);
			i.putExtra("filter", selectionBtn.getText());
			startActivityForResult(i, R.id.REQUEST_ALBUM_FILTER);
		}

		// The index letter is shown only in name order, where the first letters of the rows ascend
		// as the list scrolls.
		if (v.getId() == R.id.btnABC && actualOrder != AlbumOrder.ABC) {
			btnIndex.setVisibility(View.VISIBLE);
			Collections.sort(albumData, new AlbumNameComparator());
			displayAlbums();
			actualOrder = AlbumOrder.ABC;
		}

		if (v.getId() == R.id.btnPosition && actualOrder != AlbumOrder.POSITION) {
			btnIndex.setVisibility(View.INVISIBLE);
			Collections.sort(albumData, new AlbumPositionComparator());
			displayAlbums();
			actualOrder = AlbumOrder.POSITION;
		}

		if (v.getId() == R.id.btnBeliebt && actualOrder != AlbumOrder.BELIEBT) {
			btnIndex.setVisibility(View.INVISIBLE);
			Collections.sort(albumData, new AlbumRatingComparator());
			// Collections.sort is stable, so entries with equal ratings keep their earlier
			// relative order, and this reversal then flips them along with the rest.
			Collections.reverse(albumData); // Reverse order
			displayAlbums();
			actualOrder = AlbumOrder.BELIEBT;
		}
	}

	/**
	 * The clicked view's tag holds the row position as an Integer. It is used to index both
	 * albumData and items, which share the same order.
	 */
	public void onExploreClick(final View v) {
		final int position = (Integer) v.getTag();
		final AlbumEntry entry = albumData.get(position);

		// Turns the screen from 0 to 90; onResume plays 90 to 0 when a later intent carries
		// ACTION_RETURN.
		final Rotate3dAnimation pullIn = new Rotate3dAnimation(0, 90, 250, 250, 0, false);

		pullIn.setDuration(450);
		rootView.setAnimation(pullIn);
		rootView.startAnimation(pullIn);

		final Intent intent = new Intent(this, TracksActivity.class);
		intent.putExtra("title", entry.getAlbum());
		intent.putExtra("artist", entry.getArtist());
		intent.putExtra("id", entry.getAlbumId());
		// The cover index comes from the row rather than from the entry.
		intent.putExtra("cover", items.get(position).getCoverIndex());

		if (getIntent().hasExtra("search")) {
			// Handle search extras
			intent.putExtra("search", getIntent().getStringExtra("search"));
			intent.putExtra("album", getIntent().getStringExtra("album"));
			intent.putExtra("interpretSearch", true);
		}
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

		startActivity(intent);
		// Finishing removes this screen from the back stack behind TracksActivity.
		finish();
	}

	public void onInfoClick(final View v) {
		showDialog(1);
	}

	/**
	 * Ids 1, 5 and 6 are the album help, normalization and normalization help dialogs; any other
	 * id yields null. showDialog creates each dialog once and reuses it, so per-show setup belongs
	 * in onPrepareDialog.
	 */
	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog dialog;
		switch (id) {
			case 1:
				dialog = createInfoDialog();
				break;
			case 5:
				dialog = createNormalizeDialog();
				break;

			case 6:
				dialog = createInfoNormalizeDialog();
				break;

			default:
				dialog = null;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		if (id == 5) {
			final Button btnStart = (Button) dialog.findViewById(R.id.btnStart);
			btnStart.setEnabled(true);

			if (TuneStar.normalizedList.setStatus(player.getPlaylist())) {
				btnStart.setText("Start");
			}
			else {
				btnStart.setText("Wiederherstellen");
			}
			normalizeProgress = (ProgressBar) dialog.findViewById(R.id.normalizeProgress);
			normalizeProgress.setProgress(0);
			normalizeProgress.setMax(TuneStar.normalizedList.getFilesNumber());
		}
	}

	private final Dialog createInfoDialog() {
		final Dialog dialog = new Dialog(this, R.style.FullHeightDialog);
		dialog.setContentView(R.layout.help_dialog);
		dialog.setCancelable(true);

		final TextView title = (TextView) dialog.findViewById(R.id.dialogTitle);
		title.setText("Alben");

		final WebView info = (WebView) dialog.findViewById(R.id.infoWebView);
		info.loadUrl("file:///android_asset/albumhelp.html");

		final Button btnClose = (Button) dialog.findViewById(R.id.btnDialog);
		btnClose.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {
				dismissDialog(1);
			}
		});
		return dialog;
	}

	private final Dialog createInfoNormalizeDialog() {
		final Dialog dialog = new Dialog(this, R.style.FullHeightDialog);
		dialog.setContentView(R.layout.help_dialog);
		dialog.setCancelable(true);

		final TextView title = (TextView) dialog.findViewById(R.id.dialogTitle);
		title.setText("Normalisierung");

		final WebView info = (WebView) dialog.findViewById(R.id.infoWebView);
		info.loadUrl("file:///android_asset/normalizehelp.html");

		final Button btnClose = (Button) dialog.findViewById(R.id.btnDialog);
		btnClose.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {
				dismissDialog(6);
			}
		});
		return dialog;
	}

	/**
	 * The dialog cannot be cancelled. Close dismisses it only while Start is still enabled; after
	 * Start is pressed, Close shows a toast, and onTrackNormalized dismisses the dialog once no
	 * files are left.
	 */
	private final Dialog createNormalizeDialog() {
		final Dialog dialog = new Dialog(this, R.style.FullHeightDialog);
		dialog.setContentView(R.layout.normalize_dialog);
		dialog.setCancelable(false);

		final TextView title = (TextView) dialog.findViewById(R.id.normalizeTitle);
		final Button btnInfo = (Button) dialog.findViewById(R.id.btnInfo);
		final Button btnStart = (Button) dialog.findViewById(R.id.btnStart);
		final Button btnClose = (Button) dialog.findViewById(R.id.btnClose);
		title.setText("Normalisierung");

		btnStart.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {
				// The disabled state of Start also serves as the running flag that Close checks.
				btnStart.setEnabled(false);
				normalizer.start();
			}
		});

		btnInfo.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {
				showDialog(6);
			}
		});

		btnClose.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {
				if (btnStart.isEnabled()) {
					dismissDialog(5);
				}
				else {
					final Toast toast = Toast.makeText(getApplicationContext(),
							"Betrieb in progress, bitte warten", Toast.LENGTH_LONG);
					toast.show();
				}
			}
		});

		return dialog;
	}

	/**
	 * The intent decides the animation, the buttons and the data. ACTION_RETURN plays a rotation
	 * from 90 to 0, and a search extra plays one from 270 to 360. Search mode hides the filter,
	 * position and rating buttons, which leaves only name order.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		if (getIntent().getIntExtra("action", 0) == R.id.ACTION_RETURN) {
			final Rotate3dAnimation pullIn = new Rotate3dAnimation(90, 0, 250, 250, 0, false);

			pullIn.setDuration(450);
			rootView.setAnimation(pullIn);
			rootView.startAnimation(pullIn);
		}

		if (getIntent().hasExtra("search")) {
			final Rotate3dAnimation pullIn = new Rotate3dAnimation(270, 360, 250, 250, 0, false);

			pullIn.setDuration(450);
			rootView.setAnimation(pullIn);
			rootView.startAnimation(pullIn);
		}

		if (getIntent().hasExtra("search")) {
			selectionBtn.setClickable(false);
			selectionBtn.setVisibility(View.INVISIBLE);
			btnPosition.setClickable(false);
			btnPosition.setVisibility(View.INVISIBLE);
			btnBeliebt.setClickable(false);
			btnBeliebt.setVisibility(View.INVISIBLE);
		}
		else {
			selectionBtn.setClickable(true);
			selectionBtn.setVisibility(View.VISIBLE);
			btnPosition.setClickable(true);
			btnPosition.setVisibility(View.VISIBLE);
			btnBeliebt.setClickable(true);
			btnBeliebt.setVisibility(View.VISIBLE);
		}

		// Shows the spinner and hides the search view first, so that displayAlbums later finds the
		// search view hidden and turns the info button back on.
		setButtonInfo(false);
		searchView.hideSearchView();
		textSearch.setText("");
		selectionBtn.setText(TuneStar.albumFilter);
		setSelectionOffset();

		if (actualOrder == AlbumOrder.ABC) {
			btnIndex.setVisibility(View.VISIBLE);
		}
		else {
			btnIndex.setVisibility(View.INVISIBLE);
		}

		if (getIntent().hasExtra("search")) {
			albumTitle.setText("Alben " + getIntent().getStringExtra("album"));

			if (getIntent().hasExtra("interpretSearch")) {
				// Reuses the list that onStop saved during an earlier visit, in whatever order it
				// had then.
				albumData = TuneStar.albumSearchData;
				displayAlbums();
			}
			else {
				// Albums are requested by the artist id; the result comes back through the handler
				// as ACTION_GET_ARTIST_ALBUMS.
				transceiver.getArtistAlbums(getIntent().getStringExtra("id"));
			}
		}
		else {
			albumTitle.setText("Alben");
			if (TuneStar.filterAlbumData.containsKey(TuneStar.albumFilter)) {
				albumData = TuneStar.filterAlbumData.get(TuneStar.albumFilter);
				displayAlbums();
			}
			else {
				// The list of the current filter is requested whenever it is not cached, so a
				// request that failed is tried again.
				transceiver.getList("getAlbums", R.id.ACTION_GET_ALBUMS,
						TuneStar.albumCodes.get(TuneStar.albumFilter) + ".xml");
			}
		}

	}

	/**
	 * Starts an analytics session and records the event; onStop ends the session.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		FlurryAgent.onEvent("Alben");
	}

	@Override
	protected void onStop() {
		// Only a non-empty list is cached. Search data is always overwritten, while a filter entry
		// is added only when absent; an existing entry is the same object that onResume or
		// applyFilter took from the cache.
		super.onStop();

		// Update cached data
		if (albumData.size() > 0) {
			if (getIntent().hasExtra("search")) {
				TuneStar.albumSearchData = albumData;
			}
			else {
				if (!TuneStar.filterAlbumData.containsKey(TuneStar.albumFilter)) {
					TuneStar.filterAlbumData.put(TuneStar.albumFilter, albumData);
				}
			}
		}

		TuneStar.actualAlbumOrder = actualOrder;
		FlurryAgent.onEndSession(this);
	}

	/**
	 * Returns the AlbumEventHandler that receives request results for this screen.
	 */
	public Handler getHandler() {
		return handler;
	}

	public Context getContext() {
		return this;
	}

	/**
	 * The first entry of albumFilterList uses no text offset; any other filter label is shifted by
	 * 6 horizontally and 4 vertically.
	 */
	private void setSelectionOffset() {
		if (TuneStar.albumFilter.equals(TuneStar.albumFilterList[0])) {
			selectionBtn.setTextXOffset(0);
			selectionBtn.setTextYOffset(0);
		}
		else {
			selectionBtn.setTextXOffset(6);
			selectionBtn.setTextYOffset(4);
		}
	}

	/**
	 * Builds one row per entry in albumData order and installs a new adapter each time. The info
	 * button is restored only while the search view is hidden.
	 */
	public void displayAlbums() {
		items = new ArrayList<AlbumRow>();

		for (final AlbumEntry e : albumData) {
			final AlbumRow item = new AlbumRow(e.getAlbum(), e.getArtist(), false, e.getImageUrl(), e.getRating());
			items.add(item);
		}

		final AlbumAdapter adapter = new AlbumAdapter(this, R.layout.album_row, items, false);
		setListAdapter(adapter);

		if (!searchView.searchViewIsVisible()) {
			setButtonInfo(true);
		}
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		if (resultCode == R.id.RESULT_CODE_HOME) {
			// The flag takes Home on when this screen was started without a result receiver.
			TuneStar.homeRequest = true;
			setResult(R.id.RESULT_CODE_HOME);
			finish();
		}

		if (resultCode == R.id.ACTION_LOGIN) {
			TuneStar.loginRequest = true;
			setResult(R.id.ACTION_LOGIN);
			finish();
		}

		if (resultCode == R.id.RESULT_OK) {
			if (!TuneStar.albumFilter.equals(data.getStringExtra("filter"))) {
				applyFilter(data);
			}
		}
	}

	/**
	 * Android delivers this result before onResume, which then shows the cached list for the new
	 * filter. That list has already been sorted by name here through setAlbumData.
	 */
	private void applyFilter(final Intent data) {
		setButtonInfo(false);

		// Set the filter to the selected value
		TuneStar.albumFilter = data.getStringExtra("filter");

		if (TuneStar.filterAlbumData.containsKey(TuneStar.albumFilter)) {
			setAlbumData(TuneStar.filterAlbumData.get(TuneStar.albumFilter));
		}
		else {
			// The old list is not the new filter's: onStop must not cache it under the new one.
			albumData = new ArrayList<AlbumEntry>();
			transceiver.getList("getAlbums", R.id.ACTION_GET_ALBUMS,
					TuneStar.albumCodes.get(TuneStar.albumFilter) + ".xml");
		}
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		super.onCreateOptionsMenu(menu);
		return true;
	}

	/**
	 * The menu is rebuilt every time it opens. With the player closed, it has only Login, and only
	 * when logged out. Otherwise it has two items with orders 0+1=1 and 1+1=2, which
	 * onMenuItemClick tells apart through getOrder.
	 */
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		super.onPrepareOptionsMenu(menu);

		final int menuGroup = 0;
		final int menuItemOrder = 1;
		int menuItemIndex = 0;

		menu.clear();

		if (player.isClosed()) {
			if (!TuneStar.isLoggedIn) {
				final MenuItem m = menu.add(menuGroup, menuItemIndex + menuItemOrder, menuItemIndex + menuItemOrder, "Login");
				m.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
					public boolean onMenuItemClick(final MenuItem i) {
						// The login result is handled in onActivityResult through ACTION_LOGIN.
						startActivityForResult(new Intent(activity, LoginActivity.class), 0);
						return true;
					}
				});
				menuItemIndex++;
			}
		}
		else {
			menu.add(menuGroup, menuItemIndex + menuItemOrder, menuItemIndex + menuItemOrder, "Normalisierung")
					.setOnMenuItemClickListener(this);
			menuItemIndex++;
			menu.add(menuGroup, menuItemIndex + menuItemOrder, menuItemIndex + menuItemOrder, "Playlist löschen")
					.setOnMenuItemClickListener(this);
			menuItemIndex++;
		}

		return true;
	}

	/**
	 * A press with empty text opens the search view; a press with text starts SearchActivity.
	 */
	public void onSearchClick(final View v) {
		if (textSearch.length() > 0) {
			final Intent intent = new Intent(this, SearchActivity.class);

			intent.putExtra("search", textSearch.getText().toString());
			startActivityForResult(intent, R.id.REQUEST_SEARCH);
		}
		else {
			searchView.setSearchView();
		}
	}

	/**
	 * Sets the index button to the first character of the getSong text of the top visible row.
	 */
	public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount,
			final int totalItemCount) {
		if (items != null && items.size() > 0) {
			final String index = items.get(firstVisibleItem).getSong().substring(0, 1);
			btnIndex.setText(index);
		}
	}

	public void onScrollStateChanged(final AbsListView view, final int scrollState) {
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (!getIntent().hasExtra("search")) {
				boolean used = false;
				if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
					final PlayerView player = (PlayerView) findViewById(R.id.player);
					used = player.onKeyBack();
				}

				if (!used) {
					return super.onKeyDown(keyCode, event);
				}
				else {
					return true;
				}
			}

			final Rotate3dAnimation pullIn = new Rotate3dAnimation(360, 270, 250, 250, 0, false);

			pullIn.setDuration(450);
			rootView.setAnimation(pullIn);
			rootView.startAnimation(pullIn);

			final Intent intent = new Intent(this, SearchActivity.class);
			intent.putExtra("search", getIntent().getStringExtra("search"));
			intent.putExtra("action", R.id.ACTION_RETURN);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

			startActivity(intent);
			finish();
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Does nothing while the player is closed, and shows a toast when the playlist is empty. Order
	 * 1 opens the normalization dialog unless every song is streamed; order 2 deletes the
	 * playlist.
	 */
	public boolean onMenuItemClick(final MenuItem item) {
		if (!player.isClosed()) {
			if (player.isEmpty()) {
				final Toast toast = Toast.makeText(this, "Du hast keine Songs in Deine Playlist", Toast.LENGTH_SHORT);
				toast.show();
			}
			else {
				if (item.getOrder() == 1) {
					// Test if there is streamed files only
					if (player.onlyStreaming()) {
						final Toast toast = Toast.makeText(this, "Streaming songs cannot be normalized", Toast.LENGTH_SHORT);
						toast.show();
					}
					else {
						showDialog(5);
					}
				}
				if (item.getOrder() == 2) {
					// Delete playlist
					player.deletePlaylist();
				}
			}
		}

		return false;
	}

	/**
	 * Each call advances the bar by one, so with a maximum equal to the file count the bar is full
	 * at the last file. Relies on dialog 5 having been prepared.
	 */
	public void onTrackNormalized(final boolean noMoreFiles) {
		normalizeProgress.setProgress(normalizeProgress.getProgress() + 1);

		if (noMoreFiles) {
			dismissDialog(5);
		}
	}
}
