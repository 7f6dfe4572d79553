package com.jalritec.pianolearn;

/**
 * One note of a song as the lesson screens use it: the MIDI tone, when it starts and how long it
 * lasts (both in pulses), and the index of the track it belongs to in the song's track list.
 * Notes are compared by identity, so each note of a song can key its own staff sprite.
 */
public class Note {
	public int tone;
	public int channel;
	public int velocity;
	public int start;
	public int duration;
	public int track;

	public Note(int tone, int channel, int velocity, int start, int duration) {
		this.tone = tone;
		this.channel = channel;
		this.velocity = velocity;
		this.start = start;
		this.duration = duration;
	}
}
