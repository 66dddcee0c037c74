/*
 * Shows the user's wishlist as a checkable list that can be sorted by date, artist or track, and
 * deletes one entry, the selected entries or all entries through the Transceiver; while the player
 * is open, the menu offers normalization of the player's playlist instead. The list lives in a map
 * keyed by artist and track that is shared with TuneStar's static fields, so onStop stores it and
 * onResume either reuses it or clears it and requests a fresh copy. Every redraw goes through
 * displayWishlist, which rebuilds the parallel entries and items lists that the row, checkbox and
 * delete callbacks index by position. Checked rows are tracked in selectedRowsQueue, and single
 * deletes awaiting a reply are tracked in processingRowsQueue, whose head is taken when a delete
 * reply arrives.
 */
package com.prirolix.tunestar;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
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

import com.prirolix.tunestar.adapter.WishlistAdapter;
import com.prirolix.tunestar.adapter.WishlistArtistComparator;
import com.prirolix.tunestar.adapter.WishlistDateComparator;
import com.prirolix.tunestar.adapter.WishlistEntry;
import com.prirolix.tunestar.adapter.WishlistTrackComparator;
import com.prirolix.tunestar.gui.AlbumCheckBox;
import com.prirolix.tunestar.gui.AlbumCheckBox.OnAlbumCheckBoxListener;
import com.prirolix.tunestar.gui.ButtonGroup;
import com.prirolix.tunestar.gui.ButtonView;
import com.prirolix.tunestar.gui.SearchViewManager;
import com.prirolix.tunestar.http.Transceiver;
import com.prirolix.tunestar.http.TuneStarHttpClientListener;
import com.prirolix.tunestar.player.Normalizer;
import com.prirolix.tunestar.player.Normalizer.OnTrackNormalize;
import com.prirolix.tunestar.player.PlayerView;
import com.prirolix.tunestar.util.Util;
import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Acts as the listener for its own buttons, HTTP replies, row checkboxes, player menu items and
 * normalizer progress, so all of these callbacks work on the same fields.
 */
public class WishlistActivity extends ListActivity implements OnClickListener, TuneStarHttpClientListener, OnAlbumCheckBoxListener, OnMenuItemClickListener, OnTrackNormalize {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires window features to be requested before setContentView adds content.
		requestWindowFeature(Window.FEATURE_NO_TITLE);		
		setContentView(R.layout.wishlist);		
		setViewsById();
		handler = new WishlistEventHandler(this);
		transceiver = new Transceiver(this);
		buttonGroup = new ButtonGroup(this);
		// Runs after setViewsById because it reads actualOrder and the three buttons assigned
		// there.
		this.setOrderButtonOn();
	}

	private void setViewsById() {
		messageText = (TextView)findViewById(R.id.emptyMessage);
		btnInfo =(Button)findViewById(R.id.btnInfo);
		progressBar = (ProgressBar)findViewById(R.id.progressBar);
		datumBtn =(ButtonView)findViewById(R.id.btnDatum);
		interpretBtn =(ButtonView)findViewById(R.id.btnInterpret);
		titelBtn =(ButtonView)findViewById(R.id.btnTitel);
		// Starts from the order kept in TuneStar, so the sort chosen on the last visit is
		// restored.
		actualOrder = TuneStar.actualWishlistOrder;
		wishlistData = new HashMap<String,WishlistEntry>();
		selectedRowsQueue = new LinkedList<WishlistEntry>();
		processingRowsQueue = new LinkedList<WishlistEntry>();		
		btnHome = findViewById(R.id.btnHome);
		btnHome.setOnClickListener(this);
		btnSearch =  findViewById(R.id.btnSearch);
		btnSearch.setOnClickListener(this);
		normalizer = new Normalizer(this);
		player = (PlayerView)findViewById(R.id.player);
		textSearch = (EditText)findViewById(R.id.searchText);		
		searchView = new SearchViewManager((RelativeLayout)findViewById(R.id.searchLayout), btnHome, findViewById(R.id.wishlistTitle), findViewById(R.id.sep1));		
	}
	
	/**
	 * Deselects all three buttons, then refills the group with the button of the current order
	 * first and the other two after it; for INTERPRET the group becomes interpret, date, title.
	 */
	private void setOrderButtonOn() {
		buttonGroup.resetSelected();
		datumBtn.setSelectionState(false);
		interpretBtn.setSelectionState(false);
		titelBtn.setSelectionState(false);
		switch(actualOrder) {
			case DATUM:
				buttonGroup.addButton(datumBtn);
				buttonGroup.addButton(interpretBtn);
				buttonGroup.addButton(titelBtn);
				break;
			case INTERPRET:
				buttonGroup.addButton(interpretBtn);
				buttonGroup.addButton(datumBtn);
				buttonGroup.addButton(titelBtn);
				break;
			case TITEL:
				buttonGroup.addButton(titelBtn);
				buttonGroup.addButton(datumBtn);
				buttonGroup.addButton(interpretBtn);
				break;
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The busy state shown here lasts until a redraw calls setButtonInfo(true).
		setButtonInfo(false);
		searchView.hideSearchView();
		textSearch.setText("");
		// When a reload is flagged, the shared map is emptied first so that setWishlistData fills
		// it only from the fresh reply; otherwise the stored map and order are reused and drawn at
		// once, without a request.
		if(TuneStar.loadWishlist) {
			TuneStar.wishlistData.clear();
			transceiver.getWishlist(TuneStarUser.user.getZeeZeeId(), "YOUR_WISHLIST_KEY", "time", false);
		}
		else {
			actualOrder = TuneStar.actualWishlistOrder;
			wishlistData = TuneStar.wishlistData;
			// The rows are shown unchecked, so no selection may stay behind them.
			selectedRowsQueue.clear();
			displayWishlist(true, actualOrder);
		}			
	}
	
	/**
	 * true is the idle state: the info button is visible and clickable and the progress bar is
	 * hidden. false is the busy state used while a request or load is pending.
	 */
	private void setButtonInfo(boolean isActive) {
		if(isActive) {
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
	
	@Override
	protected void onStart() {		
		super.onStart();
		// Starts the analytics session that onStop ends, and logs one Wishlist event for each
		// start.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		FlurryAgent.onEvent("Wishlist");
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Hands the map and the order back to TuneStar's statics so the next onResume can redraw
		// without a request; with no map, the next resume loads the list again.
		if(wishlistData == null)
			TuneStar.loadWishlist = true;
		else
			TuneStar.wishlistData = wishlistData;
		TuneStar.actualWishlistOrder = actualOrder;
		FlurryAgent.onEndSession(this);  
	}
	
	/**
	 * The ids are tested in separate ifs, so each press runs only the branch for its own id. The
	 * sort buttons redraw with uncheckAll false, which keeps the selection across a change of
	 * order, and then record the new order for later redraws and for onStop.
	 */
	public void onClick(View view) {		
		if (view.getId() == R.id.btnHome) {
			setResult(R.id.RESULT_CODE_HOME);
			finish();
		}
		if (view.getId() == R.id.btnSearch) {
			onSearchClick(view);
		}
		if (view.getId() == R.id.btnDatum) {
			this.displayWishlist(false, WishlistOrder.DATUM);
			actualOrder = WishlistOrder.DATUM;
		}
		if (view.getId() == R.id.btnInterpret) {
			this.displayWishlist(false, WishlistOrder.INTERPRET);
			actualOrder = WishlistOrder.INTERPRET;
		}
		if (view.getId() == R.id.btnTitel) { 
			this.displayWishlist(false, WishlistOrder.TITEL);
			actualOrder = WishlistOrder.TITEL;
		}
	}
	
	/**
	 * getHandler and getContext satisfy TuneStarHttpClientListener for the Transceiver built with
	 * this activity; the handler is the WishlistEventHandler created in onCreate.
	 */
	@Override
	public Handler getHandler() {
		return this.handler;
	}
	
	@Override
	public Context getContext() {
		return this;
	}
	
	/**
	 * Stores a fetched list in TuneStar.wishlistData under Util.getFilenameForIcon(artist, track),
	 * clears the reload flag and points this.wishlistData at the shared map. Two entries with the
	 * same artist and track share one key, so the later one replaces the earlier one. An empty
	 * reply leaves the map untouched and shows the empty-list message; this method draws no rows
	 * itself.
	 */
	public void setWishlistData(ArrayList<WishlistEntry> wishlistData) {
		TuneStar.loadWishlist = false;
		if(!wishlistData.isEmpty()) {			
			for (Iterator<WishlistEntry> it = wishlistData.iterator(); it.hasNext();) {
				WishlistEntry entry = it.next();
				String wishlistKey = Util.getFilenameForIcon(entry.getArtist(), entry.getTrack());
				TuneStar.wishlistData.put(wishlistKey, entry);
			}	
			this.wishlistData = TuneStar.wishlistData;
		}
		else {
			this.messageText.setText(this.getResources().getString(R.string.empty_list));
		}
	}
	
	/**
	 * Takes the head of processingRowsQueue as the entry this reply belongs to, so replies are
	 * matched to requests in the order they were sent, and the queue must not be empty because
	 * LinkedList.getFirst throws on an empty list. An empty message counts as success: the entry
	 * is dropped from the map and the list is redrawn. Any other message is shown as a toast next
	 * to the track name, and the entry stays.
	 */
	public void setDeleteWishlist(String message) {
		WishlistEntry entry = processingRowsQueue.getFirst();		
		if(!message.equals("")) {
			Toast toast = Toast.makeText(getApplicationContext(), "\"" + entry.getTrack() + "\" : " + message, Toast.LENGTH_SHORT);
			toast.show();
		}
		else {				
			String wishlistKey = Util.getFilenameForIcon(entry.getArtist(), entry.getTrack());
			wishlistData.remove(wishlistKey);
			this.displayWishlist(false, actualOrder);
		}	
		// The head is removed in both cases, so after a failure the same entry can be sent again
		// by another click.
		processingRowsQueue.removeFirst();
		setButtonInfo(true);
	}
	
	/**
	 * Touches neither queue nor the map, so a non-empty message is only shown as a toast before
	 * the busy state ends.
	 */
	public void setDeleteNWishlist(String message) {
		if(!message.equals("")) {
			Toast toast = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT);
			toast.show();
		}
		setButtonInfo(true);	
	}
	
	public WishlistOrder getActualOrder() {
		return actualOrder;
	}
	
	/**
	 * Copies the map values into entries, sorts them by the requested order and builds one row per
	 * entry at the same index, so items.get(i) and entries.get(i) describe the same entry; the row
	 * callbacks rely on this. A row is checked only when uncheckAll is false and its entry is in
	 * selectedRowsQueue. Each call installs a new adapter in place of the old one.
	 */
	public void displayWishlist(boolean uncheckAll, WishlistOrder order) {
		items = new ArrayList<WishlistRow>();
		boolean status;
		WishlistRow row;
		entries = new ArrayList<WishlistEntry>(wishlistData.values());
		switch(order) {
			case DATUM:
				// The date comparator's order is reversed: if it ranks entries A, B, C, the list
				// shows C, B, A.
				Collections.sort(entries, new WishlistDateComparator());				
				Collections.reverse(entries);
				break;
			case INTERPRET:
				Collections.sort(entries, new WishlistArtistComparator());
				break;
			case TITEL:
				Collections.sort(entries, new WishlistTrackComparator());
				break;
		}		
		for(Iterator<WishlistEntry> it = entries.iterator(); it.hasNext();) {					
			WishlistEntry element = it.next(); 
			status = false;
			// contains compares with equals, so a row stays checked after a redraw only if the
			// queue holds an entry equal to the map value.
			if((!uncheckAll) && (selectedRowsQueue.contains(element)))
				status = true;
			row = new WishlistRow(element.getTrackId(), element.getTrack(), element.getArtist(), status, null);
			items.add(row);
		}
		WishlistAdapter adapter = new WishlistAdapter(this, R.layout.wishlist_row, items, this);    	
		setListAdapter(adapter);
    	// Only the empty case writes the message text.
    	if(wishlistData.isEmpty())
    		messageText.setText(this.getResources().getString(R.string.empty_list));
    	setButtonInfo(true);
	}

	public void onInfoClick(View view) {
		showDialog(DIALOG_HELP);
	}

	/**
	 * Toggles the row at the position stored in the view's tag and keeps selectedRowsQueue in step
	 * without adding duplicates. It then sets the row's own checkbox to the new status.
	 */
	public void onRowClick(View view) {
		int position = (Integer)view.getTag();
		WishlistEntry entry = entries.get(position);
		items.get(position).switchStatus();
		if(items.get(position).getStatus()) {
			if(!selectedRowsQueue.contains(entry)) 
				selectedRowsQueue.add(entry);
		}
		else if(selectedRowsQueue.contains(entry)) 
			selectedRowsQueue.remove(entry);
		WishlistRow row = items.get(position);
		AlbumCheckBox cbAlbum = (AlbumCheckBox)row.getView().findViewById(R.id.cbWishlist);
		cbAlbum.setChecked(items.get(position).getStatus());
	}
	
	public void onDeleteClick(View v) {
		// The tag position indexes entries and items as built by the last displayWishlist.
		int position = (Integer)v.getTag();
		WishlistEntry entry = this.entries.get(position);
		// An entry already awaiting a reply is not sent again, so repeated taps produce one
		// request. Each accepted entry joins the tail of the queue that setDeleteWishlist consumes
		// from the head.
		if(!processingRowsQueue.contains(entry)) {
			setButtonInfo(false);
			processingRowsQueue.add(entry);
			transceiver.deleteWishlist(TuneStarUser.user.getZeeZeeId(), "YOUR_WISHLIST_KEY", entry.getId());
		}
		// Unchecks the row and drops it from the selection at once, so a later delete of the
		// selected rows does not include it.
		if(items.get(position).getStatus()) {
			items.get(position).setCheckStatus(false);
			selectedRowsQueue.remove(entry);
		}	
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		return true;
	}	
	
	/**
	 * The menu is cleared and rebuilt each time it opens, so its items follow the player. With the
	 * player closed, the four wishlist actions appear, and each does nothing when there is nothing
	 * to act on. Otherwise the two playlist items appear, and onMenuItemClick tells them apart by
	 * their order values 1 and 2.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		int order = 1;
		final int menuGroup = 0;
		menu.clear();
		if(player.isClosed()) {
			menu.add(menuGroup, order, order, "Markierte löschen").setOnMenuItemClickListener(new OnMenuItemClickListener() {
				public boolean onMenuItemClick(MenuItem item) {
					if(!selectedRowsQueue.isEmpty())
						deleteSelectedWishlist();
					return true;
				}
			});
			order++;
			menu.add(menuGroup, order, order, "Markierung aufheben").setOnMenuItemClickListener(new OnMenuItemClickListener() {
				public boolean onMenuItemClick(MenuItem item) {
					if(!selectedRowsQueue.isEmpty())
						removeSelection();					
					return true;
				}
			});
			order++;
			menu.add(menuGroup, order, order, "Alle löschen").setOnMenuItemClickListener(new OnMenuItemClickListener() {
				public boolean onMenuItemClick(MenuItem item) {
					if(!wishlistData.isEmpty())						
						deleteAllWishlist();
					return true;
				}
			});
			order++;
			menu.add(menuGroup, order, order, "Alle auswählen").setOnMenuItemClickListener(new OnMenuItemClickListener() {
				public boolean onMenuItemClick(MenuItem item) {
					// no rows yet while the first list is still loading
					if(items != null)
						selectAll();
					return true;
				}
			});
		}
		else {
			menu.add(menuGroup, order, order, "Normalisierung").setOnMenuItemClickListener(this);
			order++;
			menu.add(menuGroup, order, order, "Playlist löschen").setOnMenuItemClickListener(this);
		}
		return true;
    }
	
	/**
	 * Joins the ids of all selected entries with commas, so ids 7 and 12 give 7,12. Each entry is
	 * removed from the map before the request is sent, so the redraw already omits them. The busy
	 * state is set after the redraw because displayWishlist ends by restoring the idle state.
	 */
	private void deleteSelectedWishlist() {				
		StringBuilder wishlistString = new StringBuilder();
		for(WishlistEntry entry : selectedRowsQueue) {
			if (wishlistString.length() > 0)
				wishlistString.append(",");
			wishlistString.append(entry.getId());
			String wishlistKey = Util.getFilenameForIcon(entry.getArtist(), entry.getTrack());
			wishlistData.remove(wishlistKey);
		}	
		selectedRowsQueue.clear();
		this.displayWishlist(false, actualOrder);
		this.setButtonInfo(false);
		String trackList = new String(wishlistString);
		transceiver.deleteWishlist(TuneStarUser.user.getZeeZeeId(), "YOUR_WISHLIST_KEY", trackList);		
	}	
	
	/**
	 * Only opens the confirmation dialog; the deletion runs from its positive button.
	 */
	private void deleteAllWishlist() {		
		showDialog(DIALOG_YES_NO);
	}
	
	/**
	 * Takes the ids from entries, the list last drawn, which holds every map value because each
	 * redraw copies the whole map. The map and selection are then emptied and the busy state is
	 * set after the redraw, as in deleteSelectedWishlist.
	 */
	private void deleteAllConfirmed() {
		StringBuilder wishlistString = new StringBuilder();
		for(Iterator<WishlistEntry> it = entries.iterator(); it.hasNext();) {
			WishlistEntry entry = it.next();	 
			if (wishlistString.length() > 0)
				wishlistString.append(",");
			wishlistString.append(entry.getId());
		}	
		wishlistData.clear();
		selectedRowsQueue.clear();
		this.displayWishlist(false, actualOrder);
		this.setButtonInfo(false);
		String trackList = new String(wishlistString);
		transceiver.deleteWishlist(TuneStarUser.user.getZeeZeeId(), "YOUR_WISHLIST_KEY", trackList);
	}
	
	/**
	 * showDialog calls this once per id; Android keeps the created dialog and reuses it on later
	 * showDialog calls, so setup needed on every showing is done in onPrepareDialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
	    Dialog dialog;
	    switch(id) {
	        case DIALOG_YES_NO:
	        	dialog = createYesNoDialog();
	            break;
	        case DIALOG_HELP:
	        	dialog = createInfoDialog();
	        	break;
	        case DIALOG_NORMALIZATION:
	        	dialog = createNormalizeDialog();
	        	break;
	        case DIALOG_INFO_NORMALIZATION:
	        	dialog = createInfoNormalizeDialog();
	        	break;	
	        default:
	            dialog = null;
	            break;
	    }
	    return dialog;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Runs each time the normalization dialog is shown. It re-enables the start button, labels
		// it by the boolean that normalizedList.setStatus returns for the current playlist, and
		// resets the progress bar to zero with one step per file, which onTrackNormalized
		// advances.
		if(id == DIALOG_NORMALIZATION) {
			Button btnStart = (Button)dialog.findViewById(R.id.btnStart);
			btnStart.setEnabled(true);
			if(TuneStar.normalizedList.setStatus(player.getPlaylist()))
				btnStart.setText("Start");
			else
				btnStart.setText("Wiederherstellen");
			normalizeProgress = (ProgressBar)dialog.findViewById(R.id.normalizeProgress);
			normalizeProgress.setProgress(0);
			normalizeProgress.setMax(TuneStar.normalizedList.getFilesNumber());
		}
	}
	
	/**
	 * The help and normalization-info dialogs share help_dialog and differ only in title, asset
	 * page and the id their close button dismisses.
	 */
	private final Dialog createInfoDialog() {
		Dialog dialog = new Dialog(this, R.style.FullHeightDialog);
		dialog.setContentView(R.layout.help_dialog);
		dialog.setCancelable(true);
		TextView tvTitle = (TextView)dialog.findViewById(R.id.dialogTitle);
		tvTitle.setText("Wunschliste");
		WebView infoWebView = (WebView)dialog.findViewById(R.id.infoWebView);
		infoWebView.loadUrl("file:///android_asset/wishlisthelp.html");
		Button btnClose = (Button)dialog.findViewById(R.id.btnDialog);
		btnClose.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View v) {
				dismissDialog(DIALOG_HELP);
			}
		});
		return dialog;
	}

	private final Dialog createInfoNormalizeDialog() {
		Dialog dialog = new Dialog(this, R.style.FullHeightDialog);
		dialog.setContentView(R.layout.help_dialog);
		dialog.setCancelable(true);
		TextView tvTitle = (TextView)dialog.findViewById(R.id.dialogTitle);
		tvTitle.setText("Normalisierung");
		WebView infoWebView = (WebView)dialog.findViewById(R.id.infoWebView);
		infoWebView.loadUrl("file:///android_asset/normalizehelp.html");
		Button btnClose = (Button)dialog.findViewById(R.id.btnDialog);
		btnClose.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View v) {
				dismissDialog(DIALOG_INFO_NORMALIZATION);
			}
		});
		return dialog;
	}

	private final Dialog createYesNoDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Bestätigung");
		builder.setIcon(R.drawable.icon);
		builder.setMessage("Alle löschen ?");
		builder.setPositiveButton("Ja!", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				deleteAllConfirmed();
			}
		});
		builder.setNegativeButton("Nein!", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			}
		});
		return builder.create();
	}	
	
	private final Dialog createNormalizeDialog() {
		Dialog dialog = new Dialog(this, R.style.FullHeightDialog);
		dialog.setContentView(R.layout.normalize_dialog);
		// Not cancelable, so the back key cannot close it; only btnClose can, and only while
		// btnStart is enabled.
		dialog.setCancelable(false);
		TextView title = (TextView)dialog.findViewById(R.id.normalizeTitle);
		final Button btnInfo = (Button)dialog.findViewById(R.id.btnInfo);
		final Button btnStart = (Button)dialog.findViewById(R.id.btnStart);
		final Button btnClose = (Button)dialog.findViewById(R.id.btnClose);
		title.setText("Normalisierung");
		btnStart.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View v) {
				// The disabled start button blocks a second start and tells the close button that
				// a run is active.
				btnStart.setEnabled(false);			
				normalizer.start();
			}
		});
		btnInfo.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View v) {
				showDialog(DIALOG_INFO_NORMALIZATION);				
			}
		});
		btnClose.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View v) {
				// A disabled start button means normalization is still running
				if(btnStart.isEnabled())
					dismissDialog(DIALOG_NORMALIZATION);
				else {
					Toast toast = Toast.makeText(getApplicationContext(), "Betrieb in progress, bitte warten", Toast.LENGTH_LONG);	
					toast.show();
				}	
			}
		});
		return dialog;
	}
	
	/**
	 * Redraws with every row unchecked, then clears the queue, so both the rows and the selection
	 * end up empty.
	 */
	private void removeSelection() {
		displayWishlist(true,actualOrder);
		selectedRowsQueue.clear();
	}
	
	/**
	 * Puts every entry of the current list into the selection, in list order, and then redraws.
	 * The redraw rebuilds items from the queue, so the setStatus calls only matter until then.
	 */
	private void selectAll() {
		WishlistEntry entry;
		selectedRowsQueue.clear();
		for(int i=0; i<items.size(); i++) {
			items.get(i).setStatus(true);
			entry = entries.get(i);
			selectedRowsQueue.add(entry);
		}
		displayWishlist(false, actualOrder);
	}

	/**
	 * Mirrors the checkbox state into the row status and selectedRowsQueue. The contains checks
	 * keep each entry in the queue at most once, so a repeated event changes nothing.
	 */
	public void onAlbumCheckBoxChanged(View view, boolean isChecked) {
		int position = (Integer)view.getTag();
		WishlistEntry entry = this.entries.get(position);		
		if(isChecked) {
			items.get(position).setStatus(true);
			if(!selectedRowsQueue.contains(entry)) 
				selectedRowsQueue.add(entries.get(position));
		}
		else {
			items.get(position).setStatus(false);
			if(selectedRowsQueue.contains(entry)) 
				selectedRowsQueue.remove(entries.get(position));
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ok = false;
		TuneStar.log("--- onKeyDown");
		// Only the first Back press is offered to the player, and key repeats are ignored; if
		// onKeyBack returns false, and for every other key, the default handling runs.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			PlayerView player = (PlayerView)findViewById(R.id.player);
			ok = player.onKeyBack();			
		}
      
		if (ok == false)
			return super.onKeyDown(keyCode, event);
      
		return true;
	}
	
	/**
	 * With text present, opens SearchActivity for a result under REQUEST_SEARCH and passes the
	 * text as the search extra; with an empty field, the press only reveals the search view.
	 */
	public void onSearchClick(View view) {
		if(textSearch.length() > 0) {
			Intent intent = new Intent(this, SearchActivity.class);
			intent.putExtra("search",textSearch.getText().toString());
			this.startActivityForResult(intent, R.id.REQUEST_SEARCH);
		}
		else
			searchView.setSearchView();
	}
	
	/**
	 * Handles the two playlist items added while the player is open. An empty playlist and a
	 * streaming-only playlist each get a toast instead of an action. Returning false leaves the
	 * click unconsumed, so the platform's further menu handling still runs.
	 */
	public boolean onMenuItemClick(MenuItem menuItem) {
		if(!player.isClosed()) {
			if(player.isEmpty()) {
				Toast toast = Toast.makeText(this, "Du hast keine Songs in Deine Playliste", Toast.LENGTH_SHORT);
				toast.show();
			}
			else {				
				// Order 1 is the normalize item, order 2 deletes the playlist
				if(menuItem.getOrder() == 1) {
					if(player.onlyStreaming()) {
						Toast toast = Toast.makeText(this, "Streaming songs cannot be normalized", Toast.LENGTH_SHORT);
						toast.show();
					}
					else
						showDialog(DIALOG_NORMALIZATION);
				}
				if(menuItem.getOrder() == 2)
					player.deletePlaylist();
				
			}
		}	
		return false;
	}
	
	/**
	 * Each call moves the bar one step, so a playlist of 3 files fills the maximum of 3 set in
	 * onPrepareDialog; completed closes the dialog. normalizeProgress must already be set, which
	 * onPrepareDialog does when the dialog is shown.
	 */
	public void onTrackNormalized(boolean completed) {
		int currentProgress = normalizeProgress.getProgress() + 1;
		normalizeProgress.setProgress(currentProgress);
		if(completed)
			dismissDialog(DIALOG_NORMALIZATION);
		
	}
	
	/**
	 * items and entries are parallel lists rebuilt by displayWishlist; index i in one matches
	 * index i in the other.
	 */
	private ArrayList<WishlistRow> items;
	private ArrayList<WishlistEntry> entries;
	/**
	 * The current sort order, read from and written back to TuneStar.actualWishlistOrder.
	 */
	private WishlistOrder actualOrder;
	private Button btnInfo;
	private WishlistEventHandler handler;
	private TextView messageText;
	private ProgressBar progressBar;
	private Transceiver transceiver;
	private ButtonGroup buttonGroup;
	private ButtonView datumBtn;
	private ButtonView interpretBtn;
	private ButtonView titelBtn;	
	/**
	 * Entries the user has checked, each held at most once; kept across reorders and emptied when
	 * rows are shown unchecked or deleted.
	 */
	private LinkedList<WishlistEntry> selectedRowsQueue;
	/**
	 * Managed dialog ids shared by showDialog, onCreateDialog and onPrepareDialog; they must stay
	 * distinct.
	 */
	private static final int DIALOG_HELP = 1;
	private static final int DIALOG_YES_NO = 0;
	private static final int DIALOG_NORMALIZATION = 5;
	private static final int DIALOG_INFO_NORMALIZATION = 6;
	private View btnHome;
	private View btnSearch;
	private EditText textSearch;
	private SearchViewManager searchView;
	private Normalizer normalizer;
	/**
	 * Set in onPrepareDialog from the normalization dialog and advanced by onTrackNormalized.
	 */
	private ProgressBar normalizeProgress;
	private PlayerView player;
	/**
	 * Maps the key from Util.getFilenameForIcon(artist, track) to its entry; after a load, a
	 * resume or onStop it is the same map object as TuneStar.wishlistData.
	 */
	private HashMap<String,WishlistEntry> wishlistData;
	/**
	 * Single deletes awaiting a reply, in request order; setDeleteWishlist consumes the head.
	 */
	private LinkedList<WishlistEntry> processingRowsQueue;
}
