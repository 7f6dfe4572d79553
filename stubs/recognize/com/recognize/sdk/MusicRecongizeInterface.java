/*
 * Stand-in for the music-recognition SDK's listener of the input level while recording.
 */
package com.recognize.sdk;

public interface MusicRecongizeInterface {

	/** Input level in dB of 16-bit full scale: 0 is digital silence, about 90 the loudest. */
	void onVolumeChanged(double volume);
}
