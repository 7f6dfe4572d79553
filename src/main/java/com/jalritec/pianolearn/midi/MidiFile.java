package com.jalritec.pianolearn.midi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

/**
 * Reads a Standard MIDI File (format 0 or 1): the notes of every track, with start times and
 * durations in pulses, the time signature and tempo in force at the start, and the song's length.
 * Only tracks that hold notes are kept. Data after a truncated chunk is ignored.
 */
public class MidiFile {
	private static final int DEFAULT_TEMPO = 500000;

	protected ArrayList<MidiTrack> tracks;
	private final String fileName;
	private TimeSignature time;
	private int totalPulses;

	private final byte[] data;
	private int quarter;
	private int numerator = 4;
	private int denominator = 4;
	private int signatureTick = Integer.MAX_VALUE;
	private int tempo = DEFAULT_TEMPO;
	private int tempoTick = Integer.MAX_VALUE;

	/**
	 * Parses the file. Throws IllegalArgumentException when the data does not start with a MIDI
	 * header.
	 */
	public MidiFile(byte[] filedata, String filename) {
		this.fileName = filename;
		this.data = filedata;
		this.tracks = new ArrayList<MidiTrack>();
		parse();
		time = new TimeSignature(numerator, denominator, quarter, tempo);
	}

	public ArrayList<MidiTrack> getTracks() {
		return tracks;
	}

	public TimeSignature getTime() {
		return time;
	}

	/** The song's length in pulses: the time of the last event of the longest track. */
	public int getTotalPulses() {
		return totalPulses;
	}

	public String getFileName() {
		return fileName;
	}

	private void parse() {
		if (data == null || data.length < 14 || !"MThd".equals(chunkId(0))) {
			throw new IllegalArgumentException("not a MIDI file");
		}
		int headerLength = (int) readUInt32(4);
		int division = readUInt16(12);
		if ((division & 0x8000) == 0) {
			quarter = division;
		} else {
			// SMPTE timing: frames per second times ticks per frame gives ticks per second,
			// which at the default 120 beats a minute is two quarters.
			int framesPerSecond = -((byte) (division >> 8));
			int ticksPerFrame = division & 0xff;
			quarter = framesPerSecond * ticksPerFrame / 2;
		}
		if (quarter <= 0) {
			throw new IllegalArgumentException("bad MIDI time division");
		}
		int pos = 8 + headerLength;
		int chunkIndex = 0;
		while (pos + 8 <= data.length) {
			String id = chunkId(pos);
			long length = readUInt32(pos + 4);
			int start = pos + 8;
			int end = (int) Math.min(data.length, start + length);
			if ("MTrk".equals(id)) {
				MidiTrack track = readTrack(chunkIndex, start, end);
				if (!track.getNotes().isEmpty()) {
					tracks.add(track);
				}
				chunkIndex++;
			}
			if (start + length > data.length) {
				break;
			}
			pos = (int) (start + length);
		}
	}

	/** Reads the events of one track chunk; notes still sounding at its end stop there. */
	private MidiTrack readTrack(int number, int start, int end) {
		MidiTrack track = new MidiTrack(number);
		List<LinkedList<MidiNote>> sounding = new ArrayList<LinkedList<MidiNote>>(16 * 128);
		for (int i = 0; i < 16 * 128; i++) {
			sounding.add(null);
		}
		int p = start;
		int tick = 0;
		int running = 0;
		try {
			while (p < end) {
				// Variable-length delta time.
				int delta = 0;
				int b;
				do {
					b = data[p++] & 0xff;
					delta = (delta << 7) | (b & 0x7f);
				} while ((b & 0x80) != 0);
				tick += delta;

				int status = data[p] & 0xff;
				if ((status & 0x80) != 0) {
					p++;
					if (status < 0xf0) {
						running = status;
					}
				} else if (running != 0) {
					status = running;
				} else {
					break;
				}

				if (status < 0xf0) {
					int type = status & 0xf0;
					int channel = status & 0x0f;
					int d1 = data[p++] & 0x7f;
					if (type == 0xc0 || type == 0xd0) {
						continue;
					}
					int d2 = data[p++] & 0x7f;
					int key = channel * 128 + d1;
					if (type == 0x90 && d2 > 0) {
						MidiNote note = new MidiNote(tick, channel, d1, 0);
						track.addNote(note);
						LinkedList<MidiNote> open = sounding.get(key);
						if (open == null) {
							open = new LinkedList<MidiNote>();
							sounding.set(key, open);
						}
						open.add(note);
					} else if (type == 0x80 || type == 0x90) {
						LinkedList<MidiNote> open = sounding.get(key);
						if (open != null && !open.isEmpty()) {
							open.removeFirst().noteOff(tick);
						}
					}
				} else if (status == 0xff) {
					running = 0;
					int metaType = data[p++] & 0xff;
					int length = readVarLength(p);
					p = varLengthEnd(p);
					if (metaType == 0x51 && length >= 3 && tick < tempoTick) {
						tempo = ((data[p] & 0xff) << 16) | ((data[p + 1] & 0xff) << 8)
								| (data[p + 2] & 0xff);
						tempoTick = tick;
					} else if (metaType == 0x58 && length >= 2 && tick < signatureTick) {
						numerator = data[p] & 0xff;
						denominator = 1 << (data[p + 1] & 0xff);
						signatureTick = tick;
					}
					p += length;
					if (metaType == 0x2f) {
						break;
					}
				} else if (status == 0xf0 || status == 0xf7) {
					running = 0;
					int length = readVarLength(p);
					p = varLengthEnd(p) + length;
				} else if (status == 0xf2) {
					p += 2;
				} else if (status == 0xf1 || status == 0xf3) {
					p += 1;
				}
			}
		} catch (ArrayIndexOutOfBoundsException e) {
			// A truncated track keeps what was read before the cut.
		}
		for (LinkedList<MidiNote> open : sounding) {
			if (open != null) {
				for (MidiNote note : open) {
					note.noteOff(tick);
				}
			}
		}
		if (tick > totalPulses) {
			totalPulses = tick;
		}
		return track;
	}

	private String chunkId(int pos) {
		char[] id = new char[4];
		for (int i = 0; i < 4; i++) {
			id[i] = (char) (data[pos + i] & 0xff);
		}
		return new String(id);
	}

	private long readUInt32(int pos) {
		return ((long) (data[pos] & 0xff) << 24) | ((data[pos + 1] & 0xff) << 16)
				| ((data[pos + 2] & 0xff) << 8) | (data[pos + 3] & 0xff);
	}

	private int readUInt16(int pos) {
		return ((data[pos] & 0xff) << 8) | (data[pos + 1] & 0xff);
	}

	private int readVarLength(int pos) {
		int value = 0;
		int b;
		do {
			b = data[pos++] & 0xff;
			value = (value << 7) | (b & 0x7f);
		} while ((b & 0x80) != 0);
		return value;
	}

	private int varLengthEnd(int pos) {
		while ((data[pos] & 0x80) != 0) {
			pos++;
		}
		return pos + 1;
	}

	/**
	 * Puts the notes of all tracks on two staves, the right hand's (number 1, first) and the left
	 * hand's (number 2). Each measure is split on its own: when its notes lie within an octave they
	 * all go to one hand, the right one if they lie on average at or above middle C; a wider
	 * measure is split halfway between its lowest and highest note.
	 */
	public static ArrayList<MidiTrack> CombineToTwoTracks(ArrayList<MidiTrack> tracks,
			int measurelen) {
		List<MidiNote> all = new ArrayList<MidiNote>();
		for (MidiTrack track : tracks) {
			all.addAll(track.getNotes());
		}
		Collections.sort(all, new Comparator<MidiNote>() {
			@Override
			public int compare(MidiNote a, MidiNote b) {
				if (a.getStartTime() != b.getStartTime()) {
					return a.getStartTime() < b.getStartTime() ? -1 : 1;
				}
				return a.getNumber() - b.getNumber();
			}
		});
		MidiTrack right = new MidiTrack(1);
		MidiTrack left = new MidiTrack(2);
		int i = 0;
		while (i < all.size()) {
			int measure = measurelen > 0 ? all.get(i).getStartTime() / measurelen : 0;
			int j = i;
			int low = Integer.MAX_VALUE, high = Integer.MIN_VALUE, sum = 0;
			while (j < all.size() && (measurelen <= 0
					|| all.get(j).getStartTime() / measurelen == measure)) {
				int n = all.get(j).getNumber();
				low = Math.min(low, n);
				high = Math.max(high, n);
				sum += n;
				j++;
			}
			boolean narrow = high - low <= 12;
			boolean allRight = sum >= 60 * (j - i);
			for (int k = i; k < j; k++) {
				MidiNote note = all.get(k);
				boolean toRight = narrow ? allRight : note.getNumber() * 2 >= low + high;
				(toRight ? right : left).addNote(note);
			}
			i = j;
		}
		ArrayList<MidiTrack> result = new ArrayList<MidiTrack>();
		result.add(right);
		result.add(left);
		return result;
	}
}
