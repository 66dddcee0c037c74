/*
 * Forwards two broadcasts to the Playback given by setPlayback: an unplug (state 0) calls
 * onHeadsetUnplugged, and a media key press calls play, next or previous. Media button broadcasts
 * are aborted when ordered, so receivers of lower priority do not get them.
 */
package com.prirolix.tunestar.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

/**
 * Pauses playback when the headset is pulled out and, while registered for them, takes the
 * headset's media buttons: play/pause, next and previous.
 */
public class TuneStarBroadcastReceiver extends BroadcastReceiver {

	/**
	 * Must be set before a broadcast arrives; onReceive calls it directly.
	 */
	private Playback playback;

	void setPlayback(Playback playback) {
		this.playback = playback;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (Intent.ACTION_HEADSET_PLUG.equals(intent.getAction())) {
			// A missing state extra reads as -1 and is ignored like a plug-in.
			if (intent.getIntExtra("state", -1) == 0)
				playback.onHeadsetUnplugged();
		} else if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
			KeyEvent key = (KeyEvent) intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
			// Only the key-down event acts, so one press with its release triggers a single
			// action.
			if (key != null && key.getAction() == KeyEvent.ACTION_DOWN) {
				switch (key.getKeyCode()) {
					case KeyEvent.KEYCODE_HEADSETHOOK:
					case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
						playback.play();
						break;
					case KeyEvent.KEYCODE_MEDIA_NEXT:
						playback.next();
						break;
					case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
						playback.previous();
						break;
				}
			}
			if (isOrderedBroadcast())
				abortBroadcast();
		}
	}
}
