package com.flurry.android;

import android.content.Context;

/**
 * Stand-in for the Flurry analytics library: the three calls the app makes, doing nothing.
 */
public class FlurryAgent {

	public static void onStartSession(Context context, String apiKey) {
	}

	public static void onEvent(String event) {
	}

	public static void onEndSession(Context context) {
	}
}
