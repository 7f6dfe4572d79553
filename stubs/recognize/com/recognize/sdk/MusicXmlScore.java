/*
 * Part of the music-recognition SDK replacement: a one-part MusicXML (partwise) score built from
 * notes and rests in order. Durations are in score units, 1024 to a whole note (so 256 divisions
 * to the quarter); notes and rests are cut at bar lines and into plain note values, tied.
 */
package com.recognize.sdk;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

/**
 * Events with a duration of 0 or less are dropped when added. toXml walks the events with the
 * position in the current bar, which holds beats * 1024 / beatType units. Each event is cut into
 * the largest value from 1024 down to 32 that fits both what is left of the event and what is left
 * of the bar, and a new measure is opened when the bar is full. For example, in 4/4 (1024 a bar),
 * a 384-unit note at position 768 becomes a tied 256 that closes the bar and a 128 in the next
 * one. Only pitched pieces get tie marks. A negative fifths spells pitches with flats, otherwise
 * with sharps. An average pitch below 60 gives a bass clef. With no events the score is one
 * whole-bar rest; otherwise the last bar is filled up with rests.
 */
final class MusicXmlScore {

	private static final int WHOLE = 1024;
	private static final int[] VALUES = { 1024, 512, 256, 128, 64, 32 };
	private static final String[] TYPES = { "whole", "half", "quarter", "eighth", "16th", "32nd" };
	private static final String[] SHARP_STEPS = { "C", "C", "D", "D", "E", "F", "F", "G", "G", "A", "A", "B" };
	private static final int[] SHARP_ALTERS = { 0, 1, 0, 1, 0, 0, 1, 0, 1, 0, 1, 0 };
	private static final String[] FLAT_STEPS = { "C", "D", "D", "E", "E", "F", "G", "G", "A", "A", "B", "B" };
	private static final int[] FLAT_ALTERS = { 0, -1, 0, -1, 0, 0, -1, 0, -1, 0, -1, 0 };

	private final int tempo;
	private final int beats;
	private final int beatType;
	private final int fifths;
	/** pairs of (MIDI note or -1 for a rest, duration) */
	private final List<int[]> events = new ArrayList<int[]>();

	/** rhythm: the beats of the bar less two, with 6 beats counted in eighths (0 2/4, 1 3/4, 2 4/4, 4 6/8). */
	MusicXmlScore(int tempo, int rhythm, int fifths) {
		this.tempo = tempo;
		this.beats = rhythm + 2;
		this.beatType = beats == 6 ? 8 : 4;
		this.fifths = fifths;
	}

	void add(int note, int duration) {
		if (duration > 0) {
			events.add(new int[] { note, duration });
		}
	}

	void write(File file) throws IOException {
		if (file.getParentFile() != null) {
			file.getParentFile().mkdirs();
		}
		Writer out = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
		try {
			out.write(toXml());
		} finally {
			out.close();
		}
	}

	String toXml() {
		int measureLength = beats * WHOLE / beatType;
		StringBuilder xml = new StringBuilder();
		xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		xml.append("<score-partwise version=\"3.0\">\n");
		xml.append("  <part-list>\n    <score-part id=\"P1\">\n      <part-name>Music</part-name>\n");
		xml.append("    </score-part>\n  </part-list>\n");
		xml.append("  <part id=\"P1\">\n");
		int measure = 1;
		openMeasure(xml, measure);
		appendAttributes(xml);
		int position = 0;
		for (int[] e : events) {
			int left = e[1];
			boolean tiedFromBefore = false;
			while (left > 0) {
				if (position == measureLength) {
					xml.append("    </measure>\n");
					openMeasure(xml, ++measure);
					position = 0;
				}
				int piece = pieceOf(Math.min(left, measureLength - position));
				left -= piece;
				position += piece;
				appendNote(xml, e[0], piece, tiedFromBefore, left > 0);
				tiedFromBefore = true;
			}
		}
		if (events.isEmpty()) {
			xml.append("      <note>\n        <rest measure=\"yes\"/>\n        <duration>").append(measureLength)
					.append("</duration>\n        <voice>1</voice>\n      </note>\n");
		} else {
			// the last bar is filled up with rests
			while (position < measureLength) {
				int piece = pieceOf(measureLength - position);
				position += piece;
				appendNote(xml, -1, piece, false, false);
			}
		}
		xml.append("    </measure>\n  </part>\n</score-partwise>\n");
		return xml.toString();
	}

	private static void openMeasure(StringBuilder xml, int number) {
		xml.append("    <measure number=\"").append(number).append("\">\n");
	}

	private void appendAttributes(StringBuilder xml) {
		xml.append("      <attributes>\n");
		xml.append("        <divisions>").append(WHOLE / 4).append("</divisions>\n");
		xml.append("        <key>\n          <fifths>").append(fifths).append("</fifths>\n");
		xml.append("          <mode>major</mode>\n        </key>\n");
		xml.append("        <time>\n          <beats>").append(beats).append("</beats>\n");
		xml.append("          <beat-type>").append(beatType).append("</beat-type>\n        </time>\n");
		boolean low = averageNote() < 60;
		xml.append("        <clef>\n          <sign>").append(low ? "F" : "G").append("</sign>\n");
		xml.append("          <line>").append(low ? 4 : 2).append("</line>\n        </clef>\n");
		xml.append("      </attributes>\n");
		xml.append("      <direction placement=\"above\">\n        <direction-type>\n");
		xml.append("          <metronome>\n            <beat-unit>quarter</beat-unit>\n");
		xml.append("            <per-minute>").append(tempo).append("</per-minute>\n");
		xml.append("          </metronome>\n        </direction-type>\n");
		xml.append("        <sound tempo=\"").append(tempo).append("\"/>\n      </direction>\n");
	}

	private double averageNote() {
		double sum = 0;
		int count = 0;
		for (int[] e : events) {
			if (e[0] >= 0) {
				sum += e[0];
				count++;
			}
		}
		return count == 0 ? 60 : sum / count;
	}

	/** The largest plain note value that fits; what is below a 32nd goes as it is. */
	private static int pieceOf(int length) {
		for (int v : VALUES) {
			if (v <= length) {
				return v;
			}
		}
		return length;
	}

	private void appendNote(StringBuilder xml, int note, int duration, boolean tieStop, boolean tieStart) {
		xml.append("      <note>\n");
		if (note < 0) {
			xml.append("        <rest/>\n");
		} else {
			int pc = note % 12;
			String step = fifths < 0 ? FLAT_STEPS[pc] : SHARP_STEPS[pc];
			int alter = fifths < 0 ? FLAT_ALTERS[pc] : SHARP_ALTERS[pc];
			xml.append("        <pitch>\n          <step>").append(step).append("</step>\n");
			if (alter != 0) {
				xml.append("          <alter>").append(alter).append("</alter>\n");
			}
			xml.append("          <octave>").append(note / 12 - 1).append("</octave>\n        </pitch>\n");
		}
		xml.append("        <duration>").append(duration).append("</duration>\n");
		boolean tied = note >= 0 && (tieStop || tieStart);
		if (tied && tieStop) {
			xml.append("        <tie type=\"stop\"/>\n");
		}
		if (tied && tieStart) {
			xml.append("        <tie type=\"start\"/>\n");
		}
		xml.append("        <voice>1</voice>\n");
		for (int i = 0; i < VALUES.length; i++) {
			if (VALUES[i] == duration) {
				xml.append("        <type>").append(TYPES[i]).append("</type>\n");
			}
		}
		if (tied) {
			xml.append("        <notations>\n");
			if (tieStop) {
				xml.append("          <tied type=\"stop\"/>\n");
			}
			if (tieStart) {
				xml.append("          <tied type=\"start\"/>\n");
			}
			xml.append("        </notations>\n");
		}
		xml.append("      </note>\n");
	}
}
