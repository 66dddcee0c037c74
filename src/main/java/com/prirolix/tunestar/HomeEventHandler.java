/*
 * Keeps a reference to its HomeActivity and receives message bundles through onMessageReceived.
 */
package com.prirolix.tunestar;

import android.os.Bundle;

final class HomeEventHandler extends BaseHandler {

	private HomeActivity activity; 
	
	public HomeEventHandler(HomeActivity activity) {
		this.activity = activity;
	}

	public void onMessageReceived(Bundle data) {
		data.containsKey("action");
	}
}
