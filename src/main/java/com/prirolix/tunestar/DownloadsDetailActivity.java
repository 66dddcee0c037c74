/*
 * Lists one download group's tracks, copied from DownloadsGroupActivity.selectedData, or, for the
 * fourth downloads filter, the MP3 files in the downloads folder. selectedRowsQueue holds the
 * marked rows, which the options menu deletes, plays or unmarks. Each delete is a separate server
 * request that waits in processingRowsQueue until setDeleteTrack takes the replies in order.
 * Downloads go as messages to TuneStarService, with the shared Messenger as reply target. With the
 * player open, the menu instead offers normalising or clearing the playlist, and Normalizer
 * reports progress through onTrackNormalized.
 */
package com.prirolix.tunestar;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.prirolix.tunestar.adapter.DownloadsAdapter;
import com.prirolix.tunestar.adapter.DownloadsEntry;
import com.prirolix.tunestar.gui.AlbumCheckBox;
import com.prirolix.tunestar.gui.ButtonView;
import com.prirolix.tunestar.gui.SearchViewManager;
import com.prirolix.tunestar.http.Transceiver;
import com.prirolix.tunestar.http.TuneStarHttpClientListener;
import com.prirolix.tunestar.player.Normalizer;
import com.prirolix.tunestar.player.PlayerView;
import com.prirolix.tunestar.service.TuneStarService;
import com.prirolix.tunestar.util.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;

/**
 * The tracks of one download group ("detail" names the group's filter), or, for the filter of
 * the files on the device, the MP3s in the downloads folder. Rows are played, downloaded, marked
 * and deleted as on the downloads screen.
 */
public class DownloadsDetailActivity extends ListActivity implements View.OnClickListener,
		TuneStarHttpClientListener, AlbumCheckBox.OnAlbumCheckBoxListener, View.OnLongClickListener,
		Normalizer.OnTrackNormalize {

	/**
	 * Dialog ids for showDialog: onCreateDialog builds the delete confirmation for DIALOG_DELETE,
	 * the help page for DIALOG_HELP and the normalize dialog for any other id.
	 */
	private static final int DIALOG_DELETE = 0, DIALOG_HELP = 1, DIALOG_NORMALIZE = 5;

	/** Static, like the downloads screen's, so that the service's replies reach the newest screen. */
	private static DetailEventHandler handler;
	/**
	 * Made once together with the static handler and sent as replyTo with each download request.
	 */
	private static Messenger receiver;

	Transceiver transceiver;
	/**
	 * Its indexes match items and the row view tags, which every click handler relies on.
	 */
	ArrayList<DownloadsEntry> downloadsData;
	ArrayList<DownloadsRow> items;

	/**
	 * Marked entries in marking order; playing the marked rows follows this order, the first with
	 * play and the rest with add.
	 */
	private LinkedList<DownloadsEntry> selectedRowsQueue = new LinkedList<DownloadsEntry>();
	/**
	 * Entries whose delete request is still pending, oldest first; setDeleteTrack assumes the
	 * replies arrive in this order.
	 */
	private LinkedList<DownloadsEntry> processingRowsQueue = new LinkedList<DownloadsEntry>();
	private boolean localFiles;
	private Button btnInfo;
	private ProgressBar progressBar, normalizeProgress;
	private TextView messageText;
	private EditText textSearch;
	private SearchViewManager searchView;
	private PlayerView player;
	private Normalizer normalizer;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The handler and messenger outlive the activity; a later instance only points the
		// existing handler at itself, so replies to earlier requests reach it.
		if (handler == null) {
			handler = new DetailEventHandler(this);
			receiver = new Messenger(handler);
		} else {
			handler.setActivity(this);
		}
		transceiver = new Transceiver(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.downloads_detail);

		String detail = getIntent().getStringExtra("detail");
		// Index 3 of the downloads filter list stands for the files on the device, which switches
		// the source of the data and hides the delete item.
		localFiles = detail.equals(TuneStar.downloadsFilterList[3]);
		((TextView) findViewById(R.id.groupTitle)).setText("Downloads " + detail);
		ButtonView btnTitle = (ButtonView) findViewById(R.id.btnTitle);
		btnTitle.setText(detail);
		btnTitle.setOnClickListener(this);
		btnInfo = (Button) findViewById(R.id.btnInfo);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		messageText = (TextView) findViewById(R.id.emptyMessage);
		View btnHome = findViewById(R.id.btnHome);
		btnHome.setOnClickListener(this);
		findViewById(R.id.btnSearch).setOnClickListener(this);
		textSearch = (EditText) findViewById(R.id.searchText);
		searchView = new SearchViewManager((RelativeLayout) findViewById(R.id.searchLayout), btnHome,
				findViewById(R.id.groupTitle), findViewById(R.id.sep1));
		player = (PlayerView) findViewById(R.id.player);
		normalizer = new Normalizer(this);

		// The group's list is copied, so removing deleted entries here leaves selectedData's list
		// as it was.
		downloadsData = localFiles ? localFiles() : new ArrayList<DownloadsEntry>(DownloadsGroupActivity.selectedData);
	}

	/** The MP3s of the downloads folder, named "Artist - Track.mp3". */
	private ArrayList<DownloadsEntry> localFiles() {
		ArrayList<DownloadsEntry> list = new ArrayList<DownloadsEntry>();
		// listFiles returns null when the folder is missing or unreadable, and the loop condition
		// then treats it as empty.
		File[] files = new File(Environment.getExternalStorageDirectory() + TuneStarSettings.settings.getDownloadsDir())
				.listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			String name = files[i].getName();
			// Split with limit 2 keeps later dashes in the track, so "A - B - C.mp3" gives artist
			// A and track "B - C"; names without " - " are skipped.
			if (name.endsWith(".mp3") && name.contains(" - ")) {
				String[] parts = name.substring(0, name.length() - 4).split(" - ", 2);
				DownloadsEntry entry = new DownloadsEntry("" + i, parts[0], parts[1], files[i].getPath(), "1",
						Util.getDateTime(files[i].lastModified()), "");
				list.add(entry);
			}
		}
		return list;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Each resume rebinds the player, closes the search field and rebuilds the rows, which
		// keep their marks from selectedRowsQueue.
		player.listenToPlayerEvents();
		searchView.hideSearchView();
		textSearch.setText("");
		displayDownloads();
	}

	private void setButtonInfo(boolean active) {
		// Active shows the info button and hides the progress bar; inactive does the reverse while
		// deletes are pending.
		progressBar.setVisibility(active ? View.INVISIBLE : View.VISIBLE);
		btnInfo.setVisibility(active ? View.VISIBLE : View.INVISIBLE);
		btnInfo.setClickable(active);
	}

	public void displayDownloads() {
		// Rows are rebuilt from scratch, each checked when its entry is in selectedRowsQueue, so
		// marks survive every rebuild.
		items = new ArrayList<DownloadsRow>();
		for (DownloadsEntry e : downloadsData)
			items.add(new DownloadsRow(e.getSongId(), e.getTrack(), e.getArtist(), selectedRowsQueue.contains(e),
					e.getDownloaded(), false));
		setListAdapter(new DownloadsAdapter(this, R.layout.download_row, items, this, this, false));
		messageText.setText(downloadsData.isEmpty() ? getResources().getString(R.string.empty_list) : "");
		setButtonInfo(true);
	}

	public void onRowClick(View v) {
		int position = (Integer) v.getTag();
		DownloadsRow row = items.get(position);
		// The status is flipped first and the new value passed on, so the queue and the checkbox
		// follow it.
		row.switchStatus();
		onAlbumCheckBoxChanged(v, row.getStatus());
		((AlbumCheckBox) row.getView().findViewById(R.id.cbDownloads)).setChecked(row.getStatus());
	}

	public void onAlbumCheckBoxChanged(View v, boolean isChecked) {
		int position = (Integer) v.getTag();
		items.get(position).setStatus(isChecked);
		// Removing before adding keeps each entry at most once in the queue and moves a re-checked
		// entry to the end.
		selectedRowsQueue.remove(downloadsData.get(position));
		if (isChecked)
			selectedRowsQueue.add(downloadsData.get(position));
	}

	public boolean onLongClick(View v) {
		// Returning false leaves the long press unconsumed.
		return false;
	}

	public void onPlayClick(View v) {
		play(downloadsData.get((Integer) v.getTag()), true);
	}

	private void play(DownloadsEntry entry, boolean first) {
		// Downloaded tracks play from their file and the rest stream from their URL; the first
		// track goes to play and later ones to add.
		String file = entry.getDownloaded() ? entry.getFile() : entry.getUrl();
		if (first)
			player.play(entry.getArtist(), entry.getTrack(), file);
		else
			player.add(entry.getArtist(), entry.getTrack(), file);
	}

	/** As on the downloads screen: one credit a track, except for Flatrate members. */
	public void onDownloadClick(View v) {
		int position = (Integer) v.getTag();
		DownloadsEntry entry = downloadsData.get(position);
		// Does nothing when logged out or when the track is already downloaded.
		if (!TuneStar.isLoggedIn || entry.getDownloaded())
			return;
		// Platin members skip the credit check; everyone else needs credit above zero.
		if (!TuneStarUser.user.isPlatin() && TuneStarUser.user.getCredit() == 0) {
			Toast.makeText(getApplicationContext(), "Kein Credit verfügbar", Toast.LENGTH_LONG).show();
			return;
		}
		try {
			Message msg = Message.obtain(null, TuneStarService.MSG_DOWNLOAD);
			msg.replyTo = receiver;
			Bundle bundle = new Bundle();
			bundle.putInt("songId", entry.getSongId());
			bundle.putString("url", entry.getUrl());
			// The service gets the name in the "Artist - Track.mp3" form that localFiles parses.
			bundle.putString("file", entry.getArtist() + " - " + entry.getTrack() + ".mp3");
			msg.setData(bundle);
			TuneStar.getApp().getService().send(msg);
			// The row is marked as started only after send succeeds; if sending throws, the error
			// is logged and the row stays as it was.
			items.get(position).setDownloadStarted();
			((DownloadsAdapter) getListAdapter()).notifyDataSetChanged();
		} catch (Exception e) {
			TuneStar.logError("send message to service: " + e.toString());
		}
	}

	public void updateCredit() {
		// Platin members keep no credit count, so nothing is refreshed for them.
		if (!TuneStarUser.user.isPlatin()) {
			TuneStarUser.user.updateCredit();
			TuneStar.getApp().updateCredit(TuneStarUser.user.getCredit());
			transceiver.updateCredit();
		}
	}

	/** Reply to the oldest delete still pending. */
	public void setDeleteTrack(String err, int songId) {
		// Takes the oldest pending entry, not the one matching songId, and throws
		// NoSuchElementException when nothing is pending.
		DownloadsEntry entry = processingRowsQueue.removeFirst();
		// An empty error string means success: the entry leaves the marks, this list and the
		// app-wide downloads list, and the rows are rebuilt.
		if (!err.equals("")) {
			Toast.makeText(getApplicationContext(), "\"" + entry.getTrack() + "\" : " + err, Toast.LENGTH_SHORT).show();
		} else {
			selectedRowsQueue.remove(entry);
			downloadsData.remove(entry);
			TuneStar.downloadsData.remove(entry);
			displayDownloads();
		}
		// The info button comes back after every reply, even while other deletes are still
		// pending.
		setButtonInfo(true);
	}

	private void deleteMarked() {
		// Entries already pending are skipped, so confirming twice sends no duplicate request; the
		// file is reported to the app as deleted as soon as its request goes out.
		for (DownloadsEntry entry : selectedRowsQueue) {
			if (!processingRowsQueue.contains(entry)) {
				setButtonInfo(false);
				processingRowsQueue.add(entry);
				transceiver.deleteTrack(TuneStarUser.user.getZeeZeeId(), "YOUR_API_KEY", entry.getSongId());
				TuneStar.getApp().addDeleted(entry.getFile());
			}
		}
	}

	public void onClick(View v) {
		if (v.getId() == R.id.btnHome) {
			// The home flag and result make each screen below finish in turn, as this one does in
			// onActivityResult.
			TuneStar.homeRequest = true;
			setResult(R.id.RESULT_CODE_HOME);
			finish();
		} else if (v.getId() == R.id.btnTitle) {
			finish();
		} else if (v.getId() == R.id.btnSearch) {
			// With text typed, the search opens the search screen; with no text, the search field
			// is shown.
			if (textSearch.length() > 0)
				startActivityForResult(new Intent(this, SearchActivity.class).putExtra("search",
						textSearch.getText().toString()), R.id.REQUEST_SEARCH);
			else
				searchView.setSearchView();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A home result from a child screen is passed on, and this screen closes too.
		if (resultCode == R.id.RESULT_CODE_HOME) {
			TuneStar.homeRequest = true;
			setResult(R.id.RESULT_CODE_HOME);
			finish();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back goes to the player first and counts only when it is not a held repeat; the screen
		// handles it only when the player does not.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0 && player.onKeyBack())
			return true;
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// The menu is rebuilt at each opening: marking items while the player is closed, playlist
		// items while it is open; delete appears only when logged in and not showing device files.
		menu.clear();
		if (player.isClosed()) {
			if (TuneStar.isLoggedIn && !localFiles)
				menu.add(0, 1, 1, "Markierte löschen");
			menu.add(0, 2, 2, "Markierung aufheben");
			menu.add(0, 3, 3, "Markierte abspielen");
			menu.add(0, 4, 4, "Alle auswählen");
		} else {
			menu.add(0, 5, 5, "Normalisierung");
			menu.add(0, 6, 6, "Playlist löschen");
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// The delete confirmation opens only when something is marked.
		if (id == 1 && !selectedRowsQueue.isEmpty()) {
			showDialog(DIALOG_DELETE);
		} else if (id == 2) {
			selectedRowsQueue.clear();
			displayDownloads();
		} else if (id == 3) {
			boolean first = true;
			for (DownloadsEntry entry : selectedRowsQueue) {
				play(entry, first);
				first = false;
			}
			selectedRowsQueue.clear();
			displayDownloads();
		} else if (id == 4) {
			// Marking all copies every entry into a fresh queue in list order.
			selectedRowsQueue = new LinkedList<DownloadsEntry>(downloadsData);
			displayDownloads();
		} else if (id > 4 && player.isEmpty()) {
			Toast.makeText(this, "Du hast keine Songs in Deine Playliste", Toast.LENGTH_SHORT).show();
		} else if (id == 5 && player.onlyStreaming()) {
			Toast.makeText(this, "Streaming songs cannot be normalized", Toast.LENGTH_SHORT).show();
		} else if (id == 5) {
			showDialog(DIALOG_NORMALIZE);
		} else if (id == 6) {
			player.deletePlaylist();
		}
		return true;
	}

	public void onInfoClick(View v) {
		showDialog(DIALOG_HELP);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == DIALOG_DELETE) {
			return new AlertDialog.Builder(this).setTitle("Bestätigung").setIcon(R.drawable.icon)
					.setMessage("Markierte löschen ?").setNegativeButton("Nein!", null)
					.setPositiveButton("Ja!", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							deleteMarked();
						}
					}).create();
		}
		// Help and normalize share one full-height dialog style; only help can be cancelled, so
		// back cannot close a running normalisation.
		final Dialog dialog = new Dialog(this, R.style.FullHeightDialog);
		dialog.setCancelable(id == DIALOG_HELP);
		if (id == DIALOG_HELP) {
			dialog.setContentView(R.layout.help_dialog);
			((TextView) dialog.findViewById(R.id.dialogTitle)).setText("Downloads");
			((WebView) dialog.findViewById(R.id.infoWebView)).loadUrl("file:///android_asset/downloadshelp.html");
			dialog.findViewById(R.id.btnDialog).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			return dialog;
		}
		dialog.setContentView(R.layout.normalize_dialog);
		((TextView) dialog.findViewById(R.id.normalizeTitle)).setText("Normalisierung");
		final Button btnStart = (Button) dialog.findViewById(R.id.btnStart);
		btnStart.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				btnStart.setEnabled(false);
				normalizer.start();
			}
		});
		dialog.findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Close works only while Start is enabled, that is before a run; a tap on Start
				// disables it, and onPrepareDialog enables it again at each showing.
				if (btnStart.isEnabled())
					dialog.dismiss();
				else
					Toast.makeText(getApplicationContext(), "Betrieb in progress, bitte warten", Toast.LENGTH_LONG).show();
			}
		});
		dialog.findViewById(R.id.btnInfo).setVisibility(View.INVISIBLE);
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		if (id == DIALOG_NORMALIZE) {
			Button btnStart = (Button) dialog.findViewById(R.id.btnStart);
			btnStart.setEnabled(true);
			// The boolean from setStatus on the playlist picks the label Start or
			// Wiederherstellen, and the bar's maximum is the list's file count, with progress
			// reset to 0.
			btnStart.setText(TuneStar.normalizedList.setStatus(player.getPlaylist()) ? "Start" : "Wiederherstellen");
			normalizeProgress = (ProgressBar) dialog.findViewById(R.id.normalizeProgress);
			normalizeProgress.setProgress(0);
			normalizeProgress.setMax(TuneStar.normalizedList.getFilesNumber());
		}
	}

	public void onTrackNormalized(boolean completed) {
		// Each finished track moves the bar by one, and completed closes the dialog.
		normalizeProgress.setProgress(normalizeProgress.getProgress() + 1);
		if (completed)
			dismissDialog(DIALOG_NORMALIZE);
	}

	public Handler getHandler() {
		return handler;
	}

	public Context getContext() {
		return this;
	}
}
