/*
 * Shows the user's downloads grouped by artist or by an album, genre or themen tag, and opens the
 * detail screen for the group the user taps. onResume rebuilds the groups from
 * TuneStar.downloadsData through displayGroup, and onRowClick fills the static selectedData with
 * the tapped group's entries before it starts DownloadsDetailActivity and finishes. The options
 * menu, the normalize dialog and the onTrackNormalized callback share the normalizeProgress bar,
 * so the dialog must be prepared before Normalizer reports progress. The search button, the home
 * button and back-key handling let the user leave toward search, home or the player.
 */
package com.prirolix.tunestar;

import static com.prirolix.tunestar.TuneStar.downloadsFilterList;
import static com.prirolix.tunestar.TuneStar.normalizedList;

import android.app.Dialog;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MenuItem.OnMenuItemClickListener;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.prirolix.tunestar.adapter.DownloadsEntry;
import com.prirolix.tunestar.adapter.GroupAdapter;
import com.prirolix.tunestar.adapter.GroupArtistComparator;
import com.prirolix.tunestar.gui.ButtonView;
import com.prirolix.tunestar.gui.Rotate3dAnimation;
import com.prirolix.tunestar.gui.SearchViewManager;
import com.prirolix.tunestar.player.Normalizer;
import com.prirolix.tunestar.player.Normalizer.OnTrackNormalize;
import com.prirolix.tunestar.player.PlayerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class DownloadsGroupActivity extends ListActivity
	implements OnClickListener, OnMenuItemClickListener, OnTrackNormalize {

	private static final int DIALOG_HELP_ID = 1;
	private static final int DIALOG_NORMALIZE_ID = 5;
	private static final int DIALOG_NORMALIZE_HELP_ID = 6;

	/**
	 * Filled by onRowClick with the entries of the tapped group and reset to an empty list on each
	 * displayGroup call.
	 */
	public static ArrayList<DownloadsEntry> selectedData;
	
	private EditText textSearch;
	private Button btnInfo;
	private ProgressBar progressBar;
	private ProgressBar normalizeProgress;
	private TextView messageText;
	private RelativeLayout rootView;
	private SearchViewManager searchView;
	private ButtonView selectionBtn;

	private String title;
	private Normalizer normalizer;
	private PlayerView player;
	private ArrayList<DownloadsEntry> downloadsData;
	/**
	 * Maps each group key (artist name or tagged optinfo) to its single row, so duplicate keys
	 * collapse into one row.
	 */
	private HashMap<String, DownloadsGroupRow> groupData;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	    setContentView(R.layout.downloads_group);
	    
		rootView = (RelativeLayout)findViewById(R.id.layoutRoot);
	    btnInfo = (Button)findViewById(R.id.btnInfo);
	    progressBar = (ProgressBar)findViewById(R.id.progressBar);
	    messageText = (TextView)findViewById(R.id.emptyMessage);

	    Intent intent = getIntent();
	    title = intent.getStringExtra("detail");
	    normalizer = new Normalizer(this);
	    player = (PlayerView)findViewById(R.id.player);

		// When the title equals entry 3 of downloadsFilterList there is no grouping, so the
		// activity forwards straight to the detail screen and finishes; Android then skips
		// onResume, so the search fields left null here are never used.
		if (title.equals(downloadsFilterList[3])) {
			intent = new Intent(this, DownloadsDetailActivity.class);
			intent.putExtra("detail", title);
			startActivityForResult(intent, R.id.REQUEST_DOWNLOADS_DETAILS);
			finish();
		}
		else {
			TextView groupTitle = (TextView)findViewById(R.id.groupTitle);
			groupTitle.setText("Downloads " + title);
			
			selectionBtn = (ButtonView)findViewById(R.id.btnSelection);
			selectionBtn.setOnClickListener(this);
			selectionBtn.setText(title);
			setSelectionOffset();
			
	        View btnHome = findViewById(R.id.btnHome);
	        btnHome.setOnClickListener(this);
	        
	        View btnSearch = findViewById(R.id.btnSearch);
	        btnSearch.setOnClickListener(this);
	        
	        textSearch = (EditText)findViewById(R.id.searchText);
	        
			searchView = new SearchViewManager(
				(RelativeLayout)findViewById(R.id.searchLayout), 
				btnHome, 
				findViewById(R.id.groupTitle), 
				findViewById(R.id.sep1));
			
	        intent = getIntent();
	        int action = intent.getIntExtra("action", 0);
			// Rotates the layout back from 90 to 0 degrees over 450 ms, the reverse of the 0 to 90
			// turn onRowClick plays when leaving.
			if (action == R.id.ACTION_RETURN) {
				Rotate3dAnimation r = new Rotate3dAnimation(90f, 0f, 250f, 250f, 0f, false);
				r.setDuration(450L);
				rootView.setAnimation(r);
				rootView.startAnimation(r);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

	    // The spinner shows while the list is built; displayGroup switches back to the info button
	    // as its last step.
	    setButtonInfo(false);
	    searchView.hideSearchView();    
	    textSearch.setText("");

		displayGroup();
	}
	
	/**
	 * True shows a clickable info button and hides the progress bar; false does the opposite, so
	 * the two never show together.
	 */
	private void setButtonInfo(boolean status) {
		if (status) {
			progressBar.setVisibility(View.INVISIBLE);
			btnInfo.setVisibility(View.VISIBLE);
			btnInfo.setClickable(true);
		}
		else {
			progressBar.setVisibility(View.VISIBLE);
			btnInfo.setVisibility(View.INVISIBLE);
			btnInfo.setClickable(false);
		}
	}

	private void setSelectionOffset() {
		// The x offset is 6 in both branches; titles matching entries 0, 1 or 3 of
		// downloadsFilterList get y offset 0, all others 4.
		if (title.equals(downloadsFilterList[0]) || 
			title.equals(downloadsFilterList[1]) || 
			title.equals(downloadsFilterList[3])) {
			
			selectionBtn.setTextXOffset(6);
			selectionBtn.setTextYOffset(0);
		}
		else {
			selectionBtn.setTextXOffset(6);
			selectionBtn.setTextYOffset(4);
		}
	}
	
	private void displayGroup() {
		groupData = new HashMap<String, DownloadsGroupRow>();
        selectedData = new ArrayList<DownloadsEntry>();
        
	    // Iterates over a copy, so onRowClick later matches against the same snapshot the rows
	    // were built from.
	    downloadsData = new ArrayList<DownloadsEntry>(TuneStar.downloadsData);
	    for (DownloadsEntry entry : downloadsData) {
	    	String data = "";
	    	// Only one key is chosen per entry: the artist for filter entry 1, or the optinfo for
	    	// entries 2, 4 and 5 when it has the matching prefix; entries left with an empty key
	    	// join no group.
	    	if (title.equals(downloadsFilterList[1])) {
	    		data = entry.getArtist(); 
	    	}
			if (title.equals(downloadsFilterList[2]) &&
				entry.getOptinfo().startsWith("album_")) { 
				data = entry.getOptinfo(); 
			}
			if (title.equals(downloadsFilterList[4]) &&
				entry.getOptinfo().startsWith("genre_")) { 
				data = entry.getOptinfo(); 
			}
			if (title.equals(downloadsFilterList[5]) &&
				entry.getOptinfo().startsWith("themen_")) { 
				data = entry.getOptinfo(); 
			}
			// The first entry seen for a key supplies the row's track. For example, under entry 2,
			// optinfo values album_x, album_x and genre_y give one row for album_x with the first
			// entry's track, and genre_y is skipped.
			if (!data.isEmpty() && !groupData.containsKey(data)) {
				DownloadsGroupRow row = new 
					DownloadsGroupRow (entry.getTrack(), data, false, null);
				groupData.put(data, row);
			}
	    }
	    
	    ArrayList<DownloadsGroupRow> data = new ArrayList<DownloadsGroupRow>(groupData.values());
	    Collections.sort(data, new GroupArtistComparator());
	    
		GroupAdapter adapter = new GroupAdapter(this, R.layout.downloads_group_row, data);
		setListAdapter(adapter);
		// With no groups the adapter is still set, so the list is empty and the text view shows
		// the empty-list message.
		if (data.isEmpty()) {
			messageText.setText(getResources().getString(R.string.empty_list));
		}
		setButtonInfo(true);
	}

	public void onInfoClick(View view) {
		showDialog(DIALOG_HELP_ID);
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch(id) {
			case DIALOG_HELP_ID:
				dialog = createInfoDialog();
				break;
			case DIALOG_NORMALIZE_ID:
				dialog = createNormalizeDialog();
				break;
			case DIALOG_NORMALIZE_HELP_ID:
				dialog = createInfoNormalizeDialog();
				break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog (int id, Dialog dialog) {
		if (id == DIALOG_NORMALIZE_ID) {
			Button btnStart = (Button)dialog.findViewById(R.id.btnStart);
			btnStart.setEnabled(true);
			// setStatus decides from the current playlist whether the button starts normalization
			// or restores, using the two labels set here.
			if (normalizedList.setStatus(player.getPlaylist())) {
				btnStart.setText("Start");
			}
			else {
				btnStart.setText("Wiederherstellen");
			}
			normalizeProgress = (ProgressBar)dialog.findViewById(R.id.normalizeProgress);
			// The bar counts finished files: onTrackNormalized adds one per track up to the number
			// of files reported by normalizedList.
			normalizeProgress.setProgress(0);
			normalizeProgress.setMax(normalizedList.getFilesNumber());
		}
	}

	private final Dialog createInfoDialog() {
		Dialog dialog = new Dialog(this, R.style.FullHeightDialog);
		dialog.setContentView(R.layout.help_dialog);
		dialog.setCancelable(true);
		TextView dialogTitle = (TextView)dialog.findViewById(R.id.dialogTitle);
		dialogTitle.setText("Downloads");
		
		WebView webView = (WebView)dialog.findViewById(R.id.infoWebView);
		webView.loadUrl("file:///android_asset/downloadshelp.html");

		Button btnClose = (Button)dialog.findViewById(R.id.btnDialog);
		btnClose.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				dismissDialog(DIALOG_HELP_ID);
			}
		});
		return dialog;
	}

	private final Dialog createInfoNormalizeDialog() {
		Dialog dialog = new Dialog(this, R.style.FullHeightDialog);
		dialog.setContentView(R.layout.help_dialog);
		dialog.setCancelable(true);
		TextView dialogTitle = (TextView)dialog.findViewById(R.id.dialogTitle);
		dialogTitle.setText("Normalisierung");
		
		WebView webView = (WebView)dialog.findViewById(R.id.infoWebView);
		webView.loadUrl("file:///android_asset/normalizehelp.html");

		Button btnClose = (Button)dialog.findViewById(R.id.btnDialog);
		btnClose.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				dismissDialog(DIALOG_NORMALIZE_HELP_ID);
			}
		});
		return dialog;
	}

	private final Dialog createNormalizeDialog() {
		Dialog dialog = new Dialog(this, R.style.FullHeightDialog);
		dialog.setContentView(R.layout.normalize_dialog);
		// Not cancelable, so the only way out is the close button, which is blocked while a run is
		// in progress.
		dialog.setCancelable(false);
		TextView title = (TextView)dialog.findViewById(R.id.normalizeTitle);
		final Button btnInfo = (Button)dialog.findViewById(R.id.btnInfo);
		final Button btnStart = (Button)dialog.findViewById(R.id.btnStart);
		final Button btnClose = (Button)dialog.findViewById(R.id.btnClose);

		title.setText("Normalisierung");

		btnStart.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Disabling the start button is what marks a run as in progress for the close
				// handler below.
				btnStart.setEnabled(false);
				normalizer.start();
			}
		});

		btnInfo.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				showDialog(DIALOG_NORMALIZE_HELP_ID);
			}
		});

		btnClose.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// the start button stays disabled while normalization runs
				if (btnStart.isEnabled()) {
					dismissDialog(DIALOG_NORMALIZE_ID);
				}
				else {
					Toast toast = Toast.makeText(getApplicationContext(), 
						"Betrieb in progress, bitte warten", Toast.LENGTH_LONG);
					toast.show();
				}
			}
		});
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// The menu is rebuilt on every open and is empty while the player is closed.
		menu.clear();
		
		if (!player.isClosed()) {
			int itemId = 1;
			int groupId = 0;
			// itemId++ passes 1 as both id and order and then becomes 2, so the second item gets
			// id and order 2; onMenuItemClick dispatches on these orders.
			menu.add(groupId, itemId, itemId++, "Normalisierung").setOnMenuItemClickListener(this);
			menu.add(groupId, itemId, itemId++, "Playlist löschen").setOnMenuItemClickListener(this);
		}
	    return true;
	}

	public void onRowClick(View view) {
		// The row's tag holds its group key, matched against artist for entry 1 or against optinfo
		// for entries 2, 4 and 5, the same keys displayGroup grouped by.
		String s = (String)view.getTag();
		selectedData.clear();
		for (DownloadsEntry entry : downloadsData) {
			if (title.equals(downloadsFilterList[1]) && entry.getArtist().equals(s)) {
				selectedData.add(entry); 
			}
			if ((title.equals(downloadsFilterList[2]) || 
				title.equals(downloadsFilterList[4]) || 
				title.equals(downloadsFilterList[5])) && entry.getOptinfo().equals(s)) {
				
				selectedData.add(entry);
			}
		}
		
		Rotate3dAnimation r = new Rotate3dAnimation(0f, 90f, 250f, 250f, 0f, false);
		r.setDuration(450L);
		rootView.setAnimation(r);
		rootView.startAnimation(r);
		Intent intent = new Intent(this, DownloadsDetailActivity.class);
		intent.putExtra("detail", title);
		startActivityForResult(intent, R.id.REQUEST_DOWNLOADS_DETAILS);
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A home result is passed on to this activity's own caller so the whole chain of screens
		// closes.
		if (resultCode == R.id.RESULT_CODE_HOME) {
			setResult(R.id.RESULT_CODE_HOME);
			finish();
		}
		if (resultCode == R.id.REQUEST_DOWNLOADS_FILTER) {
			finish();
		}
	}

	public void onClick(View v) {
		if (v.getId() == R.id.btnHome) {
			// Besides returning the home result, sets the global homeRequest flag.
			TuneStar.homeRequest = true;
			setResult(R.id.RESULT_CODE_HOME);
			finish();
		}
		if (v.getId() == R.id.btnSearch){
			onSearchClick(v);
		}
		if (v.getId() == R.id.btnSelection){
			finish();
		}
	}

	public void onSearchClick(View view) {
		// With an empty field the first tap only reveals the search view; a tap with text starts
		// SearchActivity with that text.
		if (textSearch.length() > 0) {
			Intent intent = new Intent(this, SearchActivity.class);
			intent.putExtra("search", textSearch.getText().toString());
			startActivityForResult(intent, R.id.REQUEST_SEARCH);
		}
		else {
			searchView.setSearchView();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		TuneStar.log("--- onKeyDown");
		boolean handled = false;

		// The player gets the first chance at a single back press; only if it does not consume the
		// press does the default handling (closing the activity) run.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			PlayerView player = (PlayerView)findViewById(R.id.player);
			handled = player.onKeyBack();
		}
		if (!handled) {
			return super.onKeyDown(keyCode, event);
		}
		return true;
	}

	public boolean onMenuItemClick(MenuItem item) {
		if (!player.isClosed()) {
			if (player.isEmpty()) {
				Toast toast = Toast.makeText(this, "Du hast keine Songs in Deine Playliste", Toast.LENGTH_SHORT);
				toast.show();
			}
			else {
				if (item.getOrder() == 1) {
					if (player.onlyStreaming()) {
						Toast toast = Toast.makeText(this, "Streaming songs cannot be normalized", Toast.LENGTH_SHORT);
						toast.show();
					}
					else {
						showDialog(DIALOG_NORMALIZE_ID);
					}
				}
	
				if (item.getOrder() == 2) {
					player.deletePlaylist();
				}
			}
		}
		// Returning false leaves the item unconsumed, so the default menu handling still runs
		// after these actions.
		return false;
	}

	/**
	 * Called by Normalizer once per processed track; completed closes the dialog after the final
	 * increment.
	 */
	public void onTrackNormalized(boolean completed) {
		int value = normalizeProgress.getProgress() + 1;
		normalizeProgress.setProgress(value);
		if (completed) {
			 dismissDialog(DIALOG_NORMALIZE_ID);
		}
	}
}
