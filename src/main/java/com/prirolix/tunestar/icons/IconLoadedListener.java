/*
 * Callback given the stored file name of an icon once its download has been decoded and cached.
 */
package com.prirolix.tunestar.icons;

public interface IconLoadedListener {
	void iconLoaded(String key);
}
