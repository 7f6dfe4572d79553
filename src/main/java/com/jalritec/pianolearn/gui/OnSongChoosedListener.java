/*
 * Declares one callback with no arguments and no result.
 */
package com.jalritec.pianolearn.gui;

public interface OnSongChoosedListener
{
	void OnSongChoosed();
}
