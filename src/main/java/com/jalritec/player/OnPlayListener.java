package com.jalritec.player;

/**
 * Play state of an audio control (AudioPlayButton), told by Player: loading, playing, paused,
 * stopped.
 */
public interface OnPlayListener {
	void onStart();
	void onPause();
	void onStop();
	void onLoad();
}
