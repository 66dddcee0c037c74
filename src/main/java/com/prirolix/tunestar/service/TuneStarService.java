/*
 * Binding yields a Messenger over one Handler, which records each message's replyTo as a client
 * and then dispatches on msg.what. onCreate builds Playback and registers SmsReceiver for incoming
 * SMS; onDestroy undoes both. Each download runs on its own thread, keeps its song id in
 * currentDownloads while running and answers only the client that asked. The one-argument
 * sendMessage reaches every recorded client and drops those whose send fails.
 */
package com.prirolix.tunestar.service;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.prirolix.tunestar.R;
import com.prirolix.tunestar.TuneStarSettings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;

/**
 * The bound service behind the player and the downloads. Playback is its engine; it also owns
 * the SmsReceiver of the premium purchase. Clients send Messages (codes below) with a replyTo;
 * a download's result and the running downloads go to the client that asked, playback updates
 * to all clients that have written in.
 */
public class TuneStarService extends Service {

	/**
	 * Values of msg.what; the Bundle keys or arg1 each one reads are shown in handleMessage.
	 */
	public static final int MSG_DOWNLOAD = 1, MSG_PLAY = 2, MSG_PAUSE = 3, MSG_STATE = 4, MSG_NEXT = 5,
			MSG_PREVIOUS = 6, MSG_DELETE = 7, MSG_SEEK = 8, MSG_HEADSET = 9, MSG_REPEAT = 10, MSG_SHUFFLE = 11,
			MSG_ADD = 12, MSG_CURRENT_DOWNLOADS = 13, MSG_EXPECT_SMS = 14, MSG_CLEAR = 18;

	private static final String TAG = "TuneStarService";

	private Playback playback;
	private SmsReceiver smsReceiver;
	/**
	 * Guarded by its own lock because download threads reach sendMessage, which may remove a
	 * client.
	 */
	private final ArrayList<Messenger> clients = new ArrayList<Messenger>();
	/**
	 * Written by the handler and by download threads, so every access holds its lock.
	 */
	private final ArrayList<Integer> currentDownloads = new ArrayList<Integer>();

	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// A client is recorded once, on its first message that carries a replyTo; messages
			// without one are still handled.
			synchronized (clients) {
				if (msg.replyTo != null && !clients.contains(msg.replyTo))
					clients.add(msg.replyTo);
			}
			Bundle data = msg.getData();
			switch (msg.what) {
				case MSG_DOWNLOAD:
					download(data.getInt("songId"), data.getString("url"), data.getString("file"), msg.replyTo);
					break;
				case MSG_PLAY:
					playback.play(data.getString("artist"), data.getString("track"), data.getString("file"));
					break;
				case MSG_PAUSE:
					playback.pause();
					break;
				case MSG_STATE:
					playback.sendUpdate();
					break;
				case MSG_NEXT:
					playback.next();
					break;
				case MSG_PREVIOUS:
					playback.previous();
					break;
				case MSG_DELETE:
					playback.deleteFromPlaylist(data.getString("artist"), data.getString("track"), data.getString("file"));
					break;
				case MSG_SEEK:
					playback.seekTo(data.getInt("msecs"));
					break;
				case MSG_HEADSET:
					playback.setHeadsetListener(msg.arg1 == 1);
					break;
				case MSG_REPEAT:
					playback.toggleRepeat();
					break;
				case MSG_SHUFFLE:
					playback.toggleShuffle();
					break;
				case MSG_ADD:
					playback.add(data.getString("artist"), data.getString("track"), data.getString("file"));
					break;
				case MSG_CURRENT_DOWNLOADS:
					Bundle b = new Bundle();
					b.putInt("action", R.id.ACTION_CURRENT_DOWNLOADS);
					b.putIntArray("songIds", runningDownloads());
					// Answers only the asking client; with no replyTo the reply is skipped.
					TuneStarService.this.sendMessage(msg.replyTo, b);
					break;
				case MSG_EXPECT_SMS:
					// arg1 1 switches expecting on, any other value off.
					smsReceiver.setExpectSms(msg.arg1 == 1);
					break;
				case MSG_CLEAR:
					playback.clearPlaylist();
					break;
			}
		}
	};

	public static void log(String msg) {
		Log.d(TAG, msg);
	}

	public static void logError(String msg) {
		Log.e(TAG, msg);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		playback = new Playback(this);
		smsReceiver = new SmsReceiver(this);
		IntentFilter filter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
		// One step below SYSTEM_HIGH_PRIORITY, so this receiver gets the ordered SMS broadcast
		// before receivers of normal priority.
		filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY - 1);
		registerReceiver(smsReceiver, filter);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind creates a new Messenger, but all wrap the same handler, so every client shares
		// one dispatch and one client list.
		return new Messenger(handler).getBinder();
	}

	@Override
	public void onDestroy() {
		playback.destroy();
		// Pairs with the registerReceiver in onCreate.
		unregisterReceiver(smsReceiver);
		super.onDestroy();
	}

	/** Hands the bundle to every client. */
	void sendMessage(Bundle bundle) {
		synchronized (clients) {
			// Loops over a copy because a failed send removes the client from clients during the
			// loop; the lock is reentrant, so that removal runs inside it.
			for (Messenger client : new ArrayList<Messenger>(clients))
				sendMessage(client, bundle);
		}
	}

	/** Hands the bundle to one client; a client that has gone is dropped. */
	private void sendMessage(Messenger client, Bundle bundle) {
		Message msg = Message.obtain();
		msg.setData(bundle);
		try {
			// A null client, from a message without replyTo, is skipped without error.
			if (client != null)
				client.send(msg);
		} catch (RemoteException e) {
			synchronized (clients) {
				clients.remove(client);
			}
		}
	}

	private int[] runningDownloads() {
		synchronized (currentDownloads) {
			// Copies the ids while locked, so the reply holds a snapshot that later downloads do
			// not change.
			int[] ids = new int[currentDownloads.size()];
			for (int i = 0; i < ids.length; i++)
				ids[i] = currentDownloads.get(i);
			return ids;
		}
	}

	/** Fetches the track into the downloads folder and reports ACTION_DOWNLOAD_FINISHED. */
	private void download(final int songId, final String url, final String name, final Messenger client) {
		synchronized (currentDownloads) {
			// Listed before the thread starts, so a MSG_CURRENT_DOWNLOADS sent right after already
			// reports it.
			currentDownloads.add(songId);
		}
		new Thread("Download-" + songId) {
			@Override
			public void run() {
				// The downloads folder setting is appended to the storage path as plain text.
				File dir = new File(Environment.getExternalStorageDirectory() + TuneStarSettings.settings.getDownloadsDir());
				File file = new File(dir, name);
				int status = 0;
				try {
					// Creates any missing folders; an existing folder is fine.
					dir.mkdirs();
					InputStream in = new URL(url).openStream();
					OutputStream out = new FileOutputStream(file);
					byte[] buff = new byte[16384];
					int n;
					// read returns -1 at the end of the stream, which stops the loop.
					while ((n = in.read(buff)) > 0)
						out.write(buff, 0, n);
					in.close();
					out.close();
				} catch (Exception e) {
					logError("download " + url + ": " + e);
					file.delete();
					status = 1;
				}
				synchronized (currentDownloads) {
					// Integer.valueOf selects remove(Object) rather than remove(int index); it
					// drops one occurrence, so a song downloading twice stays listed until both
					// end.
					currentDownloads.remove(Integer.valueOf(songId));
				}
				Bundle b = new Bundle();
				b.putInt("action", R.id.ACTION_DOWNLOAD_FINISHED);
				b.putInt("songId", songId);
				b.putInt("downloadStatus", status);
				// The path is sent with either status, even after a failed file was deleted.
				b.putString("file", file.getAbsolutePath());
				sendMessage(client, b);
			}
		}.start();
	}
}
