/*
 * Drives the song recognition screen by tapping its record button and writing the sample file the
 * microphone would have filled, then moving the main looper on in whole seconds. A server media
 * file as the sample gives a match, other bytes give none. The free recognitions are read from
 * TuneStarSettings, go down by one for each recognition and are kept across starts.
 */
package com.prirolix.tunestar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.prirolix.tunestar.adapter.DataBaseAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

/** Song recognition: a recorded sample, the matches, recording one, and the free count. */
@RunWith(RobolectricTestRunner.class)
public class FingerprintTest {

	/**
	 * The screen is opened from the home screen's mic view, which App.field reads out.
	 */
	private static FingerprintActivity open(HomeActivity home) {
		((View) App.field(home, "mic")).performClick();
		return App.next(home, FingerprintActivity.class);
	}

	/** The recording clock ticks once a second. */
	private static void seconds(int n) {
		// One second per step, so each tick of the recording clock runs in turn.
		for (int i = 0; i < n; i++)
			org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	/** Records, with the sample the microphone would have given, and waits for the answer. */
	private static void recognize(FingerprintActivity screen, byte[] sample) throws Exception {
		App.click(screen, R.id.btnRecord);
		// Written after recording has started and before its time runs out.
		Files.write(screen.getSampleFile().toPath(), sample);
		// Running the full SAMPLE_SECONDS lets the recording end without a second tap.
		seconds(FingerprintActivity.SAMPLE_SECONDS);
		App.idle(screen);
	}

	private static String message(FingerprintActivity screen) {
		return ((TextView) screen.findViewById(R.id.fingerprintMessage)).getText().toString();
	}

	@Test
	public void aRecordedSongIsFoundAndRecordedIntoTheWishlist() throws Exception {
		FingerprintActivity screen = open(App.startLoggedIn("finger@tunestar.example", "gold"));
		App.click(screen, R.id.btnRecord);
		// Stopped by hand after 2 seconds: the time reads 0:02 and the seek bar 2.
		seconds(2);
		assertEquals("0:02", ((TextView) screen.findViewById(R.id.textProgressTime)).getText().toString());
		assertEquals(2, ((SeekBar) screen.findViewById(R.id.seekBarAudio)).getProgress());
		// Track 7's own file as the sample matches "Beton".
		Files.write(screen.getSampleFile().toPath(), App.server().mediaFile(7));
		App.click(screen, R.id.btnRecord);
		App.idle(screen);
		assertEquals(List.of("Beton"), MusicTest.rows(screen));
		MusicTest.clickRow(screen, 0, R.id.btnAdd);
		App.idle(screen);
		assertEquals(7, App.server().account("finger@tunestar.example").wishlist.get(0).trackId);
	}

	@Test
	public void noMatchSaysSo() throws Exception {
		FingerprintActivity screen = open(App.start());
		recognize(screen, "nur Rauschen".getBytes());
		assertEquals("Leider wurde kein passender Song gefunden", message(screen));
		assertTrue(MusicTest.list(screen).getAdapter().isEmpty());
	}

	@Test
	public void freeRecognitionsAreCountedAcrossStartsUntilUsedUp() throws Exception {
		HomeActivity home = App.start();
		assertEquals(10, TuneStarSettings.settings.getFingerprintRequests());
		recognize(open(home), App.server().mediaFile(2));
		assertEquals(9, TuneStarSettings.settings.getFingerprintRequests());
		home = App.start();
		assertEquals(9, TuneStarSettings.settings.getFingerprintRequests());
		DataBaseAdapter db = new DataBaseAdapter(TuneStar.getApp());
		db.open();
		// Ends only because each updateFingerprint call lowers the count the settings object
		// reports.
		while (TuneStarSettings.settings.getFingerprintRequests() > 0)
			db.updateFingerprint();
		db.close();
		FingerprintActivity screen = open(App.start());
		App.click(screen, R.id.btnRecord);
		assertTrue(message(screen).startsWith("Deine freien Musikerkennungen sind aufgebraucht"));
		// The refused request leaves the count at 0, not below it.
		assertEquals(0, TuneStarSettings.settings.getFingerprintRequests());
	}
}
