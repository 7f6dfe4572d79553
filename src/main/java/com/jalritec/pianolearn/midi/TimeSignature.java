package com.jalritec.pianolearn.midi;

/**
 * The metre and timing of a MIDI file: numerator/denominator, pulses (ticks) per quarter note and
 * the tempo in microseconds per quarter note.
 */
public class TimeSignature {
	/** Lengths of the note values in 1/96 of a whole note, in the order of NoteDuration. */
	private static final int[] LENGTH_96 = { 3, 6, 8, 12, 18, 24, 36, 48, 72, 96 };

	private final int numerator;
	private final int denominator;
	private final int quarter;
	private final int tempo;

	public TimeSignature(int numerator, int denominator, int quarter, int tempo) {
		this.numerator = numerator;
		this.denominator = denominator;
		this.quarter = quarter;
		this.tempo = tempo;
	}

	public int getNumerator() {
		return numerator;
	}

	public int getDenominator() {
		return denominator;
	}

	/** Pulses per quarter note. */
	public int getQuarter() {
		return quarter;
	}

	/** Pulses per measure, e.g. 1920 for 4/4 at 480 pulses per quarter, 1440 for 6/8. */
	public int getMeasure() {
		return quarter * 4 * numerator / denominator;
	}

	/** Microseconds per quarter note (500000 is 120 beats a minute). */
	public int getTempo() {
		return tempo;
	}

	/**
	 * The note value nearest to the given number of pulses, for gaps such as rests: halfway
	 * between two values goes to the longer one, anything longer than a whole is Whole.
	 */
	public NoteDuration GetNoteDuration(int duration) {
		NoteDuration[] values = NoteDuration.values();
		double length = duration * 24.0 / quarter;
		for (int i = values.length - 1; i > 0; i--) {
			if (length >= (LENGTH_96[i] + LENGTH_96[i - 1]) / 2.0) {
				return values[i];
			}
		}
		return values[0];
	}

	/**
	 * The written value of a played note. A played note is often held a little shorter than
	 * written, so a plain value is taken once the note lasts 80% of it, while a dotted value needs
	 * 95% of its length; a triplet is taken from halfway between a sixteenth and a triplet.
	 */
	public NoteDuration GetStickNoteDuration(int duration) {
		NoteDuration[] values = NoteDuration.values();
		double length = duration * 24.0 / quarter;
		for (int i = values.length - 1; i > 0; i--) {
			NoteDuration value = values[i];
			double needed;
			if (value == NoteDuration.DottedEighth || value == NoteDuration.DottedQuarter
					|| value == NoteDuration.DottedHalf) {
				needed = LENGTH_96[i] * 0.95;
			} else if (value == NoteDuration.Triplet) {
				needed = (LENGTH_96[i] + LENGTH_96[i - 1]) / 2.0;
			} else {
				needed = LENGTH_96[i] * 0.8;
			}
			if (length >= needed) {
				return value;
			}
		}
		return values[0];
	}
}
