/*
 * Callbacks a player sends for seek position, track changes, stops and playlist state.
 */
package com.prirolix.tunestar.player;

public interface OnPlayerStatusChangedListener {
	void onRefreshSeekBar(int currentPos, int duration);

	void onCurrentTrackChanged(String file);

	void onPlaybackStopped();

	void playlistChanged(boolean isEmpty, boolean isInit);

	void playlistAvailable();
}
