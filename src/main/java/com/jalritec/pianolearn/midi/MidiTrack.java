package com.jalritec.pianolearn.midi;

import java.util.ArrayList;
import java.util.List;

/**
 * The notes of one track, in order of their start times. trackNumber() is the track's place among
 * the file's track chunks, counted from 0 (so in a file whose first track holds only the tempo,
 * the first track with notes is number 1).
 */
public class MidiTrack {
	private final int number;
	private final ArrayList<MidiNote> notes = new ArrayList<MidiNote>();

	MidiTrack(int number) {
		this.number = number;
	}

	public int trackNumber() {
		return number;
	}

	public List<MidiNote> getNotes() {
		return notes;
	}

	void addNote(MidiNote note) {
		notes.add(note);
	}
}
