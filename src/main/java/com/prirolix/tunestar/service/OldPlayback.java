package com.prirolix.tunestar.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.prirolix.tunestar.R;
import com.prirolix.tunestar.TuneStar;
import com.prirolix.tunestar.adapter.DataBaseAdapter;
import com.prirolix.tunestar.player.TrackInfo;

import java.util.ArrayList;
import java.util.Random;

final class OldPlayback extends PhoneStateListener implements MediaPlayer.OnCompletionListener, Runnable {

	static final int INTENT_FILTER_HEADSET_PRIORITY = Integer.MAX_VALUE;

	private static final int STATE_STOPPED = 0;
	private static final int STATE_PLAYING = 1;
	private static final int STATE_PAUSED = 2;
	
	private TuneStarService service;
	private int state;
	private MediaPlayer player;
	private ArrayList<TrackInfo> playlist = new ArrayList<TrackInfo>();
	private boolean repeat, shuffle, refreshThreadRunning;
	private boolean incomingCall; 	
	private String currentArtist, currentTrack, currentFile;
	private Random random;
	private NotificationManager notificationManager;
	private TuneStarBroadcastReceiver headsetReceiver;
	// A receiver of its own, so that turning the buttons off keeps the headset plug registered.
	private TuneStarBroadcastReceiver mediaButtonReceiver = new TuneStarBroadcastReceiver();
	private boolean headsetListenerRegistered;
	
	OldPlayback(TuneStarService service) {
		TelephonyManager tManager = (TelephonyManager) service.getSystemService(Context.TELEPHONY_SERVICE);
		// Call state changes arrive in onCallStateChanged for the life of this object.
		tManager.listen(this, PhoneStateListener.LISTEN_CALL_STATE);
		incomingCall = false;
		notificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
		this.service = service;
		player = new MediaPlayer();
		player.setOnCompletionListener(this);
		state = STATE_STOPPED;
		random = new Random();
		
		// Load playlist from database
		DataBaseAdapter db = new DataBaseAdapter(service);
		db.open();
		db.loadPlaylist(playlist);		
		db.close();
		
		// Register headset plug listener
		headsetReceiver = new TuneStarBroadcastReceiver();
        IntentFilter headsetIntentFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        service.registerReceiver(headsetReceiver, headsetIntentFilter);
        // The flag tracks only the media button registration made in setHeadsetListener, not the
        // headset plug registration above.
        headsetListenerRegistered = false;
	}
		
	@Override
	public void onCallStateChanged(int state, String incomingNumber) {
		TuneStarService.log("--- onCallStateChanged: " + state + ", " + incomingNumber);
    
		if (state == TelephonyManager.CALL_STATE_RINGING) {
			// Incoming call: Pause music, resume on hangup
			if (this.state == STATE_PLAYING) {
				// Marks the pause as caused by the ringing, so only that pause is resumed on
				// hangup; a pause by the user stays paused.
				incomingCall = true;
				pause();
			}
		} else if (state == TelephonyManager.CALL_STATE_IDLE) {
			// Not in call: Play music
			if (this.state == STATE_PAUSED && incomingCall) {
				play(currentArtist, currentTrack, currentFile);
			}
			// Cleared on every idle so a later call does not resume a pause made by the user.
			incomingCall = false;
		}
	}

	// Save playlist to DB. Called on change
	void savePlaylist() {
		DataBaseAdapter db = new DataBaseAdapter(service);
		db.open();
		db.savePlaylist(playlist);		
		db.close();
	}
	
	public void run() {
		refreshThreadRunning = true;
		// Loops until state leaves STATE_PLAYING, then clears refreshThreadRunning so the next
		// play() starts a new thread.
		while (state == STATE_PLAYING) {
			try { Thread.sleep(1000); } catch (Exception e) {}
			// Also sleeps while paused or completed but sends nothing unless the player is
			// actually playing.
			if (player.isPlaying()) {
				Bundle b = new Bundle();
				b.putInt("action", R.id.ACTION_REFRESH_SEEKBAR);
				b.putInt("currentPosition", player.getCurrentPosition());
				b.putInt("duration",  player.getDuration());
				b.putString("artist", currentArtist);
				b.putString("track", currentTrack);
				b.putString("file", currentFile);
				service.sendMessage(b);				
			}
		}
		refreshThreadRunning = false;
	}

	void next() {
		TrackInfo trackInfo = null;
		// Nothing to play in an empty playlist
		if (playlist.isEmpty()) {
			return;
		}
		// Shuffle needs more than two tracks; with fewer it falls through to plain next.
		if (shuffle && playlist.size() > 2) {
			// Pick a random track other than the current one
			int currentIndex = playlist.indexOf(new TrackInfo(currentArtist, currentTrack, currentFile, true));
			int i = random.nextInt(playlist.size());
			// Redraws until the index differs from the current track. If the current track is not
			// in the list, currentIndex is -1 and the first draw is kept.
			while (i == currentIndex) {
				i = random.nextInt(playlist.size());
			}
			trackInfo = playlist.get(i);
		} else {
			// Play next track in playlist
			int currentIndex = playlist.indexOf(new TrackInfo(currentArtist, currentTrack, currentFile, true));
			TuneStarService.log("--- next, currentIndex: " + currentIndex);
			trackInfo = playlist.get(0);
			// Wraps to the first track after the last one. Example: 3 tracks, current index 2, 3 >
			// 3 fails, so index 0 plays. A current track not in the list gives -1 + 1 = 0.
			if (playlist.size() > currentIndex + 1) {
				trackInfo = playlist.get(currentIndex + 1);
			}
			if (repeat && currentIndex >= 0) {
				// Check if repeat is on. If yes, just restart the track, if it is still listed
				trackInfo = playlist.get(currentIndex);
			}
		}
		play(trackInfo.artist, trackInfo.track, trackInfo.file);
	}
	
	void seekTo(int msecs) {
		player.seekTo(msecs);
	}
	
	void toggleRepeat() {
		repeat = !repeat;
	}
	
	void toggleShuffle() {
		shuffle = !shuffle;
	}
	
	void previous() {
		if (playlist.isEmpty()) {
			return;
		}
		int currentIndex = playlist.indexOf(new TrackInfo(currentArtist, currentTrack, currentFile, true));
		TuneStarService.log("--- previous, currentIndex: " + currentIndex);

		// Index 0 wraps to the last track, as does a current track not in the list.
		TrackInfo trackInfo = playlist.get(playlist.size() - 1);
		if (currentIndex > 0) {
			trackInfo = playlist.get(currentIndex - 1);
		}
		if (repeat && currentIndex >= 0) {
			// Check if repeat is on. If yes, just restart the track, if it is still listed
			trackInfo = playlist.get(currentIndex);
		}
		play(trackInfo.artist, trackInfo.track, trackInfo.file);			
	}

	void sendUpdate() {
		Bundle b = new Bundle();
		b.putInt("action", R.id.ACTION_PLAYER_REFRESH);
		b.putInt("state", state);
		if (currentArtist != null) {
			b.putString("artist", currentArtist);
			b.putString("track", currentTrack);
			b.putString("file", currentFile);
			b.putInt("currentPosition", player.getCurrentPosition());
			b.putInt("duration", player.getDuration());
		}
		b.putBoolean("repeat", repeat);
		b.putBoolean("shuffle", shuffle);
		b.putStringArrayList("playlist", getPlaylistAsStringArray());
		service.sendMessage(b);
	}
	
	// Return the playlist as an ArrayList of Strings,
	// to be serialized and sent to GUI
	ArrayList<String> getPlaylistAsStringArray() {
		ArrayList<String> pl = new ArrayList<String>();
		for(TrackInfo i : playlist) {
			// Four fields in the order artist, track, file, selected, joined by "<#SEP#>"; the GUI
			// must split them in the same order.
			pl.add(i.artist + "<#SEP#>" +
			i.track + "<#SEP#>" +
			i.file + "<#SEP#>" +
			i.selected);
		}
		return pl;
	}
	
	// Toggle between pause and playback of the current track
	void play() {
		if (state == STATE_PLAYING) {
			pause();
		} else if (currentArtist != null) {
			play(currentArtist, currentTrack, currentFile);
		}
	}

	// Start playback
	void play(String artist, String track, String file) {
		TuneStarService.log("--- play, file: " + file);
		String errorMessage = null;
		boolean isCurrentTrack = false;

		if (currentFile != null) {
			isCurrentTrack = file.equals(currentFile);
		}
		
		// Only the file is compared, so a paused track resumes from its position only when the
		// same file is requested; any other request reloads from the start.
		if (state == STATE_PAUSED && isCurrentTrack) {
			// Resume if track is paused
			player.start();
			state = STATE_PLAYING;
			showNotification();
			if (!refreshThreadRunning) {
				new Thread(this).start();					
			}
		} else {
			if (player.isPlaying()) {
				player.stop();
			}

			// This section is in try / catch, as it's relatively
			// common that a file cannot be played
			try {
				player.reset();
				player.setDataSource(file);
				player.prepare();
				player.start();
				state = STATE_PLAYING;
				// Current track fields change only after start() succeeds, so a file that fails to
				// load leaves the previous track as current.
				currentArtist = artist;
				currentTrack = track;
				currentFile = file;
				TrackInfo trackInfo = new TrackInfo(artist, track, file, true);
				
				// This track is now selected
				for (TrackInfo i : playlist) {
					if (!i.equals(trackInfo)) {
						// Deselect all but this track
						i.selected = false;
					} else {
						i.selected = true;
					}
				}
				
				// Playing a track that is not in the playlist appends it and saves.
				if (!playlist.contains(trackInfo)) {
					playlist.add(trackInfo);
					savePlaylist();
				}
				
				showNotification();

				// This thread is responsible for refreshing the SeekBar
				if (!refreshThreadRunning) {
					new Thread(this).start();				
				}
			} catch (Exception e) {
				// Error while playing, show long Toast with the track name
				Toast.makeText(service, "Error loading " + track, Toast.LENGTH_LONG).show();
				TuneStarService.logError(e.toString());
				// The player was reset, so nothing plays any more
				state = STATE_STOPPED;
				errorMessage = e.toString();
				e.printStackTrace();
			}
		}
		
		// Update GUI
		Bundle b = new Bundle();
		b.putInt("action", R.id.ACTION_PLAYBACK_START);
		// On failure the GUI gets only the reason, not the track data.
		if (errorMessage != null) {
			b.putString("reason", errorMessage);
		} else {
			b.putString("artist", currentArtist);
			b.putString("track", currentTrack);
			b.putString("file", currentFile);
			b.putInt("currentPosition", player.getCurrentPosition());
			b.putInt("duration", player.getDuration());
		}
		service.sendMessage(b);
	}			

	// Add song to playlist
	void add(String artist, String track, String file) {
		TuneStarService.log("--- add, file: " + file);
		TrackInfo trackInfo = new TrackInfo(artist, track, file, false);
		if (!playlist.contains(trackInfo)) {
			playlist.add(trackInfo);
			savePlaylist();
		}
	}
	
	// Adds notification and song bar to the notification area
	void showNotification() {
		if (state == STATE_PLAYING) {
			String s = currentArtist + " - " + currentTrack;
			Notification notification = new Notification(R.drawable.play_small, s, System.currentTimeMillis());
			
			RemoteViews contentView = new RemoteViews(service.getPackageName(), R.layout.playback_notification);
			contentView.setTextViewText(R.id.textArtist, currentArtist);
			contentView.setTextViewText(R.id.textTrack, currentTrack);
			notification.contentView = contentView;

			Intent i = new Intent(service, TuneStar.class);
			i.putExtra("showPlayer", true);
			// FLAG_UPDATE_CURRENT refreshes the extras of an existing pending intent instead of
			// keeping the old ones.
			PendingIntent contentIntent = PendingIntent.getActivity(service, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
			notification.contentIntent = contentIntent;
			// Notification id 1 is shared with every cancel(1) in this class.
			notificationManager.notify(1, notification);
		}
	}
	
	// Delete from playlist
	void deleteFromPlaylist(String artist, String track, String file) {
		TuneStarService.log("--- deleteFromPlaylist, playlist size: " + playlist.size() + ", " + artist + " - " + track);
		playlist.remove(new TrackInfo(artist, track, file, false));
		savePlaylist();
		
		// If the current song is being deleted, stop playback
		if (currentArtist != null && currentTrack != null) {
			// The current track is matched by artist and track only, not by file.
			if (currentArtist.equals(artist) && currentTrack.equals(track)) {
				player.stop();
				state = STATE_STOPPED;
				notificationManager.cancel(1);
			}
		}
		TuneStarService.log("--- after delete, playlist size: " + playlist.size());
		Bundle b = new Bundle();
		b.putInt("action", R.id.ACTION_DELETE_FROM_PLAYLIST);
		b.putString("artist", artist);
		b.putString("track", track);
		b.putString("file", file);
		b.putInt("state", state);
		service.sendMessage(b);
	}
	
	// Empty playlist
	void clearPlaylist() {
		TuneStarService.log("--- clearPlaylist");
		playlist.clear();
		savePlaylist();
		// A paused player keeps STATE_PAUSED here; only a playing one is moved to STATE_STOPPED.
		if (player.isPlaying()) {
			player.stop();
			state = STATE_STOPPED;
		}
		Bundle b = new Bundle();
		b.putInt("action", R.id.ACTION_CLEAR_PLAYLIST);
		b.putInt("state", state);
		service.sendMessage(b);
		notificationManager.cancel(1);
	}

	// Called if a wired headset has been unplugged
	void onHeadsetUnplugged() {
		// Pause if playing, will not be resumed automatically
		if (state == STATE_PLAYING) {
			pause();
		}
	}
	
	// Pause playback
	void pause() {
		player.pause();
		state = STATE_PAUSED;
		notificationManager.cancel(1);
		Bundle b = new Bundle();
		b.putInt("action", R.id.ACTION_PLAYBACK_PAUSE);
		service.sendMessage(b);
	}

	// Called automatically by media service at the end of
	// every track; start the next track
	public void onCompletion(MediaPlayer mp) {
		TuneStarService.log("--- onCompletion, shuffle: " + shuffle);
		if (playlist.size() > 0) {
			TrackInfo trackInfo = null;
			// Repeat replays the current track. state is still STATE_PLAYING, so play() reloads it
			// from the start.
			if (repeat) {
				play(currentArtist, currentTrack, currentFile);
			} else if (playlist.size() == 1) {
				Bundle b = new Bundle();
				b.putInt("action", R.id.ACTION_PLAYBACK_STOP);
				service.sendMessage(b);
				state = STATE_STOPPED;
				notificationManager.cancel(1);
			} else if (shuffle && playlist.size() > 2) {
				// Pick a random track other than the current one
				int currentIndex = playlist.indexOf(new TrackInfo(currentArtist, currentTrack, currentFile, true));
				int i = random.nextInt(playlist.size());
				while (i == currentIndex) {
					i = random.nextInt(playlist.size());
				}
				trackInfo = playlist.get(i);
				play(trackInfo.artist, trackInfo.track, trackInfo.file);
			} else {
				// Play next track in playlist
				int currentIndex = playlist.indexOf(new TrackInfo(currentArtist, currentTrack, currentFile, true));
				TuneStar.log("--- onCompletion, currentIndex: " + currentIndex);
				trackInfo = playlist.get(0);
				if (playlist.size() > currentIndex + 1) {
					trackInfo = playlist.get(currentIndex + 1);
				}
				play(trackInfo.artist, trackInfo.track, trackInfo.file);
			}
		}
	}
	
	// Change headset button listener state
	void setHeadsetListener(boolean on) {
		TuneStarService.log("--- setHeadsetListener: " + on);
		// The flag prevents registering twice, and unregistering a receiver that is not
		// registered, which throws IllegalArgumentException.
		if (on && !headsetListenerRegistered) {
	        IntentFilter headsetIntentFilter = new IntentFilter(Intent.ACTION_MEDIA_BUTTON);
	        // Integer.MAX_VALUE puts this receiver first for the ordered media button broadcast.
	        headsetIntentFilter.setPriority(INTENT_FILTER_HEADSET_PRIORITY);
	        service.registerReceiver(mediaButtonReceiver, headsetIntentFilter);
	        headsetListenerRegistered = true;
		} else if (!on && headsetListenerRegistered) {
	        // Dynamically registered broadcast receiver thus it needs to be explicitly removed!
	        service.unregisterReceiver(mediaButtonReceiver);
	        headsetListenerRegistered = false;
		}		
	}
}
