/*
 * Shows a floating music player in three sizes, tracked by state: small shows only the player
 * button; medium adds the playback controls, seek bar and track text over a background bitmap;
 * large also shows the playlist in a ListView. Touches, swipes, clicks and the back key switch
 * sizes through showPlayer, minimize and maximize/doMaximize, which add or remove child views so
 * the children match state. The shared Player supplies the bitmaps, playback and playlist, and
 * calls back through OnPlayerStatusChangedListener to refresh the seek bar, title and list.
 * onMeasure and onLayout place every child by hand, either as a bitmap-sized widget or, after
 * setMainView, as a full-screen overlay over the main and search views.
 */
package com.prirolix.tunestar.player;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.prirolix.tunestar.R;
import com.prirolix.tunestar.TuneStar;
import com.prirolix.tunestar.adapter.PlaylistAdapter;
import com.prirolix.tunestar.gui.ButtonView;
import com.prirolix.tunestar.util.Util;

import java.util.ArrayList;

/**
 * Diese Viewgroup zeigt die unterschiedlichen Player-Zust&auml;nde an.
 */
public class PlayerView extends ViewGroup implements
		View.OnClickListener,
		OnPlayerStatusChangedListener,
		SeekBar.OnSeekBarChangeListener,
		View.OnTouchListener {
	/**
	 * Shared instance from Player.getPlayer; all playback, bitmaps and playlist data come from it,
	 * and it calls back into this view once registered as its status listener.
	 */
	private Player player;
	private Context context;
	private ImageView playerButton;
	private ImageView playerBackground;
	private ImageView playButton;
	private TextView currentTime;
	private TextView totalTime;
	private SeekBar seekBar;
	private ImageView shuffle;
	private ImageView repeat;
	private TextView text;
	private ImageView info;
	private ListView playlist;
	private Bitmap bmpPlayer;
	private Bitmap bmpPlayerBg;
	private Bitmap bmpPlayerBgLarge;
	private Bitmap bmpPlayBtn;
	private Bitmap bmpFwdBtn;
	private Bitmap bmpBwdBtn;
	private ImageView fwdButton;
	private ImageButton bwdButton;
	private ButtonView playlistBtn;
	/**
	 * Set by setMainView; when non-null, onMeasure and onLayout switch to full-screen mode and
	 * anchor the player to the bottom of the display.
	 */
	private View mainView;
	private View separator;
	private View separatorAnim;
	private View textSearch;
	private View btnSearch;
	private View mic;
	private View textUpdate;
	private Dialog infoDialog;
	/**
	 * True while the user drags the seek bar, so onRefreshSeekBar stops moving the thumb under the
	 * finger.
	 */
	private boolean lockSeekBar;
	/**
	 * Position picked by dragging, applied to the player only when the drag ends in
	 * onStopTrackingTouch.
	 */
	private int seekTo;
	/**
	 * One of STATE_SMALL, STATE_MEDIUM or STATE_LARGE; the set of attached children, the measured
	 * size and the layout all follow it.
	 */
	private int state;
	public static boolean normalized;
	/**
	 * Set by setSearchView; tells onLayout to also place the search views.
	 */
	private boolean activeSearch;
	/**
	 * Coordinates of the last ACTION_DOWN on the player button, compared with ACTION_UP in onTouch
	 * to tell a tap from a swipe.
	 */
	private float motionEventX;
	private float motionEventY;
	/**
	 * Pending request from maximize() made while the playlist was empty; playlistAvailable
	 * consumes it.
	 */
	private boolean maximize;
	/**
	 * Row layout for PlaylistAdapter, chosen once in the constructor from the display width.
	 */
	private int playlistRowResource;
	public static int MENU_ID_CLEAR_PLAYLIST = 1000;
	static final int STATE_SMALL = 0;
	static final int STATE_MEDIUM = 1;
	static final int STATE_LARGE = 2;

	/**
	 * Builds every control up front but attaches only playerButton, so the view starts in
	 * STATE_SMALL; the other controls are added and removed later as the state changes.
	 */
	public PlayerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		activeSearch = false;
		
		player = Player.getPlayer(context);
		// Registers for status callbacks; listenToPlayerEvents repeats this so the view can take
		// the listener back.
		player.setOnPlayerStatusChangedListener(this);
		bmpPlayer = player.getBmpPlayer();
		bmpPlayerBg = player.getBmpPlayerBg();
		bmpPlayerBgLarge = player.getBmpPlayerBgLarge();
		bmpPlayBtn = player.getBmpPlayBtn();
		bmpFwdBtn = player.getBmpFwdBtn();
		bmpBwdBtn = player.getBmpBwdBtn();
		playerButton = new ImageView(context);
		playerButton.setImageBitmap(bmpPlayer);
		playerButton.setOnTouchListener(this);
		playerBackground = new ImageView(context);
		playerBackground.setImageBitmap(bmpPlayerBg);
		playerBackground.setOnClickListener(this);
		playButton = new ImageView(context);
		currentTime = new TextView(context);
		currentTime.setTextColor(Color.WHITE);
		currentTime.setText("0:00");
		currentTime.setTextSize(10);
		totalTime = new TextView(context);
		totalTime.setTextColor(Color.WHITE);
		totalTime.setText("0:00");
		totalTime.setTextSize(10);
		seekBar = new SeekBar(context);
		// Seek bar units are the player's millisecond values, so max and progress come straight
		// from getDuration and getCurrentPosition.
		seekBar.setMax(player.getDuration());
		seekBar.setProgress(player.getCurrentPosition());
		seekBar.setOnSeekBarChangeListener(this);
		shuffle = new ImageView(context);
		shuffle.setImageBitmap(player.getBmpShuffle());
		shuffle.setOnClickListener(this);
		repeat = new ImageView(context);
		repeat.setImageBitmap(player.getBmpRepeat());
		repeat.setOnClickListener(this);
		text = new TextView(context);
		text.setTextColor(Color.WHITE);
		info = new ImageView(context);
		info.setImageResource(android.R.drawable.ic_dialog_info);
		info.setOnClickListener(this);
		TuneStar.log("--- display width: "
				+ Util.getDisplayWidth(context));
		// Thresholds are strict: width 720 gives xlarge, 600 gives large (not above 600 but above
		// 540), 540 gives medium, and 480 keeps the default row.
		playlistRowResource = R.layout.playlist_row;
		if (Util.getDisplayWidth(context) > 600) {
			playlistRowResource = R.layout.playlist_row_xlarge;
		} else if (Util.getDisplayWidth(context) > 540) {
			playlistRowResource = R.layout.playlist_row_large;
		} else if (Util.getDisplayWidth(context) > 480) {
			playlistRowResource = R.layout.playlist_row_medium;
		}
		playlist = new ListView(context);
		playlist.setCacheColorHint(0);
		playlist.setDivider(new BitmapDrawable(context.getResources(),
				player.getSeparator()));
		// The initial title and play/pause icon reflect whatever the shared player is already
		// doing.
		if (player.isPlaying()) {
			playButton.setImageBitmap(player.getBmpPauseBtn());
			text.setText(player.getCurrentArtistAndTrack());
		} else {
			playButton.setImageBitmap(player.getBmpPlayBtn());
		}
		playButton.setOnClickListener(this);
		fwdButton = new ImageButton(context);
		fwdButton.setBackgroundDrawable(null);
		fwdButton.setImageResource(R.drawable.fwd_btn);
		fwdButton.setOnClickListener(this);
		bwdButton = new ImageButton(context);
		bwdButton.setBackgroundDrawable(null);
		bwdButton.setImageResource(R.drawable.bwd_btn);
		bwdButton.setOnClickListener(this);
		int fontSize = 12;
		if (Util.isHighDensity(context)) {
			fontSize = 16;
		}
		playlistBtn = new ButtonView(context, R.drawable.btn_off_128,
				R.drawable.btn_on_128, "Playliste ON", fontSize,
				0, 0, true);
		playlistBtn.setOnClickListener(this);
		// The only child at first; the others join in showPlayer or doMaximize.
		addView(playerButton);
		state = STATE_SMALL;
		maximize = false;
		// The help dialog is built once here and only shown later from the info button.
		infoDialog = new Dialog(context, R.style.FullHeightDialog);  		
  		infoDialog.setContentView(R.layout.help_dialog);
  		infoDialog.setCancelable(true);
  		((TextView)infoDialog.findViewById(R.id.dialogTitle)).setText("Player");
  		WebView webView = (WebView)infoDialog.findViewById(R.id.infoWebView);
        webView.loadUrl("file:///android_asset/playbackhelp.html");
        Button btnClose = (Button)infoDialog.findViewById(R.id.btnDialog);
        btnClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				infoDialog.dismiss();
			}        	
        });
   
	}

	/**
	 * Same effect as deletePlaylist; any view refresh comes through the playlistChanged callback.
	 */
	public void clearPlaylist() {
		player.clearPlaylist();
	}

	public boolean isPlaylistShowing() {
		return state == STATE_LARGE;
	}

	public boolean isPlaylistEmpty() {
		return player.getPlaylist().size() == 0;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// Only user drags update seekTo; programmatic setProgress calls from the refresh callbacks
		// are ignored here.
		if (fromUser) {
			seekTo = progress;
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		TuneStar.log("--- onStartTrackingTouch");
		lockSeekBar = true;
		// released without a move, the thumb stays where it stood
		seekTo = seekBar.getProgress();
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		TuneStar.log("--- onStopTrackingTouch");
		lockSeekBar = false;
		player.seekTo(seekTo);
	}

	/**
	 * Switches to full-screen mode: the main view goes underneath and playerButton is added last
	 * so it is drawn on top. Any controls that were attached are dropped by removeAllViews.
	 */
	public void setMainView(View view) {
		mainView = view;
		removeAllViews();
		addView(view);
		addView(playerButton);
	}

	/**
	 * Must follow setMainView, since it re-adds mainView first; the search views go above it and
	 * playerButton again last, on top.
	 */
	public void setSearchView(View separator, View separatorAnim,
			View textSearch, View btnSearch, View mic, View textUpdate) {
		activeSearch = true;
		this.separator = separator;
		this.separatorAnim = separatorAnim;
		this.textSearch = textSearch;
		this.btnSearch = btnSearch;
		this.mic = mic;
		this.textUpdate = textUpdate;
		removeAllViews();
		addView(mainView);
		addView(separator);
		addView(separatorAnim);
		addView(textSearch);
		addView(btnSearch);
		addView(mic);
		addView(textUpdate);
		addView(playerButton);
	}

	/**
	 * Returns true when the back press was used to collapse the player, false when the player was
	 * already small and the caller should handle it.
	 */
	public boolean onKeyBack() {
		if (state != STATE_SMALL) {
			minimize();
			return true;
		}
		return false;
	}

	public void playlistAvailable() {
		// Consumes a maximize that maximize() deferred; otherwise just resyncs play button, title and
		// seek bar with the current track.
		if (maximize) {
			maximize = false;
			doMaximize();
		} else {
			playButton.setImageBitmap(player.getBmpPauseBtn());
			text.setText(player.getCurrentArtistAndTrack());
			seekBar.setMax(player.getDuration());
			seekBar.setProgress(player.getCurrentPosition());
		}
	}

	/**
	 * Ignored in STATE_SMALL, where the seek bar and times are not attached, and during a drag so
	 * the thumb does not jump under the finger.
	 */
	public void onRefreshSeekBar(final int currentTimeMillis,
			final int totalTimeMillis) {
		if (state != STATE_SMALL && !lockSeekBar) {
			seekBar.setProgress(currentTimeMillis);
			currentTime.setText(millisToString(currentTimeMillis));
			totalTime.setText(millisToString(totalTimeMillis));
		}
	}

	/**
	 * Example: 125000 ms gives mins 2 and secs 125 - 120 = 5, padded to "2:05"; 59999 ms gives
	 * "0:59". Minutes are not wrapped into hours, so 3725000 ms gives "62:05".
	 */
	private String millisToString(int millis) {
		int mins = 0;
		if (millis >= 60000) {
			mins = millis / 60000;
		}
		int secs = (millis / 1000) - (mins * 60);
		String secsStr = secs + "";
		if (secsStr.length() == 1) {
			secsStr = "0" + secs;
		}
		return mins + ":" + secsStr;
	}

	@Override
	public void onCurrentTrackChanged(String currentTrack) {
		// A negative position leaves the real duration unusable, so the bar is reset to 0 with a
		// fixed max of 200000 instead.
		if (player.getCurrentPosition() < 0) {
			seekBar.setProgress(0);
			seekBar.setMax(200000);
		} else {
			seekBar.setMax(player.getDuration());
		}
		totalTime.setText(millisToString(player.getDuration()));
		currentTime.setText(millisToString(player.getCurrentPosition()));
		// In STATE_LARGE the list is rebuilt with a new ListView and adapter over the current
		// playlist so its rows reflect the new track; STATE_SMALL updates only the seek bar
		// fields.
		if (state == STATE_LARGE) {
			playButton.setImageBitmap(player.getBmpPauseBtn());
			text.setText(currentTrack);
			removeView(playlist);
			playlist = new ListView(context);
			playlist.setCacheColorHint(0);
			playlist.setDivider(new BitmapDrawable(context.getResources(),
					player.getSeparator()));
			playlist.setAdapter(new PlaylistAdapter(context,
					playlistRowResource, player.getPlaylist(), this));
			addView(playlist);
			invalidate();
		} else if (state == STATE_MEDIUM) {
			text.setText(currentTrack);
			playButton.setImageBitmap(player.getBmpPauseBtn());
		}
	}

	@Override
	public void playlistChanged(boolean empty, boolean currentTrackDeleted) {
		// In STATE_LARGE the list is always rebuilt; an empty playlist also resets the title, icon
		// and times, while a deleted current track only clears the title and icon.
		if (state == STATE_LARGE) {
			if (empty) {
				text.setText("Die Playliste ist leer");
				playButton.setImageBitmap(player.getBmpPlayBtn());
				seekBar.setProgress(0);
				currentTime.setText("0:00");
				totalTime.setText("0:00");
			} else if (currentTrackDeleted) {
				text.setText("");
				playButton.setImageBitmap(player.getBmpPlayBtn());
			}
			removeView(playlist);
			playlist = new ListView(context);
			playlist.setCacheColorHint(0);
			playlist.setDivider(new BitmapDrawable(context.getResources(),
					player.getSeparator()));
			playlist.setAdapter(new PlaylistAdapter(context,
					playlistRowResource, player.getPlaylist(), this));
			addView(playlist);
			invalidate();
		}
		// STATE_MEDIUM shows no list, so only the empty case needs handling here; STATE_SMALL
		// ignores the change.
		if (state == STATE_MEDIUM && empty) {
			text.setText("Die Playliste ist leer");
			playButton.setImageBitmap(player.getBmpPlayBtn());
			seekBar.setProgress(0);
			currentTime.setText("0:00");
			totalTime.setText("0:00");
		}
	}

	public void onPlaybackStopped() {
		playButton.setImageBitmap(player.getBmpPlayBtn()); 
	}
	
	
	/**
	 * Removes every control that showPlayer or doMaximize may have added, leaving only the player
	 * button (and any main/search views). The adapter is detached before the list is removed.
	 */
	public void minimize() {
		if (state != STATE_SMALL) {
			if (state == STATE_LARGE) {
				playlist.setAdapter(null);
				removeView(playlist);
			}
			removeView(playerBackground);
			removeView(text);
			removeView(seekBar);
			removeView(info);
			removeView(totalTime);
			removeView(currentTime);
			removeView(shuffle);
			removeView(repeat);
			removeView(playButton);
			removeView(fwdButton);
			removeView(bwdButton);
			removeView(playlistBtn);
			state = STATE_SMALL;
		}
	}

	/**
	 * Only acts from STATE_SMALL, where none of these controls is attached, so addView never gets
	 * a view that already has a parent. Shuffle, repeat and background images are refreshed
	 * because the player state may have changed while hidden.
	 */
	public void showPlayer() {
		if (state == STATE_SMALL) {
			shuffle.setImageBitmap(player.getBmpShuffle());
			repeat.setImageBitmap(player.getBmpRepeat());
			playerBackground.setImageBitmap(bmpPlayerBg);
			addView(playerBackground);
			text.setText(player.getCurrentArtistAndTrack());
			addView(text);
			addView(seekBar);
			addView(info);
			addView(currentTime);
			addView(totalTime);
			addView(shuffle);
			addView(repeat);
			playButton.setImageBitmap(player.getBmpPlayOrPauseBtn());
			addView(playButton);
			addView(fwdButton);
			addView(bwdButton);
			playlistBtn.setText("Playliste ON");
			addView(playlistBtn);
			state = STATE_MEDIUM;
		}
	}

	/**
	 * With an empty playlist the request is only remembered; playlistAvailable later runs
	 * doMaximize once a track is there.
	 */
	public void maximize() {
		if (player.getPlaylist().size() == 0) {
			maximize = true;
		} else {
			doMaximize();
		}
	}

	/**
	 * Adds every control itself, so it first goes back to STATE_SMALL, where none of them is a
	 * child: ViewGroup.addView throws IllegalStateException for a view that already has a parent.
	 * Calling it again in STATE_LARGE only logs an error.
	 */
	private void doMaximize() {
		if (state != STATE_LARGE) {
			TuneStar.log("--- PlayerView::doMaximize");
			minimize();
			state = STATE_LARGE;
			playerBackground.setImageBitmap(bmpPlayerBgLarge);
			addView(playerBackground);
			playlist = new ListView(context);
			playlist.setCacheColorHint(0);
			playlist.setDivider(new BitmapDrawable(context.getResources(),
					player.getSeparator()));
			playlist.setAdapter(new PlaylistAdapter(context,
					playlistRowResource, player.getPlaylist(), this));
			addView(playlist);
			playButton.setImageBitmap(player.getBmpPlayOrPauseBtn());
			addView(playButton);
			addView(fwdButton);
			addView(bwdButton);
			text.setText(player.getCurrentArtistAndTrack());
			addView(text);
			addView(seekBar);
			addView(currentTime);
			addView(totalTime);
			addView(repeat);
			addView(shuffle);
			playlistBtn.setText("Playliste OFF");
			addView(playlistBtn);
			addView(info);
		} else {
			TuneStar.logError("--- can not maximize, already in large state");
		}
	}

	/**
	 * Always returns true, so the player button consumes the whole gesture. An ACTION_UP at
	 * exactly the ACTION_DOWN coordinates counts as a tap and toggles the size; otherwise upward
	 * movement opens the player and downward movement closes it.
	 */
	public boolean onTouch(View view, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			motionEventX = event.getX();
			motionEventY = event.getY();
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			boolean clickEvent = false;
			// Exact float equality, so any finger movement between down and up turns the tap into
			// a swipe or nothing.
			if (motionEventX == event.getX() && motionEventY == event.getY()) {
				clickEvent = true;
			}
			if (clickEvent) {
				if (state == STATE_SMALL) {
					showPlayer();
				} else {
					minimize();
				}
			}
			// Example: down at y 300, up at y 240, so motionEventY > 240 and the player opens from
			// small.
			if (motionEventY > event.getY()) { // Swipe up
				if (state == STATE_SMALL) {
					showPlayer();
				}
			} else if (motionEventY < event.getY()) { // Swipe down
				if (state != STATE_SMALL) {
					minimize();
				}
			}
		}
		return true;
	}

	/**
	 * Handles the player's own controls plus the row and delete views of PlaylistAdapter, which
	 * are matched by id and must carry their Integer list position as tag.
	 */
	public void onClick(View view) {
		if (view == playerButton || view == playerBackground) {
			TuneStar.log("--- player clicked");
			if (state == STATE_SMALL) {
				showPlayer();
			} else {
				minimize();
			}
		} else if (view == playButton) {
			TuneStar.log("--- play button clicked");
			if (player.isPlaying()) {
				player.pause();
				playButton.setImageBitmap(player.getBmpPlayBtn());
			} else {
				// The pause icon is shown only if play() reports success, so a failed start keeps
				// the play icon.
				if (player.play()) {
					playButton.setImageBitmap(player.getBmpPauseBtn());
				}
			}
		} else if (view == playlistBtn) {
			// Toggles the list in place between medium and large without minimize, because the
			// other controls stay attached; only the list and background change.
			if (state == STATE_MEDIUM) {
				TuneStar.log("--- show playlist");
				state = STATE_LARGE;
				playlist = new ListView(context);
				playlist.setCacheColorHint(0);
				playlist.setDivider(new BitmapDrawable(context.getResources(),
						player.getSeparator()));
				playlist.setAdapter(new PlaylistAdapter(context,
						playlistRowResource, player.getPlaylist(), this));
				addView(playlist);
				playerBackground.setImageBitmap(bmpPlayerBgLarge);
				playlistBtn.setText("Playliste OFF");
			} else {
				state = STATE_MEDIUM;
				removeView(playlist);
				playerBackground.setImageBitmap(bmpPlayerBg);
				playlistBtn.setText("Playliste ON");
			}
		} else if (view == fwdButton) {
			player.next();
		} else if (view == bwdButton) {
			player.previous();
		} else if (view == shuffle) {
			player.toggleShuffle();
			shuffle.setImageBitmap(player.getBmpShuffle());
			if (player.activeShuffle()) {
				Toast toast = Toast.makeText(context, "Zuf\u00e4llige Wiedergabe : Ein", Toast.LENGTH_SHORT);
				toast.show();
			} else {
				Toast toast = Toast.makeText(context, "Zuf\u00e4llige Wiedergabe : Aus", Toast.LENGTH_SHORT);
				toast.show();
			}
		} else if (view == repeat) {
			player.toggleRepeat();
			repeat.setImageBitmap(player.getBmpRepeat());
			if (player.activeRepeat()) {
				Toast toast = Toast.makeText(context, "Wiederholung : Ein", Toast.LENGTH_SHORT);
				toast.show();
			} else {
				Toast toast = Toast.makeText(context, "Wiederholung : Aus", Toast.LENGTH_SHORT);
				toast.show();
			}
		} else if (view.getId() == R.id.playlistRow) {
			int pos = (Integer) view.getTag();
			TuneStar.log("--- track clicked, pos: " + pos);
			PlaylistEntry entry = (PlaylistEntry) playlist.getItemAtPosition(pos);
			player.play(entry.artist, entry.track, entry.file);
	    } else if (view.getId() == R.id.btnDelete) {
			int pos = (Integer) view.getTag();
			TuneStar.log("--- delete track clicked, pos: " + pos);
			PlaylistEntry entry = (PlaylistEntry) playlist.getItemAtPosition(pos);
			// If the deleted entry is the selected one, the seek bar and times are reset before
			// the player removes it.
			if (entry.selected) {
				seekBar.setProgress(0);
				currentTime.setText("0:00");
				totalTime.setText("0:00");
			}
			player.deleteFromPlaylist(entry);
		} else if (view == info) {
			infoDialog.show();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		TuneStar.log("--- onMeasure, bmpPlayerBg.getWidth(): "
				+ bmpPlayerBg.getWidth());
		if (mainView != null) {
			setMeasuredDimension(Util.getDisplayWidth(context), Util.getDisplayHeight(context));
		} else if (state == STATE_SMALL) {
			setMeasuredDimension(bmpPlayer.getWidth(), bmpPlayer.getHeight());
		} else if (state == STATE_MEDIUM) {
			int width = bmpPlayerBg.getWidth();
			int height = bmpPlayer.getHeight() + bmpPlayerBg.getHeight();
			setMeasuredDimension(width, height);
		} else { // large
			setMeasuredDimension(Util.getDisplayWidth(context),
					bmpPlayerBgLarge.getHeight() + bmpPlayer.getHeight());
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r,
			int b) {
		TuneStar.log("--- onLayout, bmpPlayerBg.getWidth(): "
				+ bmpPlayerBg.getWidth());
		// In full-screen mode everything is anchored to the bottom edge b, less paddingOffset: 76
		// px, or 50 px at default density (160 dpi).
		if (mainView != null) {
			mainView.layout(0, 0, Util.getDisplayWidth(context), Util.getDisplayHeight(context));
			final float displayWidth = Util.getDisplayWidth(context);
			int paddingOffset = 76;
			DisplayMetrics metrics = Util.getDisplayMetrics(context);
			if (metrics.densityDpi == DisplayMetrics.DENSITY_DEFAULT) {
				paddingOffset = 50;
			}
			if (activeSearch) {
				int rowHeight = 50;
				if (Util.isHighDensity(context)) {
					rowHeight = 80;
				}
				// Example: display height 800 at high density (rowHeight 80): base = 400 - 200 -
				// 40 = 160, and the separator sits five rows lower at 560.
				int separatorBasePos = (Util.getDisplayHeight(context) / 2)
						- ((5 * rowHeight) / 2) - 40;
				int separatorPos = separatorBasePos + rowHeight + rowHeight
						+ rowHeight + rowHeight + rowHeight;
				separator.layout(
						0,
						separatorPos,
						Util.getDisplayWidth(context),
						separatorPos
								+ TuneStar.separator.getHeight());
				separator.invalidate();
				// Example: width 480 gives textWidth 432, left 24 and right 24 + 4.8 * 70 = 360;
				// the button then gets a gap of 9 and width 86, spanning 369 to 455.
				float textWidth = displayWidth / 100f * 90f;
				int left  = (int) ((displayWidth-textWidth)/2);
				int right = (int) (left + (textWidth / 90f)* 70f);
				int top = separatorPos + 10;
				int bottom = top + 30;
				if (Util.isHighDensity(context)) {
					top = separatorPos + 20;
					bottom = top + 60;
				}
				textSearch.layout(left, top, right, bottom);
				textSearch.invalidate();
				float gap = (textWidth/90f)*2f;
				float buttonWidth = (textWidth/90f)*18f;
				left = right + (int) gap;
				right = left + (int) buttonWidth;
				btnSearch.layout(left, top, right, bottom);
				btnSearch.invalidate();
				textUpdate.layout(0, 0, Util.getDisplayWidth(context), 50);
				textUpdate.invalidate();
				separatorAnim.layout(
						0,
						top + rowHeight,
						Util.getDisplayWidth(context),
						top + rowHeight
								+ TuneStar.separator.getHeight());
				separatorAnim.invalidate();
				// The mic sits 75 px left of where the player button is centred.
				left = bmpPlayerBg.getWidth() / 2
						- bmpPlayer.getWidth() / 2 - 75;
				top = b - paddingOffset - TuneStar.mic.getHeight();
				mic.layout(left, top, left + TuneStar.mic.getWidth(), b - paddingOffset);
				mic.invalidate();
			}
			if (state == STATE_SMALL) {
				int left = (bmpPlayerBg.getWidth() / 2) - (bmpPlayer.getWidth() / 2);
				int top = (b - paddingOffset) - bmpPlayer.getHeight();
				playerButton.layout(left, top, left + bmpPlayer.getWidth(), b - paddingOffset);
				playerButton.invalidate();
			} else {
				int bgHeight = 0;
				if (state == STATE_MEDIUM) {
					bgHeight = bmpPlayerBg.getHeight();
				} else { // large
					bgHeight = bmpPlayerBgLarge.getHeight();
				}
				// The background ends at the bottom anchor and the player button sits just above
				// it, so the whole block grows upward from the bottom.
				int top = (b - paddingOffset) - bgHeight;
				int topPlayer = (b - paddingOffset) - bmpPlayer.getHeight() - bgHeight;
				layoutLarge(top, topPlayer, b - paddingOffset, b);
			}
		} else {
			if (state == STATE_SMALL) {
				// Without a main view the layout starts at the top: the button at y 0 and the
				// background directly below it, matching the sizes from onMeasure.
				playerButton.layout(0, 0, bmpPlayer.getWidth(),	bmpPlayer.getHeight());
				playerButton.invalidate();
			} else {
				int bgHeight = 0;
				if (state == STATE_MEDIUM) {
					bgHeight = bmpPlayerBg.getHeight();
				} else { // large
					bgHeight = bmpPlayerBgLarge.getHeight();
				}
				layoutLarge(bmpPlayer.getHeight(), 0, bmpPlayer.getHeight() + bgHeight, b);
			}
		}
	}

	/**
	 * Positions every control relative to topPlayer with fixed pixel offsets, using a smaller set
	 * when the display is exactly 480 px high; top and bottom bound the background, and b bounds
	 * the playlist.
	 */
	private void layoutLarge(int top, int topPlayer, int bottom, int b) {
		int displayWidth = Util.getDisplayWidth(context);
		int displayHeight = Util.getDisplayHeight(context);		
		int left = (bmpPlayerBg.getWidth() / 2) - (bmpPlayer.getWidth() / 2);
		playerButton.layout(left, topPlayer, left + bmpPlayer.getWidth(), topPlayer + bmpPlayer.getHeight());
		playerButton.invalidate();
		playerBackground.layout(0, top, bmpPlayerBg.getWidth(), bottom);
		playerBackground.invalidate();
		int topValue = 60;
		int bottomValue = 90;
		if (displayHeight == 480) {
			topValue = 40;
			bottomValue = 60;
		}
		text.layout(10, topPlayer + topValue, displayWidth - 10, topPlayer + bottomValue);
		text.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		text.invalidate();
		topValue = 100;
		bottomValue = 130;
		if (displayHeight == 480) {
			topValue = 68;
			bottomValue = 88;
		}
		seekBar.setPadding(20, 0, 20, 0);
		seekBar.layout(30, topPlayer + topValue, displayWidth - 30, topPlayer
				+ bottomValue);
		topValue = 104;
		bottomValue = 130;
		if (displayHeight == 480) {
			topValue = 72;
			bottomValue = 90;
		}
		currentTime.layout(14, topPlayer + topValue, 44, topPlayer
				+ bottomValue);
		totalTime.layout(displayWidth - 40, topPlayer + topValue, displayWidth - 10, topPlayer + bottomValue);
		topValue = 140;
		if (displayHeight == 480) {
			topValue = 96;
		}
		// Horizontal positions are offsets from the centred play button. Example: background 480
		// wide and play bitmap 100 wide give left 190, so backward sits at 115, forward at 305,
		// shuffle at 44, repeat at 416, the playlist button at 300 and info at 438.
		left = (bmpPlayerBg.getWidth() / 2) - (bmpPlayBtn.getWidth() / 2);
		playButton.layout(left, topPlayer + topValue, left + bmpPlayBtn.getWidth(), topPlayer + topValue + bmpPlayBtn.getHeight());
		playButton.invalidate();
		TuneStar.log("--- playBtnLeft: " + left);
		// three button panel
		// left buttons
		int btnLeft = left - 75;
		// Both side buttons use the forward bitmap's size for their bounds.
		int btnTop = topPlayer + topValue + 23;
		int btnBottom = topPlayer + topValue + bmpFwdBtn.getHeight() + 29;
		if (displayHeight == 480) {
			btnTop = topPlayer + topValue + 16;
			btnBottom = topPlayer + topValue + bmpFwdBtn.getHeight() + 18;
		}
		bwdButton.layout(btnLeft, btnTop, btnLeft + bmpFwdBtn.getWidth(), btnBottom);
		bwdButton.invalidate();
		// right buttons
		TuneStar.log("--- display width: " + displayWidth);
		btnLeft = left + 115;
		fwdButton.layout(btnLeft, btnTop, btnLeft + bmpFwdBtn.getWidth(), btnBottom);
		fwdButton.invalidate();
		// shuffle/repeat
		btnLeft = left - 146;
		int btnRight = btnLeft + 40;
		btnTop = topPlayer + topValue + 40;
		btnBottom = topPlayer + topValue + 80;
		if (displayHeight == 480) {
			btnTop = topPlayer + topValue + 18;
			btnRight = btnLeft + 28;
			btnBottom = topPlayer + topValue + 60;
		}
		shuffle.layout(btnLeft, btnTop, btnRight, btnBottom);
		shuffle.invalidate();
		btnLeft = left + 226;
		btnRight = btnLeft + 40;
		btnTop = topPlayer + topValue + 40;
		btnBottom = topPlayer + topValue + 80;
		if (displayHeight == 480) {
			btnTop = topPlayer + topValue + 17;
			btnRight = btnLeft + 32;
			btnBottom = topPlayer + topValue + 62;
		}
		repeat.layout(btnLeft, btnTop, btnRight, btnBottom);
		repeat.invalidate();
		// playlist
		btnLeft = left + 110;
		btnTop = topPlayer + 250;
		btnBottom = topPlayer + 294;
		btnRight = btnLeft + 128;
		if (displayHeight == 480) {
			btnTop = topPlayer + 170;
			btnBottom = topPlayer + 214;
			btnRight = btnLeft + 86;
		}
		playlistBtn.layout(btnLeft, btnTop, btnRight, btnBottom);
		playlistBtn.invalidate();
		// i button
		btnLeft = left + 248;
		btnTop = topPlayer + 256;
		int size = 32;
		if (displayHeight == 480) {
			// On 480 px high displays the info button uses an absolute x instead of an offset from
			// the play button.
			btnLeft = 280;
			btnTop = topPlayer + 174;
			size = 24;
		}
		info.layout(btnLeft, btnTop, btnLeft + size, btnTop + size);
		// playlist
		if (state == STATE_LARGE) {
			int playlistTop = topPlayer + 310;
			if (displayHeight == 480) {
				playlistTop = topPlayer + 200;
			}
			playlist.layout(10, playlistTop, bmpPlayerBg.getWidth() - 10,
					b - 90);
		}
	}

	/**
	 * The title is set before playing whatever the result; only the play/pause icon depends on
	 * play() succeeding. Files starting with "http" get a "[Stream]" prefix.
	 */
	public void play(String artist, String track, String file) {
		if (file.startsWith("http")) {
			text.setText("[Stream] " + artist + " - " + track);
		} else {
			text.setText(artist + " - " + track);
		}
		if (player.play(artist, track, file)) {
			playButton.setImageBitmap(player.getBmpPauseBtn());
		}
	}

	/**
	 * Queues the track in the player without starting it, but still shows it as the title.
	 */
	public void add(String artist, String track, String file) {
		if (file.startsWith("http")) {
			text.setText("[Stream] " + artist + " - " + track);
		} else {
			text.setText(artist + " - " + track);
		}
		player.add(artist, track, file);
	}

	/**
	 * Takes the player's status listener back for this view and resyncs the seek bar with the
	 * current track.
	 */
	public void listenToPlayerEvents() {
		seekBar.setMax(player.getDuration());
		seekBar.setProgress(player.getCurrentPosition());
		player.setOnPlayerStatusChangedListener(this);
	}

	public boolean isClosed() {
		return state == STATE_SMALL;
	}

	public boolean isEmpty() {
		return player.getPlaylist().size() == 0;
	}

	/**
	 * True when every entry's file starts with "http", and also when the playlist is empty.
	 */
	public boolean onlyStreaming() {
		boolean onlyStreaming = true;
		for (PlaylistEntry entry : player.getPlaylist()) {
			if (!entry.file.startsWith("http")) {
				onlyStreaming = false;
				break;
			}
		}
		return onlyStreaming;
	}

	public ArrayList<PlaylistEntry> getPlaylist() {
		return player.getPlaylist();
	}

	public void deletePlaylist() {
		player.clearPlaylist();
	}

}
