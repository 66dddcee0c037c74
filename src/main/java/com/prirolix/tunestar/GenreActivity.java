/*
 * Lists the albums for the filter held in TuneStar.genreFilter, taken from the per-filter cache
 * TuneStar.filterGenreData or fetched through the Transceiver. GenreEventHandler, exposed by
 * getHandler, delivers a fetched list through setGenreData and then displayGenre. onResume reloads
 * the list each time the screen becomes visible, and onStop caches a non-empty list when its
 * filter has no cache entry. A filter chosen in FilterActivity comes back through onActivityResult
 * into applyFilter. The options menu and dialogs 5 and 6 drive normalization of the player's
 * playlist, with progress reported back through onTrackNormalized.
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

import com.prirolix.tunestar.adapter.AlbumAdapter;
import com.prirolix.tunestar.adapter.GenreEntry;
import com.prirolix.tunestar.gui.ButtonView;
import com.prirolix.tunestar.gui.Rotate3dAnimation;
import com.prirolix.tunestar.gui.SearchViewManager;
import com.prirolix.tunestar.http.Transceiver;
import com.prirolix.tunestar.http.TuneStarHttpClientListener;
import com.prirolix.tunestar.player.Normalizer;
import com.prirolix.tunestar.player.Normalizer.OnTrackNormalize;
import com.prirolix.tunestar.player.PlayerView;
import com.flurry.android.FlurryAgent;

import java.util.ArrayList;

public class GenreActivity extends ListActivity implements OnClickListener, TuneStarHttpClientListener, OnMenuItemClickListener, OnTrackNormalize {
	
	
	/**
	 * Its text is the current filter name; onExploreClick compares that text with the filter list
	 * to choose the extras it sends.
	 */
	private ButtonView selectionBtn;
	private Button btnInfo;
	private ProgressBar progressBar;
	private PlayerView player;
	private RelativeLayout rootView;
	private SearchViewManager searchView;
	
	/**
	 * onExploreClick indexes this list with the clicked view's tag, so it must keep the order in
	 * which displayGenre built the rows.
	 */
	private ArrayList<GenreEntry> genreData;
	private ArrayList<AlbumRow> items;
	
	private GenreEventHandler handler;
	private Transceiver transceiver;
	
	private EditText textSearch;
	/**
	 * Kept so that anonymous listeners, where this is the listener, can still build intents from
	 * the activity.
	 */
	private Activity activity;
	private Normalizer normalizer;
	/**
	 * Assigned only in onPrepareDialog for dialog 5; onTrackNormalized depends on that having
	 * happened.
	 */
	private ProgressBar normalizeProgress;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
	    super.onCreate(savedInstanceState);
	    
	    // Hide the window title bar.
	    this.requestWindowFeature(Window.FEATURE_NO_TITLE);
	    
	    setContentView(R.layout.genre);
	    
	    // Declare a pointer to the activity.
	    this.activity = this;
	    
	    handler = new GenreEventHandler(this);
	    transceiver = new Transceiver(this);
	
	    btnInfo = (Button)findViewById(R.id.btnInfo);
	    progressBar = (ProgressBar)findViewById(R.id.progressBar);
	    rootView = (RelativeLayout)findViewById(R.id.layoutRoot);
	    
	    selectionBtn = (ButtonView)findViewById(R.id.btnSelection);
	    selectionBtn.setOnClickListener(this);
	    
	    View btnHome = findViewById(R.id.btnHome);
	    btnHome.setOnClickListener(this);
	    
	    View btnSearch = findViewById(R.id.btnSearch);
	    btnSearch.setOnClickListener(this);
	    
	    // Starts empty so that onStop's size check caches nothing when no data has arrived.
	    genreData = new ArrayList<GenreEntry>();
	    
	    // Normalizer for track normalization.
	    normalizer = new Normalizer(this);
	    
	    // Get the player view.
	    player = (PlayerView)findViewById(R.id.player);
	    
	    // Declare the edit text which contain the search content.
	    textSearch = (EditText)findViewById(R.id.searchText);
	    
	    // View manager to display the searchView.
	    searchView = new SearchViewManager((RelativeLayout)findViewById(R.id.searchLayout), btnHome, findViewById(R.id.genreTitle), findViewById(R.id.sep1));
	    
	    // Transition effect.
	    if(getIntent().getIntExtra("action", 0) == R.id.ACTION_RETURN){
	    	// Runs only when the launching intent's action extra equals ACTION_RETURN, the default
	    	// being 0. The arguments are those used in onExploreClick with the first two swapped,
	    	// and both run for 450 ms.
	    	Rotate3dAnimation rotation = new Rotate3dAnimation(90, 0, 250, 250, 0, false);
			rotation.setDuration(450);
			rootView.setAnimation(rotation);
			rootView.startAnimation(rotation);
	    }
	}
	
	/**
	 * Switches between the loading state (progress bar shown, info button hidden and not
	 * clickable) and the ready state. INVISIBLE keeps each view's layout space.
	 */
	private void setButtonInfo(boolean enable){
		
		if(enable){
			progressBar.setVisibility(View.INVISIBLE);
			btnInfo.setVisibility(View.VISIBLE);
			btnInfo.setClickable(true);
		}else{
			progressBar.setVisibility(View.VISIBLE);
			btnInfo.setVisibility(View.INVISIBLE);
			btnInfo.setClickable(false);
		}
	}
	/**
	 * Stores the list passed in, not a copy, so it can be the very list held in the filter cache.
	 */
	public void setGenreData(ArrayList<GenreEntry> data){ this.genreData = data; }
	
	/**
	 * Shows managed dialog 1, the genre help page, which onCreateDialog builds the first time.
	 */
	public void onInfoClick(View view){
		
		showDialog(1);
	}

	@Override
	public void onClick(View view) {
		
		// Home raises the global home flag and the home result code before finishing, so callers
		// can unwind as well.
		if(view.getId() == R.id.btnHome){
			TuneStar.homeRequest = true;
			setResult(R.id.RESULT_CODE_HOME);
			finish();
		}
		
		if(view.getId() == R.id.btnSearch){
			onSearchClick(view);
		}
		
		if(view.getId() == R.id.btnSelection){
		
			// Open the filter activity.
			Intent intent = new Intent(this, FilterActivity.class);
			// FilterActivity receives the current filter text and returns the chosen one in the
			// "filter" extra with RESULT_OK.
			intent.putExtra("type", R.id.REQUEST_GENRE_FILTER);
			intent.putExtra("filter", selectionBtn.getText());
			startActivityForResult(intent, R.id.REQUEST_GENRE_FILTER);
		}
	}
	
	/**
	 * The tag must be an Integer row index, or the cast fails; the index selects the entry in
	 * genreData.
	 */
	public void onExploreClick(View view){
		
		// Get the clicked id.
		int id = (Integer)view.getTag();
		GenreEntry entry = genreData.get(id);
		
		Rotate3dAnimation rotation = new Rotate3dAnimation(0, 90, 250, 250, 0, false);
		rotation.setDuration(450);
		rootView.setAnimation(rotation);
		rootView.startAnimation(rotation);
		
		Intent intent = new Intent(this, TracksActivity.class);
		intent.putExtra("title", entry.getAlbum());
		intent.putExtra("artist", selectionBtn.getText());
		intent.putExtra("id", entry.getId());
		

		// The first filter name adds the "genre" extra and the second adds "theme"; any other
		// filter adds neither.
		if(selectionBtn.getText().toString().equals(TuneStar.genreFilterList[0])){
			intent.putExtra("genre", true);
		}
		if(selectionBtn.getText().toString().equals(TuneStar.genreFilterList[1])){
			intent.putExtra("theme", true);
		}
		
		// Suppressing the system transition leaves only the rotation started above visible.
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		
		startActivity(intent);
		// Finishing still runs onStop, which can cache the current list under the current filter.
		finish();
	}
	
    /**
     * A managed dialog is created once per id and reused, with onPrepareDialog called before each
     * showing. Id 1 is the genre help, 5 the normalize dialog and 6 the normalize help. Any other
     * id yields null.
     */
    @Override
	protected Dialog onCreateDialog(int id) {
		
    	Dialog dialog = null;
    	
    	switch(id){
    	case 1:
    		dialog = createInfoDialog();
    		break;
    	case 5: // Normalize dialog.
    		dialog = createNormalizeDialog();
    		break;
    	case 6:
    		dialog = createInfoNormalizeDialog();
    		break;
    	}
    	
	    return dialog;
	}
    
	@Override
	protected void onPrepareDialog (int id, Dialog dialog){
		
		// Because the dialog is reused, each showing resets it: start is re-enabled, its label is
		// chosen, and the progress bar returns to 0.
		if(id == 5){
			
			Button btnStart = (Button)dialog.findViewById(R.id.btnStart);
			btnStart.setEnabled(true); // By default, always enabled.
			
			// When setStatus on the player's playlist returns true the label is "Start", otherwise
			// "Wiederherstellen".
			if(TuneStar.normalizedList.setStatus(player.getPlaylist())){
				btnStart.setText("Start");
			}else{
				btnStart.setText("Wiederherstellen");
			}
			
			normalizeProgress = (ProgressBar)dialog.findViewById(R.id.normalizeProgress);
			normalizeProgress.setProgress(0);
			// The maximum is read after setStatus has seen the current playlist, so each
			// onTrackNormalized step fills one slot; for example, with 3 files the bar goes 1, 2,
			// 3.
			normalizeProgress.setMax(TuneStar.normalizedList.getFilesNumber());
		}
		
	}
    
    private final Dialog createInfoDialog(){
		
		// Declare the new dialog.
		Dialog customDialog = new Dialog(this, R.style.FullHeightDialog);
		customDialog.setContentView(R.layout.help_dialog);
		customDialog.setCancelable(true);
		
		TextView textView = (TextView)customDialog.findViewById(R.id.dialogTitle);
		textView.setText("Genre");
		
		WebView webView = (WebView)customDialog.findViewById(R.id.infoWebView);
		webView.loadUrl("file:///android_asset/genrehelp.html");

		Button dialogButton = (Button)customDialog.findViewById(R.id.btnDialog);
		dialogButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// dismissDialog keeps the managed instance so later showDialog(1) calls reuse it.
				GenreActivity.this.dismissDialog(1);
			}
		});
		
		return customDialog;
	}
    
    private final Dialog createInfoNormalizeDialog(){
		
		// Declare the new dialog.
		Dialog customDialog = new Dialog(this, R.style.FullHeightDialog);
		customDialog.setContentView(R.layout.help_dialog);
		customDialog.setCancelable(true);
		
		TextView textView = (TextView)customDialog.findViewById(R.id.dialogTitle);
		textView.setText("Normalisierung");
		
		WebView webView = (WebView)customDialog.findViewById(R.id.infoWebView);
		webView.loadUrl("file:///android_asset/normalizehelp.html");

		Button dialogButton = (Button)customDialog.findViewById(R.id.btnDialog);
		dialogButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				GenreActivity.this.dismissDialog(6);
			}
		});
		
		return customDialog;
	}
    
    private final Dialog createNormalizeDialog(){
		
		Dialog customDialog = new Dialog(this, R.style.FullHeightDialog);
		customDialog.setContentView(R.layout.normalize_dialog);
		// Not cancelable, so the close button, with its in-progress check, is the only way out.
		customDialog.setCancelable(false);
		
		TextView normalizeTextView;
		final Button btnStart;
		Button btnInfo, btnClose;
		
		normalizeTextView = (TextView)customDialog.findViewById(R.id.normalizeTitle);
		btnInfo = (Button)customDialog.findViewById(R.id.btnInfo);
		btnStart = (Button)customDialog.findViewById(R.id.btnStart);
		btnClose = (Button)customDialog.findViewById(R.id.btnClose);
		
		normalizeTextView.setText("Normalisierung");
		
		// A disabled start button is the marker that a normalization is running.
		btnStart.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				// Disable the start button.
				btnStart.setEnabled(false);
				// Start the normalization.
				normalizer.start();
			}
		});
		
		btnInfo.setOnClickListener(new OnClickListener() {
			
			// The help dialog opens above the normalize dialog, which stays open underneath.
			public void onClick(View v) { showDialog(6); }
		});
		
		btnClose.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				// Closing is allowed only while start is enabled, that is, before a run begins or
				// after onPrepareDialog resets it.
				if(btnStart.isEnabled()){
					// Close the dialog.
					dismissDialog(5);
				}else{
					Toast toast = Toast.makeText(getApplicationContext(), "Betrieb in progress, bitte warten", Toast.LENGTH_LONG);
					toast.show();
				}
			}
		});
		
		return customDialog;
	}
    

	/**
	 * Runs every time the screen becomes visible, including after onActivityResult, so a newly
	 * chosen filter is picked up here. The screen is put in the loading state and the search bar
	 * is hidden and cleared first.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		
		// Show the progress indicator and hide the info button.
		setButtonInfo(false);
		
		searchView.hideSearchView();
		textSearch.setText(""); // Clear the previous search text.

		selectionBtn.setText(TuneStar.genreFilter);
		
		// Display the previous data.
		if(TuneStar.filterGenreData.containsKey(TuneStar.genreFilter)){
			
			genreData = TuneStar.filterGenreData.get(TuneStar.genreFilter);
			displayGenre();
			
		}else{
			// Requested whenever the current filter is not cached, so a failed request is retried.
			transceiver.getGenre(TuneStar.genreCodes.get(TuneStar.genreFilter));
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		FlurryAgent.onEvent("Genre");
	}

	@Override
	protected void onStop() {
		super.onStop();
		
		// An existing cache entry is never overwritten. For example, a first visit to a filter
		// that loads 10 entries stores them, and later visits skip the request.
		if(genreData.size() > 0 && !TuneStar.filterGenreData.containsKey(TuneStar.genreFilter)){
			TuneStar.filterGenreData.put(TuneStar.genreFilter, genreData);
		}
		
		FlurryAgent.onEndSession(this);
	}

	public Handler getHandler() { return handler; }
	public Context getContext() { return this; }
	

	/**
	 * Rebuilds every row from genreData and swaps in a new adapter, then returns to the ready
	 * state. An empty list still ends in the ready state, with no rows.
	 */
	public void displayGenre() {
		
		items = new ArrayList<AlbumRow>();
		
		for(GenreEntry element : genreData){
			
			AlbumRow row = new AlbumRow(element.getAlbum(), TuneStar.genreFilter, false, element.getImageUrl(), "");
			
			// Add the row in the list.
			items.add(row);
		}
		
		AlbumAdapter adapter = new AlbumAdapter(this, R.layout.album_row, items, true);
		setListAdapter(adapter);
		
		// Remove the progress indicator and show the info button.
		setButtonInfo(true);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// The result codes are checked one after another, so the home, login and filter cases are
		// handled independently.
		if(resultCode == R.id.RESULT_CODE_HOME){
			// The flag takes Home on when this screen was started without a result receiver.
			TuneStar.homeRequest = true;
			// Set the result code.
			setResult(R.id.RESULT_CODE_HOME);
			// Quit the activity.
			finish();
		}
		
		if(resultCode == R.id.ACTION_LOGIN){
			// Login request.
			TuneStar.loginRequest = true;
			// Quit the activity.
			setResult(R.id.ACTION_LOGIN);
			finish();
		}
		
		if(resultCode == R.id.RESULT_OK){
			
			// If the chosen filter equals the current one, nothing changes here, because onResume
			// shows the current filter anyway.
			if(!TuneStar.genreFilter.equals(data.getStringExtra("filter"))){
				
				applyFilter(data);
			}
			
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		
		int groupId = 0;
		int itemId = 1;
		int orderNumber = 1;
		
		// The menu is rebuilt each time it opens, so clearing it first keeps items from piling up.
		menu.clear();
		
		// With the player closed the menu holds at most a Login item, and only when logged out.
		// Otherwise it holds normalize (order 1) and delete playlist (order 2), which
		// onMenuItemClick tells apart by order.
		if(player.isClosed()){
			
			if(!TuneStar.isLoggedIn){
				menu.add(groupId, itemId, orderNumber++, "Login").setOnMenuItemClickListener(
						new OnMenuItemClickListener() {
							public boolean onMenuItemClick(MenuItem item) {
								// The login result is read by its result code in onActivityResult,
								// so request code 0 is not checked.
								startActivityForResult(new Intent(activity, LoginActivity.class), 0);
								return true;
							}
				});
			}

		}else{
			
			// Add the option to scan the files in order to normalize the audio tracks.
			menu.add(groupId, itemId, orderNumber++, "Normalisierung").setOnMenuItemClickListener(this);
			// Add the option to delete all the playlist.
			itemId++;
			menu.add(groupId, itemId, orderNumber++, "Playlist löschen").setOnMenuItemClickListener(this);
		}
		
		return true;
	}
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
    	
    	boolean result = false;
    	
    	// Back, if not a repeat, goes to the player first. When onKeyBack returns true the key is
    	// consumed; otherwise the default handling runs.
    	if(keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0){
    		
    		PlayerView player = (PlayerView)findViewById(R.id.player);
    		// Get the back press result.
    		result = player.onKeyBack();
    	}
    	
    	// Return if the onBackPressed has done or not.
    	return (!result ? super.onKeyDown(keyCode, event) : true);
    }
	
	/**
	 * In the cached branch the list is only stored here; it is shown by the onResume that follows
	 * the result.
	 */
	private void applyFilter(Intent data){
		
		// Show the progress indicator.
		setButtonInfo(false);
		
		// The user changed it's filter option.
		TuneStar.genreFilter = data.getStringExtra("filter");
		
		// Get the previous data stored if exists.
		if(TuneStar.filterGenreData.containsKey(TuneStar.genreFilter))
			setGenreData(TuneStar.filterGenreData.get(TuneStar.genreFilter));
		else {
			// The old list is not the new filter's: onStop must not cache it under the new one.
			genreData = new ArrayList<GenreEntry>();
			// Until the response reaches displayGenre, the screen stays in the loading state set
			// above.
			transceiver.getGenre(TuneStar.genreCodes.get(TuneStar.genreFilter));
		}
	}
	
	public void onSearchClick(View view){
		
		// The first tap with empty text only opens the search bar; a tap with text starts
		// SearchActivity with it.
		if(textSearch.length() > 0){
			// Open the searchView activity.
			Intent intent = new Intent(this, SearchActivity.class);
			intent.putExtra("search", textSearch.getText().toString());
			startActivityForResult(intent, R.id.REQUEST_SEARCH);
		}else{
			// View manager for search bar.
			searchView.setSearchView();
		}
	}

	public boolean onMenuItemClick(MenuItem item) {
		
		// Menu clicks are ignored while the player is closed; the Login item has its own listener.
		if( !player.isClosed() ){
			// Check if the playlist is empty.
			if(player.isEmpty()){
				
				Toast toast = Toast.makeText(this, "Du hast keine Songs in Deine Playliste", Toast.LENGTH_SHORT);
				toast.show();
				
			}else{
				// Mode: 'Scan'.
				if(item.getOrder() == 1){
					
					// Streaming music cannot be normalized.
					if(player.onlyStreaming()){
						Toast toast = Toast.makeText(this, "Streaming songs cannot be normalized", Toast.LENGTH_SHORT);
						toast.show();
					}else{
						showDialog(5);
					}
				}
				// Delete the playlist.
				if(item.getOrder() == 2)
					player.deletePlaylist();
			}
		}
		
		// Returning false means the click is not reported as consumed.
		return false;
	}

	/**
	 * Each call advances the bar by one, and the call reporting completion also closes dialog 5.
	 */
	public void onTrackNormalized(boolean completed) {
		
		// Increase the normalization progress.
		normalizeProgress.setProgress(normalizeProgress.getProgress()+1);
		
		// Close the dialog once the normalization is completed.
		if(completed){
			dismissDialog(5);
		}
	}
}
