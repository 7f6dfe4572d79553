/*
 * Callbacks a player uses to report a test grade and finished playback.
 */
package com.jalritec.pianolearn.gui;

public interface PlayerListener { 
	public void onTestComplete(float grade);
	public void onPlayComplete(int learnId);
}
