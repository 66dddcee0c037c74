/*
 * Shows the user's songs as a checkable list and lets them sort, select, stream or play, delete,
 * download and normalize them. On resume the list comes from the static cache in TuneStar, or else
 * from transceiver.getDownloads, whose result arrives through setDownloadsData. displayDownloads
 * then rebuilds the rows from downloadsData, using selectedRowsQueue for check marks and
 * currentDownloads for the progress state. Downloads go to the service as Messages that carry the
 * static receiver as replyTo. Deletes are queued in processingRowsQueue and matched to their
 * replies in send order. onStop writes the list and sort order back to TuneStar so the next
 * onResume can skip the fetch.
 */
package com.prirolix.tunestar;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnPreparedListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MenuItem.OnMenuItemClickListener;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.prirolix.tunestar.adapter.DownloadsAdapter;
import com.prirolix.tunestar.adapter.DownloadsArtistComparator;
import com.prirolix.tunestar.adapter.DownloadsDateComparator;
import com.prirolix.tunestar.adapter.DownloadsEntry;
import com.prirolix.tunestar.adapter.DownloadsTrackComparator;
import com.prirolix.tunestar.gui.AlbumCheckBox;
import com.prirolix.tunestar.gui.ButtonGroup;
import com.prirolix.tunestar.gui.ButtonView;
import com.prirolix.tunestar.gui.SearchViewManager;
import com.prirolix.tunestar.http.Transceiver;
import com.prirolix.tunestar.http.TuneStarHttpClientListener;
import com.prirolix.tunestar.player.Normalizer;
import com.prirolix.tunestar.player.Normalizer.OnTrackNormalize;
import com.prirolix.tunestar.player.PlayerView;
import com.prirolix.tunestar.service.TuneStarService;
import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;

public class DownloadsActivity extends ListActivity implements OnClickListener, TuneStarHttpClientListener,
		AlbumCheckBox.OnAlbumCheckBoxListener, OnPreparedListener, OnLongClickListener, OnDismissListener,
		OnMenuItemClickListener, OnTrackNormalize {

	/**
	 * Static, so it outlives one activity instance; onCreate re-points it to the newest activity,
	 * which keeps the single receiver Messenger built on it delivering to the visible screen.
	 */
	private static DownloadsEventHandler handler;
	private static Messenger receiver = null;
    private Messenger service = null;

	Transceiver transceiver;

	private EditText textSearch;
	private PlayerView player;
	private Normalizer normalizer;
	private TextView messageText;
	private TextView creditText;
	private ProgressBar progressBar;
	private Button btnInfo;
	private TextView songsNumber;

	/**
	 * Song ids that isInProgress checks to draw a row as downloading; onCreate starts it empty.
	 */
	int[] currentDownloads;
	
	/**
	 * Row long-pressed for dialog 3 and the action picked there; onDismiss carries out the action
	 * only after the dialog has closed.
	 */
	private View viewDialog;
	private boolean playFromDialog;
	private boolean deleteFromDialog;
	private String downloadsDialogTitle;
	private ProgressBar normalizeProgress;

	boolean listLoaded;
	/**
	 * downloadsData and items are parallel by index: each row view's tag is a position used in
	 * both lists. After downloadsData is sorted or shrunk, displayDownloads must rebuild items
	 * before any position is used again.
	 */
	ArrayList<DownloadsEntry> downloadsData;
	ArrayList<DownloadsRow> items;

	/**
	 * Checked entries in the order they were checked, with no duplicates; playSelectedDownloads
	 * plays them in this order.
	 */
	private LinkedList<DownloadsEntry> selectedRowsQueue;
	/**
	 * Entries whose delete request has been sent and not yet answered, in send order;
	 * setDeleteTrack pairs each reply with the head.
	 */
	private LinkedList<DownloadsEntry> processingRowsQueue;
	
	private DownloadsOrder actualOrder;
	
	private ButtonView selectionBtn;

	private SearchViewManager searchView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		currentDownloads = new int[0];

		// On a recreated activity the existing handler is kept and pointed at this instance,
		// rather than a second handler being built.
		if ( handler == null )
			handler = new DownloadsEventHandler(this);
		else
			handler.setActivity(this);

		transceiver = new Transceiver(this);

		// service
		if ( TuneStar.getApp() != null )
			service = TuneStar.getApp().getService();		
		TuneStar.log("--- DownloadsActivity::onCreate, service: " + service);

		// receiver
		if ( receiver == null )
			receiver = new Messenger(handler);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.downloads);
		
		btnInfo = (Button) findViewById(R.id.btnInfo);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		creditText = (TextView) findViewById(R.id.creditMessage);
		messageText = (TextView) findViewById(R.id.emptyMessage);
		songsNumber = (TextView) findViewById(R.id.songsNumber);
		// Platin users get no credit line, since the credit check in onDownloadClick skips them.
		if ( !TuneStarUser.user.isPlatin() )
			creditText.setText("Verfügbare Credits : " + TuneStarUser.user.getCredit());
		
		ButtonView datumBtn = (ButtonView) findViewById(R.id.btnDatum);
		ButtonView interpretBtn = (ButtonView) findViewById(R.id.btnInterpret);
		ButtonView titelBtn = (ButtonView) findViewById(R.id.btnTitel);

		actualOrder = TuneStar.actualDownloadsOrder;

		downloadsData = new ArrayList<DownloadsEntry>();
		selectedRowsQueue = new LinkedList<DownloadsEntry>();
		processingRowsQueue = new LinkedList<DownloadsEntry>();

		ButtonGroup buttonGroup = new ButtonGroup(this);
		
		// The button of the current sort order is added to the group first, followed by the other
		// two.
		switch ( actualOrder ) {
			case DATUM :
				buttonGroup.addButton( datumBtn );
				buttonGroup.addButton( interpretBtn );
				buttonGroup.addButton( titelBtn );
				break;
			case INTERPRET :
				buttonGroup.addButton( interpretBtn );
				buttonGroup.addButton( datumBtn );
				buttonGroup.addButton( titelBtn );
				break;
			case TITEL :
				buttonGroup.addButton( titelBtn );
				buttonGroup.addButton( datumBtn );
				buttonGroup.addButton( interpretBtn );
				break;
		}

		selectionBtn = (ButtonView) findViewById( R.id.btnSelection );
		selectionBtn.setOnClickListener(this);

		View btnHome = (View) findViewById( R.id.btnHome );
		btnHome.setOnClickListener(this);
		View btnSearch = (View) findViewById( R.id.btnSearch );
		btnSearch.setOnClickListener(this);

		normalizer = new Normalizer(this);
		player = (PlayerView) findViewById(R.id.player);

		textSearch = (EditText) findViewById(R.id.searchText);
		searchView = new SearchViewManager(
				(RelativeLayout) findViewById(R.id.searchLayout),
				btnHome, findViewById(R.id.downloadsTitle), findViewById(R.id.sep1));
		
		// Callers can open this screen with the player already showing by setting the showPlayer
		// extra.
		if ( getIntent().getBooleanExtra("showPlayer", false) )
			player.showPlayer();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ok = false;
		TuneStar.log("--- onKeyDown");

		// Back goes to the player first; the activity handles it only when player.onKeyBack does
		// not consume it, and key repeats are ignored.
		if	( keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0 ) {
			PlayerView player = (PlayerView) findViewById(R.id.player);
			ok = player.onKeyBack();
		}
		return ok ? true : super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume() {
		super.onResume();
		PlayerView player = (PlayerView) findViewById(R.id.player);
		player.listenToPlayerEvents();
		// Puts the screen into its busy state (progress bar shown, info button hidden and not
		// clickable) until the list is displayed.
		setButtonInfo(false);		
		searchView.hideSearchView();
		textSearch.setText("");
		listLoaded = false;
		
		// An empty cache triggers a server fetch sorted by time; otherwise the cached list and
		// order are reused and shown at once.
		if ( TuneStar.downloadsData.isEmpty() )
			transceiver.getDownloads(TuneStarUser.user.getZeeZeeId(), "YOUR_API_KEY", "time", false);
		else {
			actualOrder = TuneStar.actualDownloadsOrder;
			downloadsData = TuneStar.downloadsData;
			listLoaded = true;
			displayDownloads(false);
		}

		try {
			// The service is asked for its current downloads on every resume, so rows can reflect
			// downloads that continued while this screen was away.
			if ( service == null )
				service = TuneStar.getApp().getService();
			// MSG_CURRENT_DOWNLOADS carries the receiver as replyTo so the service can answer this activity.
			Message msg = Message.obtain(null, TuneStarService.MSG_CURRENT_DOWNLOADS);
			msg.replyTo = receiver;
			service.send(msg);
		} catch (Exception e) {
			e.printStackTrace();
			TuneStar.logError("send message to service: " + e.toString());
		}
	}
	
	/**
	 * true means idle (info button usable); false means busy (progress bar spinning).
	 */
	private void setButtonInfo(boolean active) {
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
	
	@Override
	protected void onStart() {
		super.onStart();
		
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		FlurryAgent.onEvent("Downloads");
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		// Writing to the static cache here is what lets onResume skip the server fetch next time.
		if ( downloadsData != null )
			TuneStar.downloadsData = downloadsData;
		TuneStar.actualDownloadsOrder = actualOrder;
		
		TuneStar.log("--- DownloadsActivity::onStop()");
		
		FlurryAgent.onEndSession(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		TuneStar.log("--- DownloadsActivity::onPause()");
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		TuneStar.log("--- DownloadsActivity::onDestroy()");
	}
	
	public Handler getHandler() {
		return handler;
	}
	
	public Context getContext() {
		return this;
	}
	
	public void onRowClick( View view ) {
		// The view tag holds the row position set up for the adapter, and it indexes both
		// downloadsData and items.
		int position = (Integer) view.getTag();
		DownloadsEntry entry = downloadsData.get(position);
		
		items.get(position).switchStatus();
		if ( items.get(position).getStatus() ) {
			// The contains checks keep the queue free of duplicates and make the remove a no-op
			// for entries that were never queued.
			if ( !selectedRowsQueue.contains( entry ) )
				selectedRowsQueue.add(entry);
		} else {
			if ( selectedRowsQueue.contains( entry ) )
				selectedRowsQueue.remove( entry );
		}
		DownloadsRow row = (DownloadsRow) items.get(position);
		AlbumCheckBox cbAlbum = (AlbumCheckBox) row.getView().findViewById(R.id.cbDownloads);
		cbAlbum.setChecked(items.get(position).getStatus());
	}
	
	@Override
	public void onClick(View btn) {
		if ( btn.getId() == R.id.btnHome ) {
			setResult(R.id.RESULT_CODE_HOME);
			finish();
		} else if ( btn.getId() == R.id.btnSearch ) {
			onSearchClick(btn);
		} else if ( btn.getId() == R.id.btnSelection ) {
			Intent intent = new Intent(this, FilterActivity.class);
			intent.putExtra("type", R.id.REQUEST_DOWNLOADS_FILTER);
			intent.putExtra("filter", selectionBtn.getText());
			startActivityForResult(intent, R.id.REQUEST_DOWNLOADS_FILTER);
		} else if ( btn.getId() == R.id.btnDatum && actualOrder != DownloadsOrder.DATUM ) {
			Collections.sort(downloadsData, new DownloadsDateComparator());				
			displayDownloads(false);
			actualOrder = DownloadsOrder.DATUM;
		} else if ( btn.getId() == R.id.btnInterpret && actualOrder != DownloadsOrder.INTERPRET ) {
			Collections.sort(downloadsData, new DownloadsArtistComparator());
			displayDownloads(false);
			actualOrder = DownloadsOrder.INTERPRET;
		} else if ( btn.getId() == R.id.btnTitel && actualOrder != DownloadsOrder.TITEL ) {
			Collections.sort(downloadsData, new DownloadsTrackComparator());
			displayDownloads(false);
			actualOrder = DownloadsOrder.TITEL;
		} else if ( btn.getId() == R.id.player ) {
			TuneStar.log("--- player clicked");
		}
	}
	
	/**
	 * Replaces and sorts the data and sets the empty message; rows are redrawn only when
	 * displayDownloads is called.
	 */
	public void setDownloadsData(ArrayList<DownloadsEntry> data) {
		downloadsData = data;
		// A fresh list is shown in the order the buttons show.
		Collections.sort(downloadsData, actualOrder == DownloadsOrder.INTERPRET ? new DownloadsArtistComparator()
				: actualOrder == DownloadsOrder.TITEL ? new DownloadsTrackComparator() : new DownloadsDateComparator());
		if ( downloadsData.isEmpty() )
			messageText.setText( getResources().getString(R.string.empty_list) );
	}
	
	public void setDeleteTrack(String err, int songId) {
		// Must only run while a delete is outstanding: on an empty queue getFirst throws
		// NoSuchElementException. An empty err string means success.
		DownloadsEntry entry = processingRowsQueue.getFirst();
		
		// On failure the entry stays in downloadsData and in the selection, and only a toast
		// naming the track is shown.
		if ( ! err.equals("") ) {
			Toast toast = Toast.makeText(getApplicationContext(), "\"" + entry.getTrack() + "\" : " + err, Toast.LENGTH_SHORT);
			toast.show();
		} else {
			selectedRowsQueue.remove(entry);
			downloadsData.remove(entry);
			displayDownloads(false);
		}
		
		// The head is dequeued on failure as well as on success, so the next reply pairs with the
		// next request. The screen is busy until the last reply.
		processingRowsQueue.removeFirst();
		if ( processingRowsQueue.isEmpty() )
			setButtonInfo(true);
	}
	
	public void setDeleteAll(String err) {
		if ( ! err.equals("") ) {
			Toast toast = Toast.makeText(getApplicationContext(), err, Toast.LENGTH_SHORT);
			toast.show();
		}				
		setButtonInfo(true);
	}
	
	/**
	 * Rebuilds every row from downloadsData. With removeSelection true, all rows are drawn
	 * unchecked whatever selectedRowsQueue holds, so callers clear the queue first.
	 */
	public void displayDownloads(boolean removeSelection) {
		items = new ArrayList<DownloadsRow>();
		
		// The second number is the quota by account level: for example, 12 bronze songs read
		// "Anzahl Songs: 12/50", and 12 for any other user read "Anzahl Songs: 12/250".
		if ( TuneStarUser.user.isBronze() )
			songsNumber.setText("Anzahl Songs: " + downloadsData.size() + "/50");
		else
			songsNumber.setText("Anzahl Songs: " + downloadsData.size() + "/250");
			
		for ( DownloadsEntry element : downloadsData ) {
			boolean status = false;
			
			if ( removeSelection == false && selectedRowsQueue.contains(element) )
				status = true;
			DownloadsRow row = new DownloadsRow(
					element.getSongId(),
					element.getTrack(),
					element.getArtist(),
					status,
					element.getDownloaded(),
					isInProgress( element.getSongId() )
			);
			items.add(row);
		}

		// The first visible position is captured before the adapter is replaced and restored
		// afterwards, so a redraw does not jump the list back to the top.
		int first = getListView().getFirstVisiblePosition();
		
		DownloadsAdapter adapter = new DownloadsAdapter(this, R.layout.download_row, items, this, this, false);
		setListAdapter(adapter);
		
		if ( first > -1 )
			getListView().setSelection(first);
		
		if ( downloadsData.isEmpty() )
			messageText.setText( getResources().getString(R.string.empty_list) );
		else
			messageText.setText("");
		
		// Every redraw also ends the busy state.
		setButtonInfo(true);
	}
	
	/**
	 * Linear scan over the song ids in currentDownloads; with the empty array from onCreate, it is
	 * false for every song.
	 */
	boolean isInProgress( int songId ) {
		
		for ( int sId : currentDownloads )
			if ( sId == songId )
				return true;
		
		return false;
	}
	
	public void onInfoClick( View btn ) {
		showDialog( 1 );
	}
	
	public void onPlayClick( View v ) {
		int position = (Integer) v.getTag();
		DownloadsEntry entry = downloadsData.get(position);
		
		PlayerView player = (PlayerView) findViewById( R.id.player );
		// Downloaded songs play from the local file; all others stream from their url.
		if ( entry.getDownloaded() )
			player.play(entry.getArtist(), entry.getTrack(), entry.getFile() );
		else {
			player.play(entry.getArtist(), entry.getTrack(), entry.getUrl() );
		}
	}
	
	public void onDeleteClick( View v ) {
		int position = (Integer) v.getTag();
		DownloadsEntry entry = downloadsData.get(position);

		// A second tap on a row whose delete is still pending sends no second request, but it
		// still clears that row's check mark.
		if ( ! processingRowsQueue.contains(entry) ) {
			setButtonInfo(false);
		
			processingRowsQueue.add(entry);
			transceiver.deleteTrack(TuneStarUser.user.getZeeZeeId(), "YOUR_API_KEY", entry.getSongId());
			// The file is recorded with the app at the moment of the request, before any reply
			// arrives.
			TuneStar.getApp().addDeleted(entry.getFile());
		}

		if ( items.get(position).getStatus() ) {
			items.get(position).setCheckStatus(false);
			selectedRowsQueue.remove(entry);
		}
	}
	
	public void updateCredit() {
		// Platin users are skipped. For the others, the credit is refreshed in the user object,
		// the app and the label, and then transceiver.updateCredit is called.
		if ( ! TuneStarUser.user.isPlatin() ) {
			TuneStarUser.user.updateCredit();
			TuneStar.getApp().updateCredit(TuneStarUser.user.getCredit());
			creditText.setText("Verfügbare Credits : " + TuneStarUser.user.getCredit());
			transceiver.updateCredit();
		}
	}
	
	public void onDownloadClick( View v ) {
		FlurryAgent.onEvent("Click Download");

		int position = (Integer) v.getTag();
		DownloadsEntry entry = downloadsData.get(position);
		DownloadsRow row = (DownloadsRow) items.get(position);
		// The row switches to the progress state before the credit check; without credit it
		// shows its download button again.
		row.setDownloadStarted();

		ProgressBar progressBar = (ProgressBar) row.getView().findViewById(R.id.progressBarListen);
		progressBar.setVisibility(View.VISIBLE);
		Button btnDownload = (Button) row.getView().findViewById(R.id.btnDownload);
		btnDownload.setVisibility(View.INVISIBLE);

		// Only non-platin users with exactly zero credit are stopped; the row is reset and no
		// message goes to the service.
		if ( ! TuneStarUser.user.isPlatin() && TuneStarUser.user.getCredit() == 0 ) {
			Toast toast = Toast.makeText(getApplicationContext(), "Kein Credit verfügbar", Toast.LENGTH_LONG);
			toast.show();
			row.setDownloaded(false);
			progressBar.setVisibility(View.INVISIBLE);
			btnDownload.setVisibility(View.VISIBLE);
		} else {
		    try {
		    	
		    	if ( service == null )
					service = TuneStar.getApp().getService();
		
		    	Message msg = Message.obtain(null, TuneStarService.MSG_DOWNLOAD);
		    	msg.replyTo = receiver;
		
				Bundle bundle = new Bundle();
				bundle.putInt("songId", entry.getSongId());
				bundle.putString("url", entry.getUrl());
				// The target file name is built from artist and track; for example, artist "A" and
				// track "B" give "A - B.mp3".
				bundle.putString("file", entry.getArtist() + " - " + entry.getTrack() + ".mp3");
				msg.setData(bundle);
				
				service.send(msg);
					
		    } catch (Exception e) {
		    	e.printStackTrace();
				TuneStar.logError("send message to service: " + e.toString());

				progressBar.setVisibility(View.INVISIBLE);
				btnDownload.setVisibility(View.VISIBLE);
		    }
		}

		// A row that is being downloaded is taken out of the selection, and its check box is
		// updated to match.
		if ( items.get(position).getStatus() ) {
			items.get(position).setCheckStatus(false);
			selectedRowsQueue.remove(entry);
			AlbumCheckBox cbAlbum = (AlbumCheckBox) row.getView().findViewById(R.id.cbDownloads);
			cbAlbum.setChecked(items.get(position).getStatus());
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
		
		// The menu is rebuilt each time it opens. Its content depends on whether the player is
		// closed: selection actions when it is, playlist actions when it is not.
		int order = 1;
		menu.clear();
		
		if ( player.isClosed() ) {
			menu.add(Menu.NONE, order, order, "Markierte löschen").setOnMenuItemClickListener( new OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick( MenuItem item ) {
					if ( !selectedRowsQueue.isEmpty() )
						deleteSelectedDownloads();
					return true;
				}
			});
			order++;
			menu.add(Menu.NONE, order, order, "Markierung aufheben").setOnMenuItemClickListener( new OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick( MenuItem item ) {
					if ( !selectedRowsQueue.isEmpty() )
						removeSelection();
					return true;
				}
			});
			order++;
			menu.add(Menu.NONE, order, order, "Markierte abspielen").setOnMenuItemClickListener( new OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick( MenuItem item ) {
					if ( !selectedRowsQueue.isEmpty() )
						playSelectedDownloads();
					return true;
				}
			});
			order++;
			menu.add(Menu.NONE, order, order, "Alle auswählen").setOnMenuItemClickListener( new OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick( MenuItem item ) {
					selectAll();
					// Unlike the other items, this one returns false, so the click is not reported
					// as consumed.
					return false;
				}
			});
		} else {
			// These two items are told apart in onMenuItemClick by their order values, 1 and 2, so
			// the order in which they are added must stay in step with that method.
			menu.add(Menu.NONE, order, order, "Normalisierung").setOnMenuItemClickListener( this );
			order++;
			menu.add(Menu.NONE, order, order, "Playlist löschen").setOnMenuItemClickListener( this );
		}
		return true;
	}
	
	private void deleteSelectedDownloads() {
		showDialog(0);
	}

	private void removeSelection() {
		selectedRowsQueue.clear();
		displayDownloads(true);
	}
	
	private void playSelectedDownloads() {
		PlayerView player = (PlayerView) findViewById(R.id.player);
		
		boolean first = true;
		// The first selected entry starts playback and each later one is appended to the player's
		// list, in the order of selection.
		for ( DownloadsEntry entry: selectedRowsQueue ) {
			if ( first ) {
				if ( entry.getDownloaded() )
					player.play(entry.getArtist(), entry.getTrack(), entry.getFile() );
				else
					player.play(entry.getArtist(), entry.getTrack(), entry.getUrl() );
				first = false;
			} else {
				if ( entry.getDownloaded() )
					player.add(entry.getArtist(), entry.getTrack(), entry.getFile() );
				else
					player.add(entry.getArtist(), entry.getTrack(), entry.getUrl() );
			}
		}
		
		selectedRowsQueue.clear();
		displayDownloads(true);		
	}
	
	private void deleteSelectedDownloadsConfirmed() {
		setButtonInfo(false);

		// One request is sent per selected entry that is not already pending. Entries leave the
		// selection only when setDeleteTrack reports success.
		for ( DownloadsEntry entry : selectedRowsQueue) {
			if ( ! processingRowsQueue.contains(entry) ) {
				setButtonInfo(false);

				processingRowsQueue.add(entry);
				transceiver.deleteTrack(TuneStarUser.user.getZeeZeeId(), "YOUR_API_KEY", entry.getSongId());
				TuneStar.getApp().addDeleted(entry.getFile());
			}
		}
	}
    
    // dialog ids: 0 delete confirmation, 1 downloads help, 3 row actions, 5 normalize, 6 normalize help
    @Override
    protected Dialog onCreateDialog( int id ) {
    	// The platform calls this once per id and reuses the dialog afterwards; onPrepareDialog
    	// refreshes it before each showing.
    	Dialog dialog = null;
    	
    	switch ( id ) {
    	case 0:
    		dialog = createYesNoDialog();
    		break;
    	case 1:
    		dialog = createInfoDialog();
    		break;
    	case 6:
    		dialog = createInfoNormalizeDialog();
    		break;
    	case 5:
    		dialog = createNormalizeDialog();
    		break;
    	case 3 :
    		dialog = createDownloadsDialog();
    	}
    	return dialog;
    }

    @Override
    protected void onPrepareDialog (int id, Dialog dialog) {

    	// Dialog 3 is reused for every long press, so its title and radio buttons are reset to the
    	// current row and an unchecked state each time.
    	if ( id == 3 ) {
			TextView title = (TextView) dialog.findViewById(R.id.dialogTitle);
			title.setText( downloadsDialogTitle );
			
			RadioButton btnDelete = (RadioButton) dialog.findViewById(R.id.rbDelete);
			btnDelete.setChecked(false);
			RadioButton btnPlay = (RadioButton) dialog.findViewById(R.id.rbPlay);
			btnPlay.setChecked(false);
    	}
    	if ( id == 5 ) {
    		Button btnStart = (Button) dialog.findViewById( R.id.btnStart );
    		btnStart.setEnabled(true);
    		
    		// The start button reads "Start" or "Wiederherstellen" depending on what
    		// normalizedList.setStatus returns for the current playlist.
    		if ( TuneStar.normalizedList.setStatus( player.getPlaylist() ) )
    			btnStart.setText("Start");
    		else
    			btnStart.setText("Wiederherstellen");
    		
    		// The progress bar is kept in a field because onTrackNormalized advances it. Its
    		// maximum is the file count: with 3 files, three calls fill it.
    		normalizeProgress = (ProgressBar) dialog.findViewById(R.id.normalizeProgress);
    		normalizeProgress.setProgress(0);
    		normalizeProgress.setMax( TuneStar.normalizedList.getFilesNumber() );
    	}
    }
    
    private final Dialog createInfoNormalizeDialog() {
    	Dialog dialog = new Dialog(this, R.style.FullHeightDialog);
    	
    	dialog.setContentView(R.layout.help_dialog);
    	dialog.setCancelable(true);
    	
    	TextView title = (TextView) dialog.findViewById(R.id.dialogTitle);
    	title.setText("Normalisierung");
    	WebView wv = (WebView) dialog.findViewById(R.id.infoWebView);
    	wv.loadUrl("file:///android_asset/normalizehelp.html");
    	
    	Button btnClose = (Button) dialog.findViewById(R.id.btnDialog);
    	
    	btnClose.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismissDialog(6);
            }
        });

    	return dialog;
    }
    
    private final Dialog createInfoDialog() {
    	Dialog dialog = new Dialog(this, R.style.FullHeightDialog);
    	
    	dialog.setContentView(R.layout.help_dialog);
    	dialog.setCancelable(true);
    	
    	TextView title = (TextView) dialog.findViewById(R.id.dialogTitle);
    	title.setText("Downloads");
    	WebView wv = (WebView) dialog.findViewById(R.id.infoWebView);
    	wv.loadUrl("file:///android_asset/downloadshelp.html");
    	
    	Button btnClose = (Button) dialog.findViewById(R.id.btnDialog);
    	
    	btnClose.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismissDialog(1);
            }
        });

    	return dialog;
    }
    
    private final Dialog createYesNoDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setTitle("Bestätigung");
    	builder.setIcon(R.drawable.icon);
    	builder.setMessage("Markierte löschen ?");
    	builder.setPositiveButton("Ja!", new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int id) {
    			deleteSelectedDownloadsConfirmed();
    		}
    	});
    	builder.setNegativeButton("Nein!", new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int id) {
    		}
    	});
    	return builder.create();

    }
    
    private final Dialog createDownloadsDialog() {
    	Dialog dialog = new Dialog(this, R.style.FullHeightDialog);
    	
    	// Dismissal, whether by close, back or a radio choice, goes to onDismiss, which acts only
    	// on the flags set by the radio buttons.
    	dialog.setOnDismissListener(this);
    	dialog.setContentView(R.layout.downloads_dialog);
    	dialog.setCancelable(true);
    	
    	TextView title = (TextView) dialog.findViewById(R.id.dialogTitle);
    	title.setText( downloadsDialogTitle );

    	Button btnClose = (Button) dialog.findViewById(R.id.btnDialog);
    	
    	btnClose.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismissDialog(3);
            }
        });
    	
    	RadioButton btnDelete = (RadioButton) dialog.findViewById(R.id.rbDelete);
    	btnDelete.setChecked(deleteFromDialog);
    	// Choosing an action only sets its flag and closes the dialog; onDismiss then runs the
    	// delete or the play for viewDialog.
    	btnDelete.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
        		deleteFromDialog = true;
                dismissDialog(3);
            }
        });

    	RadioButton btnPlay = (RadioButton) dialog.findViewById(R.id.rbPlay);
    	btnPlay.setChecked(playFromDialog);
    	btnPlay.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
        		playFromDialog = true;
                dismissDialog(3);
            }
        });

    	return dialog;
    }    

    private final Dialog createNormalizeDialog() {
    	Dialog dialog = new Dialog(this, R.style.FullHeightDialog);
    	
    	dialog.setContentView(R.layout.normalize_dialog);
    	// The dialog cannot be cancelled, so the only way out is the close button, which is
    	// refused while a run is in progress.
    	dialog.setCancelable(false);
    	
    	TextView title = (TextView) dialog.findViewById(R.id.normalizeTitle);
    	Button btnInfo = (Button) dialog.findViewById(R.id.btnInfo);
    	final Button btnStart = (Button) dialog.findViewById( R.id.btnStart );
    	Button btnClose = (Button) dialog.findViewById(R.id.btnClose);
    	
    	title.setText("Normalisierung");
    	
    	btnStart.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	// A disabled start button is how the close handler knows a run is in progress;
            	// onPrepareDialog enables it again on the next showing.
            	btnStart.setEnabled(false);
            	normalizer.start();
            }
        });

    	btnInfo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	showDialog( 6 );
            }
        });
    	
    	btnClose.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	if ( btnStart.isEnabled() )
            		dismissDialog( 5 );
            	else {
                	Toast toast = Toast.makeText(getApplicationContext(), "Betrieb in progress, bitte warten", Toast.LENGTH_LONG);
                	toast.show();            		
            	}
            }
        });

    	return dialog;
    }    

	/**
	 * Same selection bookkeeping as onRowClick, but triggered by the check box itself, so the view
	 * is already in the new state and nothing is redrawn.
	 */
	public void onAlbumCheckBoxChanged(View v, boolean isChecked) {
		int position = (Integer) v.getTag();
		DownloadsEntry entry = downloadsData.get(position);

		if ( isChecked ) {
			items.get(position).setStatus(true);
			if ( ! selectedRowsQueue.contains(entry) )
				selectedRowsQueue.add(entry);
		} else {
			items.get(position).setStatus(false);
			if ( selectedRowsQueue.contains(entry) )
				selectedRowsQueue.remove(entry);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The home result is passed up, so every activity in the chain finishes in turn and the
		// user lands on the home screen.
		if ( resultCode == R.id.RESULT_CODE_HOME ) {
			setResult( R.id.RESULT_CODE_HOME );
			finish();
		}
	}
	
	public void onSearchClick( View btn ) {
		// With text entered a search screen is started; with an empty field the first press only
		// reveals the search field.
		if ( textSearch.length() > 0 ) {
			Intent intent = new Intent(this, SearchActivity.class);
			intent.putExtra("search", textSearch.getText().toString());
			startActivityForResult(intent, R.id.REQUEST_SEARCH);
		} else {
			searchView.setSearchView();
		}
	}
	
	private void selectAll() {
		selectedRowsQueue.clear();
		// Index i addresses both items and downloadsData, which relies on the two lists having the
		// same length; the selection is rebuilt in list order.
		for (int i=0; i < items.size(); i++) {
			items.get(i).setStatus(true);	
			selectedRowsQueue.add( downloadsData.get(i) );
		}
		displayDownloads(false);
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		mp.start();
	}

	@Override
	public boolean onLongClick(View v) {
		
		// Only long presses on a list row open the row dialog. Both flags are reset first, so an
		// earlier choice cannot carry over.
		if ( v.getId() == R.id.downloadsRow ) {
			int position = (Integer) v.getTag();
			DownloadsEntry entry = downloadsData.get(position);
			downloadsDialogTitle = entry.getTrack();
			viewDialog = v;
			playFromDialog = false;
			deleteFromDialog = false;
			showDialog( 3 );
		}
		
		// Returning false leaves the long press unconsumed.
		return false;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		
		if ( playFromDialog )
			onPlayClick(viewDialog);
		if ( deleteFromDialog )
			onDeleteClick(viewDialog);
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		
		// Does nothing while the player is closed; with an empty playlist it only shows a toast.
		if ( ! player.isClosed() )
			if ( player.isEmpty() ) {
				Toast toast = Toast.makeText(this, "Du hast keine Songs in Deine Playliste", Toast.LENGTH_SHORT);
				toast.show();
			} else {
				if ( item.getOrder() == 1 ) {
					// A playlist made only of streamed songs has nothing to normalize, so the
					// dialog is not opened.
					if ( player.onlyStreaming() ) {
						Toast toast = Toast.makeText(this, "Streaming songs cannot be normalized", Toast.LENGTH_SHORT);
						toast.show();						
					} else
						showDialog( 5 );
				}
				if ( item.getOrder() == 2 )
					player.deletePlaylist();
			}
		return false;
	}

	@Override
	public void onTrackNormalized(boolean completed) {
		// Each finished track advances the bar by one; the completed flag closes the dialog, which
		// ends the run.
		int progress = normalizeProgress.getProgress() + 1;
		normalizeProgress.setProgress(progress);
		
		if ( completed )
			dismissDialog( 5 );
	}
	
}
