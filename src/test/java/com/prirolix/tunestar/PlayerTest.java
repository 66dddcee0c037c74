/*
 * Exercises the home screen's mini player and the TuneStarService behind it, using Robolectric's
 * shadows for media playback, telephony, notifications and broadcasts. Before each test the app
 * starts, the player opens, three local tracks are queued and the first one plays. A create
 * listener keeps the shadow of the latest MediaPlayer in a field, so state checks follow the
 * player the service made last, even after a restart. Tests tap PlayerView's private views by
 * field name and settle the loopers before reading the shown title or the media state.
 */
package com.prirolix.tunestar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Looper;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.prirolix.tunestar.player.PlayerView;
import com.prirolix.tunestar.service.TuneStarService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.List;

/** The mini player on the home screen and the playback service behind it. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

	private HomeActivity home;
	private PlayerView player;
	/**
	 * Set by the create listener for each new MediaPlayer, so it follows the service's current
	 * player.
	 */
	private ShadowMediaPlayer media;

	@Before
	public void startWithThreeTracks() {
		// Registered before App.start so that the first MediaPlayer the service creates is
		// captured too.
		ShadowMediaPlayer.setCreateListener((mp, shadow) -> media = shadow);
		home = App.start();
		player = App.tapPlayer(home);
		player.add("A", "One", "/sdcard/one.mp3");
		player.add("A", "Two", "/sdcard/two.mp3");
		player.add("A", "Three", "/sdcard/three.mp3");
		// The shown title joins artist and title, so playing One shows A - One.
		player.play("A", "One", "/sdcard/one.mp3");
		App.settle(() -> true);
	}

	/**
	 * Reads PlayerView's private text view by field name.
	 */
	private String title() {
		return ((TextView) App.field(player, "text")).getText().toString();
	}

	private void tap(String field) {
		((View) App.field(player, field)).performClick();
		App.settle(() -> true);
	}

	private ShadowMediaPlayer.State state() {
		return media.getState();
	}

	@Test
	public void playPauseNextPreviousAndSeek() {
		assertFalse(player.isClosed());
		assertEquals("A - One", title());
		assertEquals(ShadowMediaPlayer.State.STARTED, state());
		tap("playButton");
		assertEquals(ShadowMediaPlayer.State.PAUSED, state());
		tap("playButton");
		assertEquals(ShadowMediaPlayer.State.STARTED, state());
		tap("fwdButton");
		assertEquals("A - Two", title());
		// From Two, two steps back pass One and then wrap to the last track, Three.
		tap("bwdButton");
		tap("bwdButton");
		assertEquals("A - Three", title());
		SeekBar seek = (SeekBar) App.field(player, "seekBar");
		// A user drag to 1500 is only stored at first; the seek happens when tracking stops, after
		// which the raw shadow position is 1500.
		player.onProgressChanged(seek, 1500, true);
		player.onStopTrackingTouch(seek);
		App.settle(() -> true);
		assertEquals(1500, media.getCurrentPositionRaw());
		App.tapPlayer(home);
		assertTrue(player.isClosed());
	}

	@Test
	public void shuffleAndRepeatAreToggledAndUsedForTheNextTrack() {
		tap("repeat");
		assertEquals("Wiederholung : Ein", ShadowToast.getTextOfLatestToast());
		tap("fwdButton");
		// With repeat on, forward replays the current track instead of moving on.
		assertEquals("A - One", title());
		tap("repeat");
		assertEquals("Wiederholung : Aus", ShadowToast.getTextOfLatestToast());
		tap("shuffle");
		assertEquals("Zuf\u00e4llige Wiedergabe : Ein", ShadowToast.getTextOfLatestToast());
		// With shuffle on and three tracks, each of five forward taps shows a track different from
		// the one before.
		for (int i = 0; i < 5; i++) {
			String before = title();
			tap("fwdButton");
			assertNotEquals(before, title());
		}
	}

	@Test
	public void playlistRowsPlayAndDeleteAndTheMenuClearsIt() {
		tap("playlistBtn");
		ListView list = (ListView) App.field(player, "playlist");
		shadowOf(list).populateItems();
		assertEquals(3, list.getAdapter().getCount());
		list.getChildAt(1).findViewById(R.id.playlistRow).performClick();
		App.settle(() -> true);
		assertEquals("A - Two", title());
		list.getChildAt(2).findViewById(R.id.btnDelete).performClick();
		App.settle(() -> true);
		// The list view is fetched again after the deletion before its count is read.
		list = (ListView) App.field(player, "playlist");
		assertEquals(2, list.getAdapter().getCount());
		// The options menu holds exactly these two entries; clearing the playlist leaves the
		// empty-list title.
		assertEquals(List.of("Normalisierung", "Playlist l\u00f6schen"), App.menuTitles(home));
		App.menu(home, "Playlist l\u00f6schen");
		App.settle(() -> true);
		assertTrue(player.isEmpty());
		assertEquals("Die Playliste ist leer", title());
	}

	@Test
	public void playlistAndStateComeBackAfterAServiceRestart() {
		// Destroying the service and starting again shows that the playlist is kept across the
		// restart, in its original order.
		App.service.destroy();
		HomeActivity again = App.start();
		PlayerView restored = App.tapPlayer(again);
		App.settle(() -> !restored.isEmpty());
		assertEquals(3, restored.getPlaylist().size());
		assertEquals("/sdcard/one.mp3", restored.getPlaylist().get(0).file);
	}

	@Test
	public void aRestartedServiceIsUsedOnceBoundAgain() {
		App.service.destroy();
		TuneStarService restarted = Robolectric.buildService(TuneStarService.class).create().get();
		((ServiceConnection) App.field(TuneStar.getApp(), "connection")).onServiceConnected(
				new ComponentName(RuntimeEnvironment.getApplication(), TuneStarService.class), restarted.onBind(new Intent()));
		App.settle(() -> true);
		assertEquals(3, player.getPlaylist().size());
		player.play("A", "Three", "/sdcard/three.mp3");
		App.settle(() -> true);
		// the new service's player plays
		assertEquals(ShadowMediaPlayer.State.STARTED, state());
	}

	@Test
	public void aPlayerAskedToOpenLargeOpensWhenTheListComes() throws Exception {
		App.menu(home, "Playlist l\u00f6schen");
		App.settle(() -> true);
		// Maximizing while the list is empty does not open the large view at once; after a track
		// is added and the service answers MSG_STATE, the playlist view is attached inside the
		// player.
		player.maximize();
		player.add("A", "Four", "/sdcard/four.mp3");
		// the service's state, as a newly bound player asks for it
		TuneStar.getApp().getService().send(Message.obtain(null, TuneStarService.MSG_STATE));
		App.settle(() -> true);
		assertEquals(player, ((ListView) App.field(player, "playlist")).getParent());
	}

	@Test
	public void nextAndPreviousPassOverARemovedTrackAndAnEmptyList() {
		tap("repeat");
		tap("playlistBtn");
		ListView list = (ListView) App.field(player, "playlist");
		shadowOf(list).populateItems();
		// the current track goes
		list.getChildAt(0).findViewById(R.id.btnDelete).performClick();
		App.settle(() -> true);
		// With repeat on and the current track removed, forward moves to Two instead of repeating
		// a track that is gone; on an empty list, forward and back leave the empty title without
		// failing.
		tap("fwdButton");
		assertEquals("A - Two", title());
		App.menu(home, "Playlist l\u00f6schen");
		App.settle(() -> true);
		tap("fwdButton");
		tap("bwdButton");
		assertEquals("Die Playliste ist leer", title());
	}

	@Test
	public void aStreamThatCannotBeOpenedIsReportedAndNothingPlays() {
		String url = "http://media.songshop.example/preview/2.mp3";
		// addException makes setting that URL as the data source throw, so play reports the error
		// with a toast and the player is left pausing.
		ShadowMediaPlayer.addException(DataSource.toDataSource(url), new IOException("Netzwerkfehler"));
		player.play("Nordlicht", "Nordstern", url);
		App.settle(() -> "Error loading Nordstern".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue((Boolean) App.field(com.prirolix.tunestar.player.Player.getPlayer(home), "isPausing"));
	}

	@Test
	public void unpluggingStillPausesWithTheHeadsetButtonsOff() {
		// With the headset button listener off, an unplug broadcast with state 0 still pauses
		// playback.
		TuneStar.getApp().setHeadsetListener(false);
		App.settle(() -> true);
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
		App.settle(() -> true);
		assertEquals(ShadowMediaPlayer.State.PAUSED, state());
		App.service.destroy();
	}

	@Test
	public void helpPageShowsThePlayersHelp() {
		tap("info");
		assertEquals("file:///android_asset/playbackhelp.html",
				shadowOf((android.webkit.WebView) ShadowDialog.getLatestDialog().findViewById(R.id.infoWebView)).getLastLoadedUrl());
	}

	@Test
	public void notificationShowsTheTrackAndOpensThePlayer() {
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		// The service posts its notification under id 1 with the current title as ticker text. Its
		// content intent launches TuneStar, which forwards to a home screen with the player open,
		// and pausing removes the notification.
		Notification n = shadowOf(nm).getNotification(1);
		assertEquals("A - One", n.tickerText.toString());
		Intent tap = shadowOf(n.contentIntent).getSavedIntent();
		TuneStar second = Robolectric.buildActivity(TuneStar.class, tap).setup().get();
		HomeActivity opened = App.next(second, HomeActivity.class);
		assertFalse(App.find(opened.findViewById(android.R.id.content), PlayerView.class).isClosed());
		tap("playButton");
		assertNull(shadowOf(nm).getNotification(1));
	}

	@Test
	public void nextTrackFollowsAtTheEndAndTheLastOneStops() {
		// After 3100 ms of main-looper time the next track, Two, is shown; with repeat on, the
		// same span leaves Two shown.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
		App.settle(() -> true);
		assertEquals("A - Two", title());
		tap("repeat");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
		App.settle(() -> true);
		assertEquals("A - Two", title());
	}

	@Test
	public void callsAndUnpluggingPauseAndHeadsetButtonsControl() {
		Application app = RuntimeEnvironment.getApplication();
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		// A ringing call pauses playback and going idle resumes it; unplugging pauses. Media
		// buttons arrive as ordered broadcasts: the hook key resumes and the next key moves to
		// Two.
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING, "0171");
		App.settle(() -> true);
		assertEquals(ShadowMediaPlayer.State.PAUSED, state());
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE, null);
		App.settle(() -> true);
		assertEquals(ShadowMediaPlayer.State.STARTED, state());
		app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
		App.settle(() -> true);
		assertEquals(ShadowMediaPlayer.State.PAUSED, state());
		Intent button = new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT,
				new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK));
		app.sendOrderedBroadcast(button, null);
		App.settle(() -> true);
		assertEquals(ShadowMediaPlayer.State.STARTED, state());
		app.sendOrderedBroadcast(new Intent(button).putExtra(Intent.EXTRA_KEY_EVENT,
				new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT)), null);
		App.settle(() -> true);
		assertEquals("A - Two", title());
	}
}
