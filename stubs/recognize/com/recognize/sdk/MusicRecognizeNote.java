/*
 * Stand-in for the music-recognition SDK's note: a MIDI note number with its start and length.
 * Recognised notes count in milliseconds from the start of the recording; estimated (quantised)
 * notes count in score units, 1024 to a whole note. removed marks a note the estimate drops.
 */
package com.recognize.sdk;

public class MusicRecognizeNote {

	public int starttime;
	public int duration;
	public int note;
	public boolean removed;

	@Override
	public String toString() {
		return "note " + note + " at " + starttime + " for " + duration + (removed ? " (removed)" : "");
	}
}
