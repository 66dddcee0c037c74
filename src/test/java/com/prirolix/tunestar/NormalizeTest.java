/*
 * Checks that the Normalisierung dialog rewrites the playlist's local MP3 files, and that the next
 * start, which knows those files as done, offers Undo and restores the audio. The test files are
 * copies of the stub server's media on external storage, and a stream URL sits in the same
 * playlist.
 */
package com.prirolix.tunestar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.Environment;
import android.widget.Button;

import com.prirolix.tunestar.player.PlayerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/** Normalization of the playlist's local MP3s through the Mp3Gain library, and its undo. */
@RunWith(RobolectricTestRunner.class)
public class NormalizeTest {

	/**
	 * Writes the server's media bytes for trackId to TuneStar/A - trackId.mp3 on external storage.
	 */
	private static File copy(int trackId) throws Exception {
		File dir = new File(Environment.getExternalStorageDirectory(), "TuneStar");
		dir.mkdirs();
		File f = new File(dir, "A - " + trackId + ".mp3");
		Files.write(f.toPath(), App.server().mediaFile(trackId));
		return f;
	}

	private static Button runDialog(HomeActivity home) {
		App.menu(home, "Normalisierung");
		Dialog dialog = ShadowDialog.getLatestDialog();
		Button start = (Button) dialog.findViewById(R.id.btnStart);
		String label = start.getText().toString();
		start.performClick();
		App.settle(() -> !dialog.isShowing());
		// Putting back the label read before the click lets callers see which action the dialog
		// offered, Start or Undo.
		start.setText(label);
		return start;
	}

	@Test
	public void startNormalizesTheLocalFilesAndUndoRestoresThem() throws Exception {
		File one = copy(1), two = copy(2);
		byte[] original = Files.readAllBytes(one.toPath());
		HomeActivity home = App.start();
		PlayerView player = App.tapPlayer(home);
		player.play("A", "1", one.getPath());
		player.add("A", "2", two.getPath());
		player.add("A", "Stream", "http://media.songshop.example/download/3.mp3");

		assertEquals("Start", runDialog(home).getText().toString());
		byte[] normalized = Files.readAllBytes(one.toPath());
		// Only the first original.length bytes are compared, because the normalized file also
		// carries the MP3GAIN_UNDO tag checked below.
		assertFalse(Arrays.equals(Arrays.copyOf(normalized, original.length), original));
		assertTrue(new String(normalized, "ISO-8859-1").contains("MP3GAIN_UNDO"));

		// the next start knows both files as done, so the dialog offers Undo
		HomeActivity again = App.start();
		App.tapPlayer(again);
		// The restarted player fills its list asynchronously, so this waits until all three
		// entries are there.
		App.settle(() -> App.find(again.findViewById(android.R.id.content), PlayerView.class).getPlaylist().size() == 3);
		assertEquals("Undo", runDialog(again).getText().toString());
		// Undo restores those leading bytes exactly.
		assertArrayEquals(original, Arrays.copyOf(Files.readAllBytes(one.toPath()), original.length));
		assertTrue(TuneStar.normalizedList.setStatus(App.find(again.findViewById(android.R.id.content), PlayerView.class).getPlaylist()));
	}
}
