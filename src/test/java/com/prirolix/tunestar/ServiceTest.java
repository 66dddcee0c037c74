/*
 * Talks to the running TuneStarService through its Messenger and collects each reply's Bundle
 * through a client Messenger whose handler runs on the main looper. send builds a message from
 * key/value pairs and lets the app settle; last finds the newest reply carrying a given action.
 * download sends MSG_DOWNLOAD without settling, so the finished reply arrives later and is waited
 * for. The tests cover downloading into the TuneStar folder, a failed download, and the play
 * queue's next, previous, delete, state and clear.
 */
package com.prirolix.tunestar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.prirolix.tunestar.service.TuneStarService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The playback service's Messenger: downloads and the play queue. */
@RunWith(RobolectricTestRunner.class)
public class ServiceTest {

	/**
	 * Filled by the client handler in arrival order; last searches it from the end.
	 */
	private final List<Bundle> replies = new ArrayList<Bundle>();
	private Messenger service, client;

	@Before
	public void bind() {
		App.start();
		service = TuneStar.getApp().getService();
		client = new Messenger(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				replies.add(msg.getData());
			}
		});
	}

	private void send(int what, String... data) throws Exception {
		Message msg = Message.obtain(null, what);
		msg.replyTo = client;
		Bundle b = new Bundle();
		// Arguments are read as key, value pairs: send(MSG_ADD, "artist", "A", "track", "a") gives
		// {artist=A, track=a}. An odd count fails on data[i + 1].
		for (int i = 0; i < data.length; i += 2)
			b.putString(data[i], data[i + 1]);
		msg.setData(b);
		service.send(msg);
		App.settle(() -> true);
	}

	/**
	 * Returns the newest reply whose "action" matches, or null if none has one yet.
	 */
	private Bundle last(int action) {
		for (int i = replies.size() - 1; i >= 0; i--)
			if (replies.get(i).getInt("action") == action)
				return replies.get(i);
		return null;
	}

	/**
	 * Does not settle after sending, so the caller can query while the download is still running.
	 */
	private void download(int songId, String url) throws Exception {
		Message msg = Message.obtain(null, TuneStarService.MSG_DOWNLOAD);
		msg.replyTo = client;
		Bundle b = new Bundle();
		b.putInt("songId", songId);
		b.putString("url", url);
		b.putString("file", "Nordlicht - Eisblau.mp3");
		msg.setData(b);
		service.send(msg);
	}

	@Test
	public void downloadsIntoTheDownloadsFolderAndReportsRunningOnes() throws Exception {
		download(1, "http://media.songshop.example/download/1.mp3");
		send(TuneStarService.MSG_CURRENT_DOWNLOADS);
		// The running-downloads query is sent first, then the test waits for the finish report.
		App.settle(() -> last(R.id.ACTION_DOWNLOAD_FINISHED) != null);
		Bundle done = last(R.id.ACTION_DOWNLOAD_FINISHED);
		// Status 0 means success here; the file is under the TuneStar folder and matches the
		// server's bytes for song 1.
		assertEquals(0, done.getInt("downloadStatus"));
		assertEquals(1, done.getInt("songId"));
		assertTrue(done.getString("file").endsWith("/TuneStar/Nordlicht - Eisblau.mp3"));
		assertArrayEquals(App.server().mediaFile(1), Files.readAllBytes(new File(done.getString("file")).toPath()));
		send(TuneStarService.MSG_CURRENT_DOWNLOADS);
		// Once finished, the song is no longer reported as running.
		assertEquals(0, last(R.id.ACTION_CURRENT_DOWNLOADS).getIntArray("songIds").length);
	}

	@Test
	public void failedDownloadReportsStatusOne() throws Exception {
		download(99, "http://media.songshop.example/download/999.mp3");
		App.settle(() -> last(R.id.ACTION_DOWNLOAD_FINISHED) != null);
		// A URL the server cannot serve reports status 1 and leaves no file behind.
		assertEquals(1, last(R.id.ACTION_DOWNLOAD_FINISHED).getInt("downloadStatus"));
		assertTrue(!new File(last(R.id.ACTION_DOWNLOAD_FINISHED).getString("file")).exists());
	}

	@Test
	public void playQueueNextPreviousDeleteAndClear() throws Exception {
		for (String t : new String[] { "a", "b", "c" })
			send(TuneStarService.MSG_ADD, "artist", "A", "track", t, "file", "/sdcard/" + t + ".mp3");
		send(TuneStarService.MSG_PLAY, "artist", "A", "track", "a", "file", "/sdcard/a.mp3");
		assertEquals("/sdcard/a.mp3", last(R.id.ACTION_PLAYBACK_START).getString("file"));
		send(TuneStarService.MSG_NEXT);
		assertEquals("/sdcard/b.mp3", last(R.id.ACTION_PLAYBACK_START).getString("file"));
		send(TuneStarService.MSG_PREVIOUS);
		assertEquals("/sdcard/a.mp3", last(R.id.ACTION_PLAYBACK_START).getString("file"));
		send(TuneStarService.MSG_DELETE, "artist", "A", "track", "b", "file", "/sdcard/b.mp3");
		assertEquals("b", last(R.id.ACTION_DELETE_FROM_PLAYLIST).getString("track"));
		send(TuneStarService.MSG_STATE);
		// Each entry is artist, track, file and a flag joined by <#SEP#>; after b is deleted, the
		// flag is true only for a, the song started last.
		assertEquals(List.of("A<#SEP#>a<#SEP#>/sdcard/a.mp3<#SEP#>true", "A<#SEP#>c<#SEP#>/sdcard/c.mp3<#SEP#>false"),
				last(R.id.ACTION_PLAYER_REFRESH).getStringArrayList("playlist"));
		send(TuneStarService.MSG_CLEAR);
		assertTrue(last(R.id.ACTION_CLEAR_PLAYLIST) != null);
		send(TuneStarService.MSG_STATE);
		assertEquals(0, last(R.id.ACTION_PLAYER_REFRESH).getStringArrayList("playlist").size());
		send(TuneStarService.MSG_PAUSE);
	}
}
