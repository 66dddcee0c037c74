/*
 * Mirrors the playback service's state for the player UI through one shared instance, created by
 * getPlayer. The instance loads the player bitmaps, sends commands to the service's Messenger with
 * replyTo set to its own receiver Messenger, and handles the service's replies in
 * onMessageReceived. Replies update the current artist, track, file, position, duration, repeat,
 * shuffle, the pause flag and the local playlist, then call the registered listener. Some commands
 * also change local state right away, while others wait for the matching reply. The service
 * Messenger comes from the app at construction or later through serviceConnected, and the
 * ACTION_PLAYER_REFRESH reply is the one that fills the playlist.
 */
package com.prirolix.tunestar.player;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;

import com.prirolix.tunestar.BaseHandler;
import com.prirolix.tunestar.R;
import com.prirolix.tunestar.TuneStar;
import com.prirolix.tunestar.service.TuneStarService;
import com.prirolix.tunestar.util.Util;

import java.util.ArrayList;

public class Player extends BaseHandler {
	
	/************************** 
	 *     M E M B E R S      *
	 **************************/

	static final String TXT_PLAYLIST_EMPTY = "Die Playliste ist leer";

	/**
	 * Created by the first getPlayer call and returned by every later call; the Context passed to
	 * later calls is not used.
	 */
	static Player singleton;
	
	// media playback service
	private Messenger service = null;
	/**
	 * Wraps this handler, so replies the service sends to msg.replyTo end up in onMessageReceived.
	 */
	private Messenger receiver = null;
	
	/**
	 * Only copied from the service's bundles; nothing here advances it between
	 * ACTION_REFRESH_SEEKBAR messages.
	 */
	private int currentPosition;
	private int duration;
	private boolean repeat, shuffle;
	/**
	 * True means not playing; isPlaying returns its negation, and the play/pause bitmap and the
	 * toggles read it.
	 */
	private boolean isPausing;
	/**
	 * A null currentFile means there is no current track, so play() sends nothing; the three
	 * fields are set and cleared together.
	 */
	private String currentTrack, currentArtist, currentFile;
	private OnPlayerStatusChangedListener listener;
	private ArrayList<PlaylistEntry> playlist;
    /**
     * Becomes true only after a MSG_STATE request was sent without an exception; serviceConnected
     * checks it to decide whether to ask again.
     */
    private boolean initOk;
	
	private Bitmap bmpPlayer, bmpPlayerBg, bmpPlayerBgLarge;
	private Bitmap bmpPlayBtn, bmpPauseBtn, bmpFwdBtn, bmpBwdBtn, bmpSeparator, bmpShuffleOff, bmpShuffleOn, bmpRepeatOn, bmpRepeatOff;
	
	
	/************************** 
	 *      G E T T E R       *
	 **************************/
	
	int getDuration() {
		return duration;
	}

	int getCurrentPosition() {
		return currentPosition;
	}

	public Bitmap getBmpPlayer() {
		return bmpPlayer;
	}
	
	Bitmap getBmpPlayerBg() {
		return bmpPlayerBg;
	}

	Bitmap getBmpPlayerBgLarge() {
		return bmpPlayerBgLarge;
	}

	Bitmap getBmpPlayBtn() {
		return bmpPlayBtn;
	}

	Bitmap getBmpPauseBtn() {
		return bmpPauseBtn;
	}

	/**
	 * While paused the button offers play, and while playing it offers pause.
	 */
	Bitmap getBmpPlayOrPauseBtn() {
		return isPausing ? bmpPlayBtn : bmpPauseBtn;
	}

	Bitmap getBmpFwdBtn() {
		return bmpFwdBtn;
	}

	Bitmap getBmpBwdBtn() {
		return bmpBwdBtn;
	}
	
	Bitmap getSeparator() {
		return bmpSeparator;
	}
	
	Bitmap getBmpShuffle() {
		return shuffle ? bmpShuffleOn : bmpShuffleOff;
	}

	Bitmap getBmpRepeat() {
		return repeat ? bmpRepeatOn : bmpRepeatOff;
	}


	public boolean activeRepeat() {
		return repeat;
	}
	
	public boolean activeShuffle() {
		return shuffle;
	}
	

	/************************** 
	 *      M E T H O D S     *
	 **************************/

	private Player(Context ctx) {
		// load bitmaps
		bmpPlayer = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.player);
		bmpPlayerBg = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.player_back);			
		bmpPlayerBgLarge = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.player_back_large);
		bmpPlayBtn = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.play_big);
		bmpPauseBtn = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.pause);
		bmpFwdBtn = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.fwd);
		bmpBwdBtn = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.bwd);
		bmpSeparator = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.separator);
		bmpShuffleOff = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.shuffle_off);
		bmpShuffleOn = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.shuffle_on);
		bmpRepeatOff = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.repeat_off);
		bmpRepeatOn = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.repeat_on);
		
		// On displays taller than 900 pixels both backgrounds are stretched to the display width,
		// and their height stays the same.
		if (Util.getDisplayHeight(ctx) > 900) {
			bmpPlayerBg = resizeBitmap(bmpPlayerBg, Util.getDisplayWidth(ctx));
			bmpPlayerBgLarge = resizeBitmap(bmpPlayerBgLarge, Util.getDisplayWidth(ctx));
		}
		
		receiver = new Messenger(this);
		if (TuneStar.getApp() != null) {
			service = TuneStar.getApp().getService();
		}
		TuneStar.log("--- player created, service: " + service);
		// Starts paused until a reply reports playback.
		isPausing = true;
		playlist = new ArrayList<PlaylistEntry>();
		
		// With no service yet, initOk stays false, so a later serviceConnected sends the state
		// request.
		if (service != null) {
			try {
				// request player state and playlist
				Message msg = Message.obtain(null, TuneStarService.MSG_STATE);
				msg.replyTo = receiver;
				service.send(msg);
				initOk = true;
			}
			catch(Exception e) {
				e.printStackTrace();
				TuneStar.logError("send message to service: " + e.toString());
			}
		}
	}
	
	@Override
	public void onMessageReceived(Bundle bundle) {
		// Dispatches on the "action" int; an action matching none of the branches is ignored.
		if (bundle.getInt("action") == R.id.ACTION_PLAYBACK_START) {
			TuneStar.log("--- onMessageReceived: ACTION_PLAYBACK_START");
			// A "reason" key marks a failed start, and the current track is then cleared instead
			// of set.
			if (!bundle.containsKey("reason")) {
				isPausing = false;
				currentArtist = bundle.getString("artist");
				currentTrack = bundle.getString("track");
				currentFile = bundle.getString("file");
				currentPosition = bundle.getInt("currentPosition");
				duration = bundle.getInt("duration");
				PlaylistEntry entry = new PlaylistEntry(currentArtist, currentTrack, currentFile, true);
				// Equality compares only the "artist - track" text, so the entry with that text is
				// selected whatever its file, and all others are deselected.
				for (PlaylistEntry e : playlist) {
					if (e.equals(entry)) {
						e.selected = true;
					}
					else {
						e.selected = false;
					}
				}
				// A file starting with "http" is shown as a stream, e.g. "[Stream] A - B".
				if (entry.file.startsWith("http")){
					listener.onCurrentTrackChanged("[Stream] " + entry.text);
				}
				else {
					listener.onCurrentTrackChanged(entry.text);
				}
			}
			else {
				TuneStar.logError("--- playback failed: " + bundle.getString("reason"));
				isPausing = true;
				currentArtist = null;
				currentTrack = null;
				currentFile = null;
			}
		}
		else if (bundle.getInt("action") == R.id.ACTION_PLAYBACK_PAUSE) {
			TuneStar.log("--- onMessageReceived: ACTION_PLAYBACK_PAUSE");
			isPausing = true;
			listener.onPlaybackStopped();
		}
		else if (bundle.getInt("action") == R.id.ACTION_PLAYBACK_STOP) {
			TuneStar.log("--- onMessageReceived: ACTION_PLAYBACK_STOP");
			isPausing = true;
			listener.onPlaybackStopped();
		}
		else if (bundle.getInt("action") == R.id.ACTION_PLAYER_REFRESH) {
			TuneStar.log("--- onMessageReceived: ACTION_PLAYER_REFRESH, state: " + bundle.getInt("state"));
			int state = bundle.getInt("state");
			if (bundle.containsKey("artist")) {
				currentArtist = bundle.getString("artist");
				currentTrack = bundle.getString("track");
				currentFile = bundle.getString("file");
				currentPosition = bundle.getInt("currentPosition");
				duration = bundle.getInt("duration");
			}
			repeat = bundle.getBoolean("repeat");
			shuffle = bundle.getBoolean("shuffle");
			// state 1: playing
			isPausing = state != 1;
			// Entries are appended, not replaced, which is why serviceConnected clears the list
			// before asking for state again.
			ArrayList<String> pl = bundle.getStringArrayList("playlist");
			TuneStar.log("--- playlist size: " + pl.size());
			for (String s : pl) {
				// Each string is parsed by PlaylistEntry(String) into artist, track, file and
				// selection.
				playlist.add(new PlaylistEntry(s));
			}
			if (listener != null) {
				listener.playlistAvailable();
			}
		}
		else if (bundle.getInt("action") == R.id.ACTION_DELETE_FROM_PLAYLIST) {
			TuneStar.log("--- onMessageReceived: ACTION_DELETE_FROM_PLAYLIST");
			String artist = bundle.getString("artist");
			String track = bundle.getString("track");
			String file = bundle.getString("file");
			int state = bundle.getInt("state");
			// state 1: playing, state 0: stopped
			isPausing = state != 1;
			if (state == 0) {
				currentArtist = null;
				currentTrack = null;
				currentFile = null;
			}
			// Removes the first entry whose text matches; the file passed here plays no part in
			// the match.
			playlist.remove(new PlaylistEntry(artist, track, file, false));
			// Tells the listener whether the list is now empty and whether playback stopped.
			listener.playlistChanged(playlist.isEmpty(), state == 0);
		}
		else if (bundle.getInt("action") == R.id.ACTION_CLEAR_PLAYLIST) {
			TuneStar.log("--- onMessageReceived: ACTION_CLEAR_PLAYLIST");
			currentArtist = null;
			currentTrack = null;
			currentFile = null;
			playlist.clear();
			listener.playlistChanged(true, true);
		}
		else if (bundle.getInt("action") == R.id.ACTION_REFRESH_SEEKBAR) {
			currentArtist = bundle.getString("artist");
			currentTrack = bundle.getString("track");
			currentFile = bundle.getString("file");
			currentPosition = bundle.getInt("currentPosition");
			duration = bundle.getInt("duration");
			if (listener != null) {
				listener.onRefreshSeekBar(currentPosition, duration);
			}
		}
	}

	/**
	 * Scales only the width. For example, a 480-pixel-wide bitmap with newWidth 1080 gets a factor
	 * of 2.25, and its height stays unchanged.
	 */
	private Bitmap resizeBitmap(Bitmap b, int newWidth) {
		int width = b.getWidth();
		int height = b.getHeight();
		float scaleWidth = ((float) newWidth) / width;
		Matrix matrix = new Matrix();
		matrix.postScale(scaleWidth, 1);
		return Bitmap.createBitmap(b, 0, 0, width, height, matrix, false);
	}

	/**
	 * Does nothing once the state request has gone out to this Messenger. Otherwise, as when the
	 * service was restarted and bound again, it adopts this Messenger and requests state and
	 * playlist with MSG_STATE.
	 */
	public void serviceConnected(Messenger service){
        // Sends a new state request when none has gone out yet or when a different Messenger is
        // passed in.
        if (!initOk || !service.equals(this.service)) {
        	TuneStar.log("--- Player::serviceConnected");
            this.service = service;
            // the reply brings the whole playlist again
            playlist.clear();
            try{
                // request player state and playlist
                Message msg = Message.obtain(null, TuneStarService.MSG_STATE);
                msg.replyTo = receiver;
                service.send(msg);
                initOk = true;
            }
            catch(Exception e){
                e.printStackTrace();
                TuneStar.logError("send message to service: " + e.toString());
            }
        }
    }	
	
	public static Player getPlayer(Context ctx) {
		if (singleton == null) {
			singleton = new Player(ctx);
		}
		return singleton;
	}

	void setOnPlayerStatusChangedListener(OnPlayerStatusChangedListener listener) {
		this.listener = listener;
	}
	
	boolean play() {
		boolean ret = false;
		// Replays the current track through play(artist, track, file); returns false with nothing
		// sent when there is no current file.
		if (currentFile != null) {
			ret = play(currentArtist, currentTrack, currentFile);
		}
		return ret;
	}
	
	boolean next() {
		return sendNextPrevious(TuneStarService.MSG_NEXT);
	}
	
	/**
	 * With an empty playlist nothing is sent and the result is false. Otherwise selection is
	 * cleared locally, and the ACTION_PLAYBACK_START reply selects the new track.
	 */
	private boolean sendNextPrevious(int what) {
		boolean ret = true;
		try {
			// remove selection from playlist item
			boolean empty = playlist.isEmpty();
			if (!empty) {
				Message msg = Message.obtain(null, what);
				msg.replyTo = receiver;
				Bundle bundle = new Bundle();
				msg.setData(bundle);
				service.send(msg);
	
				for (PlaylistEntry entry : playlist) {
					entry.selected = false;
				}
			}
			else {
				ret = false;
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			TuneStar.logError("send message to service: " + e.toString());
			ret = false;
		}
		return ret;
	}
	
	boolean previous() {
		return sendNextPrevious(TuneStarService.MSG_PREVIOUS);
	}
	
	/**
	 * Sets the current track before the service confirms it. If no entry with the same text
	 * exists, the new entry is appended already selected, after every existing entry has been
	 * deselected.
	 */
	boolean play(String artist, String track, String file) {
		boolean ret = true;
		try {
			Message msg = Message.obtain(null, TuneStarService.MSG_PLAY);
			msg.replyTo = receiver;
			Bundle bundle = new Bundle();
			bundle.putString("artist", artist);
			bundle.putString("track", track);
			bundle.putString("file", file);
			msg.setData(bundle);
			service.send(msg);
			
			currentArtist = artist;
			currentTrack = track;
			currentFile = file;
			
			// remove selection from playlist item
			PlaylistEntry entry = new PlaylistEntry(artist, track, file, true);
			for (PlaylistEntry e : playlist) {
				e.selected = false;
			}
			if (!playlist.contains(entry)) {
				playlist.add(entry);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			TuneStar.logError("send message to service: " + e.toString());
			ret = false;
		}
		return ret;
	}

	/**
	 * The service always gets MSG_ADD, but the local list skips the current file and any entry
	 * whose text is already present.
	 */
	void add(String artist, String track, String file) {
		try {
			Message msg = Message.obtain(null, TuneStarService.MSG_ADD);
			msg.replyTo = receiver;
			Bundle bundle = new Bundle();
			bundle.putString("artist", artist);
			bundle.putString("track", track);
			bundle.putString("file", file);
			msg.setData(bundle);
			service.send(msg);
	
			if (!file.equals(currentFile)) {
				PlaylistEntry entry = new PlaylistEntry(artist, track, file, false);
				if (!playlist.contains(entry)) {
					playlist.add(entry);
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			TuneStar.logError("send message to service: " + e.toString());
		}
	}

	/**
	 * Only sends the request; the new position arrives later with the service's seekbar refresh.
	 */
	boolean seekTo(int msecs) {
		boolean ret = true;
		try {
			Message msg = Message.obtain(null, TuneStarService.MSG_SEEK);
			msg.replyTo = receiver;
			Bundle bundle = new Bundle();
			bundle.putInt("msecs", msecs);
			msg.setData(bundle);
			service.send(msg);
		}
		catch (Exception e) {
			e.printStackTrace();
			TuneStar.logError("send message to service: " + e.toString());
			ret = false;
		}
		return ret;
	}

	/**
	 * Relies on currentFile being set whenever currentArtist is. With no current track and 3
	 * entries, this returns "3 Songs in der Playliste vorhanden".
	 */
	String getCurrentArtistAndTrack() {
		if (currentArtist != null) {
			if (currentFile.startsWith("http")) {
				return "[Stream] " + currentArtist + " - " + currentTrack;
			}
			else {
				return currentArtist + " - " + currentTrack;
			}
		}
		return playlist.size() > 0 ? playlist.size() + " Songs in der Playliste vorhanden" : TXT_PLAYLIST_EMPTY;
	}

	/**
	 * Returns the same list that the reply handler changes, not a copy.
	 */
	ArrayList<PlaylistEntry> getPlaylist() {
		TuneStar.log("--- getPlaylist, size: " + playlist.size());
		return playlist;
	}
	
	/**
	 * The local list changes only when the ACTION_DELETE_FROM_PLAYLIST reply arrives.
	 */
	boolean deleteFromPlaylist(PlaylistEntry entry) {
		boolean ret = true;
		try {
			Message msg = Message.obtain(null, TuneStarService.MSG_DELETE);
			msg.replyTo = receiver;
			Bundle bundle = new Bundle();
			bundle.putString("artist", entry.artist);
			bundle.putString("track", entry.track);
			bundle.putString("file", entry.file);
			msg.setData(bundle);
			service.send(msg);
		}
		catch (Exception e) {
			e.printStackTrace();
			TuneStar.logError("send message to service: " + e.toString());
			ret = false;
		}
		return ret;
	}
	
	boolean clearPlaylist() {
		// As with delete, the local list and current track are cleared only by the
		// ACTION_CLEAR_PLAYLIST reply.
		return sendMessage(TuneStarService.MSG_CLEAR);
	}	
	
	void pause() {
		// The flag takes the send result: true after a successful MSG_PAUSE, before the service's
		// pause reply arrives.
		isPausing = sendMessage(TuneStarService.MSG_PAUSE);
	}
	
	boolean isPlaying() {
		return !isPausing;
	}
	
	void toggleShuffle() {
		// Flips the local flag only if the message went out; the next ACTION_PLAYER_REFRESH
		// overwrites it with the service's value.
		if (sendMessage(TuneStarService.MSG_SHUFFLE)) {
			shuffle = !shuffle;
		}
	}

	void toggleRepeat() {
		if (sendMessage(TuneStarService.MSG_REPEAT)) {
			repeat = !repeat;
		}
	}

	
	/**
	 * Sends a bare message with no data bundle, and returns true only when send threw no
	 * exception.
	 */
	private boolean sendMessage(int message) {
		boolean ret = false;
		try {
			Message msg = Message.obtain(null, message);
			msg.replyTo = receiver;
			service.send(msg);
			ret = true;
		}
		catch (Exception e) {
			e.printStackTrace();
			TuneStar.logError("send message to service: " + e.toString());
		}
		return ret;
	}


}
