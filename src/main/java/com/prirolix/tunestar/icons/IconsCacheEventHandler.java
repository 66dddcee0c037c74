/*
 * Turns ACTION_GET_IMAGE bundles from the transceiver into calls on the cache: a bundle holding
 * "reason" is a failure, and otherwise its "file" and "imgSize" go to getImageOk.
 */
package com.prirolix.tunestar.icons;

import android.os.Bundle;

import com.prirolix.tunestar.BaseHandler;
import com.prirolix.tunestar.R;

final class IconsCacheEventHandler extends BaseHandler {

	private IconsCache cache;

	public IconsCacheEventHandler(IconsCache cache) {
		this.cache = cache;
	}

	@Override
	public void onMessageReceived(Bundle bundle) {

		// ----- ACTION_GET_IMAGE ... -------------------------------------------
		if (bundle.getInt("action") == R.id.ACTION_GET_IMAGE) {
			if (bundle.containsKey("reason"))
				cache.getImageFailed(bundle.getString("reason"));
			else
				cache.getImageOk(bundle.getString("file"),
						bundle.getInt("imgSize"));
		}
	}
}
