package com.jalritec.pianolearn.midi;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.util.List;

import org.junit.Test;

public class MidiFileTest {

	/** A variable-length quantity as MIDI files write delta times and lengths. */
	private static byte[] vlq(int value) {
		int buffer = value & 0x7f;
		while ((value >>= 7) > 0) {
			buffer <<= 8;
			buffer |= 0x80 | (value & 0x7f);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		while (true) {
			out.write(buffer & 0xff);
			if ((buffer & 0x80) == 0) {
				break;
			}
			buffer >>= 8;
		}
		return out.toByteArray();
	}

	private static void event(ByteArrayOutputStream out, int delta, int... bytes) {
		byte[] d = vlq(delta);
		out.write(d, 0, d.length);
		for (int b : bytes) {
			out.write(b);
		}
	}

	private static void chunk(ByteArrayOutputStream file, String id, byte[] body) {
		file.write(id.charAt(0));
		file.write(id.charAt(1));
		file.write(id.charAt(2));
		file.write(id.charAt(3));
		file.write(body.length >>> 24);
		file.write(body.length >>> 16);
		file.write(body.length >>> 8);
		file.write(body.length);
		file.write(body, 0, body.length);
	}

	/**
	 * Format 1, 480 pulses a quarter. Track 0: 3/4 and 120 beats a minute at 0, ends at 2880.
	 * Track 1: C4 0..480; E4 and G4 (the G by running status) 480..1440, E ended by a note-on of
	 * velocity 0; a program change and a text event in between; C3 on channel 1 1680..1800; ends
	 * at 2280.
	 */
	private static byte[] song() {
		ByteArrayOutputStream tempo = new ByteArrayOutputStream();
		event(tempo, 0, 0xff, 0x58, 0x04, 0x03, 0x02, 0x18, 0x08);
		event(tempo, 0, 0xff, 0x51, 0x03, 0x07, 0xa1, 0x20);
		event(tempo, 2880, 0xff, 0x2f, 0x00);

		ByteArrayOutputStream notes = new ByteArrayOutputStream();
		event(notes, 0, 0xff, 0x03, 0x05, 'P', 'i', 'a', 'n', 'o');
		event(notes, 0, 0xc0, 0x00);
		event(notes, 0, 0x90, 60, 100);
		event(notes, 480, 0x80, 60, 64);
		event(notes, 0, 0x90, 64, 100);
		event(notes, 0, 67, 100);
		event(notes, 960, 0x90, 64, 0);
		event(notes, 0, 0x80, 67, 64);
		event(notes, 240, 0x91, 48, 80);
		event(notes, 120, 0x81, 48, 0);
		event(notes, 480, 0xff, 0x2f, 0x00);

		ByteArrayOutputStream file = new ByteArrayOutputStream();
		chunk(file, "MThd", new byte[] { 0, 1, 0, 2, 0x01, (byte) 0xe0 });
		chunk(file, "MTrk", tempo.toByteArray());
		chunk(file, "MTrk", notes.toByteArray());
		return file.toByteArray();
	}

	private static void assertNote(MidiNote note, int number, int channel, int start, int duration) {
		assertEquals(number, note.getNumber());
		assertEquals(channel, note.getChannel());
		assertEquals(start, note.getStartTime());
		assertEquals(duration, note.getDuration());
	}

	@Test
	public void readsNotesTimeSignatureAndLength() {
		MidiFile file = new MidiFile(song(), "test.mid");

		assertEquals("test.mid", file.getFileName());
		// The tempo track has no notes and is left out; the note track keeps its chunk number.
		assertEquals(1, file.getTracks().size());
		MidiTrack track = file.getTracks().get(0);
		assertEquals(1, track.trackNumber());

		List<MidiNote> notes = track.getNotes();
		assertEquals(4, notes.size());
		assertNote(notes.get(0), 60, 0, 0, 480);
		assertNote(notes.get(1), 64, 0, 480, 960);
		assertNote(notes.get(2), 67, 0, 480, 960);
		assertNote(notes.get(3), 48, 1, 1680, 120);

		TimeSignature time = file.getTime();
		assertEquals(3, time.getNumerator());
		assertEquals(4, time.getDenominator());
		assertEquals(480, time.getQuarter());
		assertEquals(1440, time.getMeasure());
		assertEquals(500000, time.getTempo());
		assertEquals(NoteDuration.Half, time.GetNoteDuration(960));
		assertEquals(NoteDuration.Sixteenth, time.GetStickNoteDuration(120));

		assertEquals(2880, file.getTotalPulses());
	}
}
