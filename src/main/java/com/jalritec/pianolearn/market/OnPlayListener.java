/*
 * Callbacks for the start, pause, stop and load events of audio playback.
 */
package com.jalritec.pianolearn.market;

public interface OnPlayListener {
	void onStart();
	void onPause();
	void onStop();
	void onLoad();
}
