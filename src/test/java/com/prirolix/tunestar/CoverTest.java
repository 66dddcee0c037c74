package com.prirolix.tunestar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import com.prirolix.tunestar.gui.AlbumCheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Covers reach the row that asked for them through IconsCache, scaled to the row's size. */
@RunWith(RobolectricTestRunner.class)
public class CoverTest {

	private static Bitmap shown(AlbumCheckBox cb) {
		return cb.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) cb.getDrawable()).getBitmap() : null;
	}

	@Test
	public void loadedCoverGoesToTheLastViewThatAskedAndIsCached() {
		HomeActivity home = App.start();
		// A cover no screen shows, so no download left running by another test can stand for it.
		String url = "http://media.songshop.example/cover/cover_test.png";
		AlbumCheckBox first = new AlbumCheckBox(home, null);
		AlbumCheckBox reused = new AlbumCheckBox(home, null);
		// The stub server answers under its own lock, so the cover arrives only after both have asked.
		synchronized (App.server()) {
			first.setCover(url, 0);
			reused.setCover(url, 4);
			assertEquals(64, shown(reused).getWidth()); // the default cover until the real one is loaded
		}
		App.settle(() -> shown(reused).getWidth() == 85);
		assertEquals(64, shown(reused).getHeight());
		assertEquals(64, shown(first).getWidth());
		AlbumCheckBox later = new AlbumCheckBox(home, null);
		later.setCover(url, 0);
		assertTrue(shown(later) == shown(reused));
	}
}
