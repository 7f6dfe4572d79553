package com.jalritec.pianolearn.midi;

/**
 * One note of a MIDI track: its key number (60 is middle C), channel, start time and duration in
 * pulses.
 */
public class MidiNote {
	private static final String[] NAMES = { "C", "C#", "D", "D#", "E", "F", "F#", "G", "G#", "A",
			"A#", "B" };

	private final int startTime;
	private final int channel;
	private final int number;
	private int duration;

	MidiNote(int startTime, int channel, int number, int duration) {
		this.startTime = startTime;
		this.channel = channel;
		this.number = number;
		this.duration = duration;
	}

	public int getStartTime() {
		return startTime;
	}

	public int getChannel() {
		return channel;
	}

	public int getNumber() {
		return number;
	}

	public int getDuration() {
		return duration;
	}

	/** Ends the note at the given time. */
	void noteOff(int endTime) {
		duration = endTime - startTime;
	}

	/** The pitch name without its octave: 60 and 72 are "C", 61 is "C#". */
	public static String getNotenName(int number) {
		return NAMES[((number % 12) + 12) % 12];
	}

	/**
	 * The pitch name with its octave number, middle C (60) being "C4", 21 (the lowest piano key)
	 * "A0".
	 */
	public static String getNotenNameWithChapter(int number) {
		return getNotenName(number) + (Math.floorDiv(number, 12) - 1);
	}
}
