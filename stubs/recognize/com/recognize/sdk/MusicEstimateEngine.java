/*
 * Part of the music-recognition SDK replacement: estimates from recognised notes (times in ms)
 * the tempo, the major key and its sharps or flats, and the notes quantised to score units
 * (1024 to a whole note) on a sixteenth-note grid.
 */
package com.recognize.sdk;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

public class MusicEstimateEngine {

	private static final int DEFAULT_TEMPO = 100;
	private static final int MIN_TEMPO = 70;
	private static final int QUARTER = 256;
	private static final int GRID = 64;
	private static final int[] MAJOR_SCALE = { 0, 2, 4, 5, 7, 9, 11 };
	/** Sharps (+) or flats (-) of the major key on each tonic C, Db, D, Eb, E, F, F#, G, Ab, A, Bb, B. */
	private static final int[] FIFTHS = { 0, -5, 2, -3, 4, -1, 6, 1, -4, 3, -2, 5 };

	private MusicEstimateEngine() {
	}

	/**
	 * Beats a minute: the median time between note starts taken as one beat, brought into
	 * 70..139 by doubling or halving. Fewer than two notes give 100.
	 */
	public static int tempoEstimateWithNotes(ArrayList<MusicRecognizeNote> notes) {
		ArrayList<MusicRecognizeNote> sorted = byStart(notes);
		ArrayList<Integer> gaps = new ArrayList<Integer>();
		for (int i = 1; i < sorted.size(); i++) {
			int gap = sorted.get(i).starttime - sorted.get(i - 1).starttime;
			if (gap > 0) {
				gaps.add(gap);
			}
		}
		if (gaps.isEmpty()) {
			return DEFAULT_TEMPO;
		}
		Collections.sort(gaps);
		double tempo = 60000.0 / gaps.get(gaps.size() / 2);
		while (tempo < MIN_TEMPO) {
			tempo *= 2;
		}
		while (tempo >= MIN_TEMPO * 2) {
			tempo /= 2;
		}
		return (int) Math.round(tempo);
	}

	/**
	 * The tonic (0 C .. 11 B) of the major key whose scale holds the most note time; on a tie, the
	 * key with fewer sharps or flats.
	 */
	public static int majorEstimateWithNotes(ArrayList<MusicRecognizeNote> notes) {
		long[] time = new long[12];
		for (MusicRecognizeNote n : notes) {
			time[((n.note % 12) + 12) % 12] += Math.max(n.duration, 1);
		}
		int bestKey = 0;
		long bestTime = -1;
		for (int accidentals = 0; accidentals <= 6; accidentals++) {
			for (int key = 0; key < 12; key++) {
				if (Math.abs(FIFTHS[key]) != accidentals) {
					continue;
				}
				long inScale = 0;
				for (int degree : MAJOR_SCALE) {
					inScale += time[(key + degree) % 12];
				}
				if (inScale > bestTime) {
					bestTime = inScale;
					bestKey = key;
				}
			}
		}
		return bestKey;
	}

	/** Sharps (positive) or flats (negative) in the signature of the major key on this tonic. */
	public static int sharpWithMajor(int major) {
		return FIFTHS[((major % 12) + 12) % 12];
	}

	/**
	 * The notes in score units at this tempo, the first note starting at 0, starts and ends
	 * rounded to sixteenths (a note is at least one sixteenth). A note starting before the end of
	 * the note kept before it is marked removed.
	 */
	public static ArrayList<MusicRecognizeNote> notesEstimateWithNotes(ArrayList<MusicRecognizeNote> notes,
			int speed, int rhythm) {
		ArrayList<MusicRecognizeNote> sorted = byStart(notes);
		ArrayList<MusicRecognizeNote> result = new ArrayList<MusicRecognizeNote>();
		if (sorted.isEmpty()) {
			return result;
		}
		double unitsPerMs = speed * QUARTER / 60000.0;
		int origin = sorted.get(0).starttime;
		int keptEnd = 0;
		for (MusicRecognizeNote n : sorted) {
			int start = toGrid((n.starttime - origin) * unitsPerMs);
			int end = toGrid((n.starttime + n.duration - origin) * unitsPerMs);
			if (end <= start) {
				end = start + GRID;
			}
			MusicRecognizeNote q = new MusicRecognizeNote();
			q.note = n.note;
			q.starttime = start;
			q.duration = end - start;
			q.removed = start < keptEnd;
			if (!q.removed) {
				keptEnd = end;
			}
			result.add(q);
		}
		return result;
	}

	private static int toGrid(double units) {
		return (int) Math.round(units / GRID) * GRID;
	}

	private static ArrayList<MusicRecognizeNote> byStart(ArrayList<MusicRecognizeNote> notes) {
		MusicRecognizeNote[] copy = notes.toArray(new MusicRecognizeNote[0]);
		Arrays.sort(copy, new Comparator<MusicRecognizeNote>() {
			@Override
			public int compare(MusicRecognizeNote a, MusicRecognizeNote b) {
				return Integer.compare(a.starttime, b.starttime);
			}
		});
		return new ArrayList<MusicRecognizeNote>(Arrays.asList(copy));
	}
}
