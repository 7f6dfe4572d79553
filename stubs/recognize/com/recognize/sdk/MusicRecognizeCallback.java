/*
 * Stand-in for the music-recognition SDK's callback that receives the recognised notes.
 */
package com.recognize.sdk;

import java.util.ArrayList;

public interface MusicRecognizeCallback {

	void recognizeNotes(ArrayList<MusicRecognizeNote> notes);
}
