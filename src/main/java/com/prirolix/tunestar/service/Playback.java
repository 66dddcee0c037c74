package com.prirolix.tunestar.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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

public class Playback extends PhoneStateListener implements MediaPlayer.OnCompletionListener, Runnable {

  static final int INTENT_FILTER_HEADSET_PRIORITY = 0x7fffffff;
  
  private TuneStarService service;
  
  private NotificationManager notificationManager;

  private boolean shuffle;

  private boolean repeat;

  private MediaPlayer player;

  // 0 = stopped, 1 = running, 2 = paused
  private int state;

  private String currentArtist;

  private String currentTrack;

  private String currentFile;

  private boolean refreshThreadRunning;

  private boolean incomingCall;

  private ArrayList<TrackInfo> playlist;
  
  private Random random;
  
  private TuneStarBroadcastReceiver headsetReceiver;

  // A receiver of its own, so that turning the buttons off keeps the headset plug registered.
  private TuneStarBroadcastReceiver mediaButtonReceiver;

  private boolean headsetListenerRegistered;
  
  
  Playback(TuneStarService service) {

    playlist = new ArrayList<TrackInfo>();
    
    TelephonyManager telephonyManager = (TelephonyManager)service.getSystemService(Context.TELEPHONY_SERVICE);
    telephonyManager.listen(this, PhoneStateListener.LISTEN_CALL_STATE);
    incomingCall = false;

    notificationManager = (NotificationManager)service.getSystemService(Context.NOTIFICATION_SERVICE);

    this.service = service;
    player = new MediaPlayer();
    player.setOnCompletionListener(this);
    state = 0;
    random = new Random();
    
    DataBaseAdapter db = new DataBaseAdapter(service);
    db.open();
    db.loadPlaylist(playlist);
    db.close();
    
    headsetReceiver = new TuneStarBroadcastReceiver();
    headsetReceiver.setPlayback(this);
    service.registerReceiver(headsetReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
    mediaButtonReceiver = new TuneStarBroadcastReceiver();
    mediaButtonReceiver.setPlayback(this);
    headsetListenerRegistered = false;
  }
  

  @Override
  public void onCallStateChanged(int callState, String incomingNumber) {

    TuneStarService.log("--- onCallStateChanged: " + callState + ", " + incomingNumber);

    if (callState == TelephonyManager.CALL_STATE_RINGING) {
      if (state == 1) {
        incomingCall = true;
        pause();
      }

    } else if (callState == TelephonyManager.CALL_STATE_IDLE) {

      if (state == 2 && incomingCall) {
        play(currentArtist, currentTrack, currentFile);
      }
      incomingCall = false;
    }
  }


  void savePlaylist() {
  
    DataBaseAdapter db = new DataBaseAdapter(service);
    db.open();

    db.savePlaylist(playlist);
    db.close();
  }


  public void run() {

    refreshThreadRunning = true;
    while (state == 1) {

      try {
        Thread.sleep(1000);
      } catch (Exception e) {}

      if (player.isPlaying()) {

        Bundle bundle = new Bundle();   
        
        bundle.putInt("action", R.id.ACTION_REFRESH_SEEKBAR);
        bundle.putInt("currentPosition", player.getCurrentPosition());
        bundle.putInt("duration", player.getDuration());
        bundle.putString("artist", currentArtist);
        bundle.putString("track", currentTrack);
        bundle.putString("file", currentFile);
        service.sendMessage(bundle);              

      }
    }
    refreshThreadRunning = false;
  }
  
  
  private int streamDuration;
  final Handler handler = new Handler() {
    public void handleMessage(Message msg) {

      Bundle bundle = msg.getData();
      String file = bundle.getString("file");
      String track = bundle.getString("track");
      String reason = bundle.getString("reason");

      if (file.equals(currentFile) && reason == null) {

        player.start();
        showNotification();

        streamDuration = player.getDuration();

        if (!refreshThreadRunning) {
          new Thread(Playback.this).start();
        }
      } else if (file.equals(currentFile)) {

        // The stream could not be opened: nothing plays, and the user is told.
        state = 0;
        Toast.makeText(service, "Error loading " + track, Toast.LENGTH_LONG).show();
        Bundle stopped = new Bundle();
        stopped.putInt("action", R.id.ACTION_PLAYBACK_STOP);
        service.sendMessage(stopped);
      }
    }
  };
  
  
  void next() {

    TrackInfo track;
    
    // nothing to play in an empty playlist
    if (playlist.isEmpty()) {
      return;
    }
    
    if (shuffle && playlist.size() > 2) {
      
      int currentIndex = playlist.indexOf(new TrackInfo(currentArtist, currentTrack, currentFile, true));      
      int next = random.nextInt(playlist.size());
      while (next == currentIndex) {
        next = random.nextInt(playlist.size());
      }
      track = playlist.get(next);
      
    } else {
    
      int currentIndex = playlist.indexOf(new TrackInfo(currentArtist, currentTrack, currentFile, true));
  
      TuneStarService.log("--- next, currentIndex: " + currentIndex);
  
      track = playlist.get(0);
      if (playlist.size() > currentIndex + 1) {
        track = playlist.get(currentIndex + 1);
      }

      // repeat replays the current track while it is still in the playlist
      if (repeat && currentIndex >= 0) {
        track = playlist.get(currentIndex);
      }
    }
    
    play(track.artist, track.track, track.file);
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

    TrackInfo track = playlist.get(playlist.size() - 1);
    if (currentIndex > 0) {
      track = playlist.get(currentIndex - 1);
    }
    if (repeat && currentIndex >= 0) {
      track = playlist.get(currentIndex);
    }

    play(track.artist, track.track, track.file);
  }
  
  
  void sendUpdate() {

    Bundle bundle = new Bundle();   
    
    bundle.putInt("action", R.id.ACTION_PLAYER_REFRESH);
    
    bundle.putInt("state", state);
    if (currentArtist != null) {
      bundle.putString("artist", currentArtist);
      bundle.putString("track", currentTrack);
      bundle.putString("file", currentFile);
      bundle.putInt("currentPosition", player.getCurrentPosition());
      bundle.putInt("duration", player.getDuration());
    }
    bundle.putBoolean("repeat", repeat);
    bundle.putBoolean("shuffle", shuffle);
    bundle.putStringArrayList("playlist", getPlaylistAsStringArray());
    service.sendMessage(bundle);          
  }


  ArrayList<String> getPlaylistAsStringArray() {

    ArrayList<String> pl = new ArrayList<String>();
    for (TrackInfo i : playlist) {
      pl.add(i.artist + "<#SEP#>" + 
             i.track  + "<#SEP#>" + 
             i.file   + "<#SEP#>" +
             i.selected);
    }
    return pl;
  }


  void play() {

    if (state == 1) {
      pause();

    } else if (currentArtist != null) {
      play(currentArtist, currentTrack, currentFile);
    }
  }


  void play(String artist, String track, String file) {

    TuneStarService.log("--- play, file: " + file);

    String reason = null;

    boolean playCurrentTrack = false;
    if (currentFile != null) {
      playCurrentTrack = file.equals(currentFile);
    }

    // Load the track anew unless it is the current one and paused.
    if (state != 2 || !playCurrentTrack) {

      // A stream being prepared on its thread is waited for, not reset under it.
      synchronized (player) {
        player.stop();
        player.reset();
      }

      state = 1;
      currentArtist = artist;
      currentTrack = track;
      currentFile = file;

      TrackInfo info = new TrackInfo(artist, track, file, true);
      for (TrackInfo i : playlist) {
        if (!i.equals(info)) {
          i.selected = false;
        } else {
          i.selected = true;
        }
      }

      // If the track is not in the playlist already, add it to the playlist.
      if (!playlist.contains(info)) {

        playlist.add(info);
        savePlaylist();
      }

      // Open streaming connection to server in an async thread.
      if (file.startsWith("http")) {

        streamDuration = 0;
        notificationManager.cancel(1);

        AsyncThread thread = new AsyncThread(file, track, handler);
        thread.start();

      } else {

        try {
          player.setDataSource(file);
          player.prepare();
          player.start();

          showNotification();

          if (!refreshThreadRunning) {
            new Thread(this).start();
          }

        } catch (Exception e) {

          Toast.makeText(service, "Error loading " + track, Toast.LENGTH_LONG).show();
          TuneStarService.logError(e.toString());

          state = 0;
          reason = e.toString();
          e.printStackTrace();
        }
      }
    } else {

      player.start();
      state = 1;

      showNotification();

      if (!refreshThreadRunning) {
        new Thread(this).start();
      }
    }

    Bundle bundle = new Bundle();   
    
    bundle.putInt("action", R.id.ACTION_PLAYBACK_START);
    if (reason != null) {
      bundle.putString("reason", reason);
    } else {
      bundle.putString("artist", currentArtist);
      bundle.putString("track", currentTrack);
      bundle.putString("file", currentFile);
      // A stream still being prepared has neither yet, and asking would put it in its error state.
      if (!currentFile.startsWith("http") || streamDuration != 0) {
        bundle.putInt("currentPosition", player.getCurrentPosition());
        bundle.putInt("duration", player.getDuration());
      }
    }
    service.sendMessage(bundle);
  }


  void add(String artist, String track, String file) {

    TuneStarService.log("--- add, file: " + file);

    TrackInfo info = new TrackInfo(artist, track, file, false);
    if (!playlist.contains(info)) {

      playlist.add(info);
      savePlaylist();
    }
  }


  void destroy() {
    
    service.unregisterReceiver(headsetReceiver);
    setHeadsetListener(false);
  }


  class AsyncThread extends Thread {

    String file, track;

    Handler handler;


    public AsyncThread(String file, String track, Handler handler) {

      super("AsyncThread");
      this.file = file;
      this.track = track;
      this.handler = handler;
    }


    public void run() {

      String reason = null;
      try {
        synchronized (player) {
          player.setDataSource(file);
          player.prepare();
        }

      } catch (Exception e) {
        reason = e.toString();
        e.printStackTrace();
      }

      notify(file, track, reason);
    }


    private void notify(String file, String track, String reason) {

      Message msg = handler.obtainMessage();
      Bundle bundle = new Bundle();

      bundle.putString("file", file);
      bundle.putString("track", track);
      bundle.putString("reason", reason);
      msg.setData(bundle);
      handler.sendMessage(msg);
    }
  }


  void showNotification() {

    if (state == 1) {

      // Set the icon, scroll text and timestamp
      CharSequence tickerText = currentArtist + " - " + currentTrack;
      Notification notification = new Notification(R.drawable.play_small, tickerText, System.currentTimeMillis());

      RemoteViews contentView = new RemoteViews(service.getPackageName(), R.layout.playback_notification);
      contentView.setTextViewText(R.id.textArtist, currentArtist);
      contentView.setTextViewText(R.id.textTrack, currentTrack);
      notification.contentView = contentView;
      
      Intent intent = new Intent(service, TuneStar.class);
      intent.putExtra("showPlayer", true);
      PendingIntent pendingIntent = PendingIntent.getActivity(service, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
      notification.contentIntent = pendingIntent;
      
      // Send the notification.
      notificationManager.notify(1, notification);
    }
  }


  void deleteFromPlaylist(String artist, String track, String file) {

    TuneStarService.log("--- deleteFromPlaylist, playlist size: " + playlist.size() + ", " + artist + " - " + track);

    playlist.remove(new TrackInfo(artist, track, file, false));
    savePlaylist();

    if (currentArtist != null && currentTrack != null &&
        currentArtist.equals(artist) && currentTrack.equals(track)) {

      player.stop();
      state = 0;
      notificationManager.cancel(1);
    }

    TuneStarService.log("--- after delete, playlist size: " + playlist.size());

    Bundle bundle = new Bundle();   
    
    bundle.putInt("action", R.id.ACTION_DELETE_FROM_PLAYLIST);
    bundle.putString("artist", artist);
    bundle.putString("track", track);
    bundle.putString("file", file);
    bundle.putInt("state", state);
    service.sendMessage(bundle);
  }


  void clearPlaylist() {

    TuneStarService.log("--- clearPlaylist");

    playlist.clear();
    savePlaylist();

    if (player.isPlaying()) {
      player.stop();
      state = 0;
    }

    Bundle bundle = new Bundle();   
    
    bundle.putInt("action", R.id.ACTION_CLEAR_PLAYLIST);
    bundle.putInt("state", state);
    service.sendMessage(bundle);

    notificationManager.cancel(1);
  }


  void onHeadsetUnplugged() {
    
    if (state == 1) {
      pause();
    }
  }
    
  
  void pause() {

    player.pause();
    state = 2;

    notificationManager.cancel(1);

    Bundle bundle = new Bundle();   
    
    bundle.putInt("action", R.id.ACTION_PLAYBACK_PAUSE);
    service.sendMessage(bundle);
  }


  public void onCompletion(MediaPlayer player) {

    if (currentFile != null && (!currentFile.startsWith("http") || streamDuration != 0)) {

      TuneStarService.log("--- onCompletion, shuffle: " + shuffle);

      if (playlist.size() > 0) {

        if (repeat) {

          play(currentArtist, currentTrack, currentFile);

        } else {

          if (playlist.size() == 1) {
            
            Bundle bundle = new Bundle();   
            
            bundle.putInt("action", R.id.ACTION_PLAYBACK_STOP);
            service.sendMessage(bundle);

            state = 0;
            notificationManager.cancel(1);

          } else {
            
            if (shuffle && playlist.size() > 2) {
              
              int currentIndex = playlist.indexOf(new TrackInfo(currentArtist, currentTrack, currentFile, true));      
              int next = random.nextInt(playlist.size());
              while (next == currentIndex) {
                next = random.nextInt(playlist.size());
              }
              TrackInfo track = playlist.get(next);
              
              play(track.artist, track.track, track.file);
              return;
            }

            int currentIndex = playlist.indexOf(new TrackInfo(currentArtist, currentTrack, currentFile, true));

            TuneStar.log("--- onCompletion, currentIndex: " + currentIndex);

            TrackInfo track = playlist.get(0);
            if (playlist.size() > currentIndex + 1) {
              track = playlist.get(currentIndex + 1);
            }

            play(track.artist, track.track, track.file);
          }
        }
      }
    }
  }
  
  
  void setHeadsetListener(boolean _set) {
    
    TuneStarService.log("--- setHeadsetListener: " + _set);
    
    if (_set && !headsetListenerRegistered) {
      IntentFilter headsetIntentFilter = new IntentFilter(Intent.ACTION_MEDIA_BUTTON);      
      headsetIntentFilter.setPriority(INTENT_FILTER_HEADSET_PRIORITY);
      service.registerReceiver(mediaButtonReceiver, headsetIntentFilter);
      headsetListenerRegistered = true;
    } else if (!_set && headsetListenerRegistered) {
      service.unregisterReceiver(mediaButtonReceiver);
      headsetListenerRegistered = false;
    }
  }  
}
