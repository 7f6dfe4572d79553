/*
 * Part of the music-recognition SDK replacement: a plain pitch tracker. The 44.1 kHz input is
 * averaged down by 4, cut into overlapping frames, and each loud enough frame gets the MIDI note
 * of its period, found by normalised autocorrelation; frames of the same note in a row become
 * one note (start and length in ms).
 */
package com.recognize.sdk;

import java.util.ArrayList;

final class PitchTracker {

	static final int DECIMATION = 4;
	private static final int FRAME = 1024;
	private static final int HOP = 512;
	private static final int MIN_NOTE = 36;
	private static final int MAX_NOTE = 96;
	/** Frames quieter than this (dB of full scale, as the volume reports) are silence. */
	private static final double SILENCE_DB = 40;
	/** A frame whose best autocorrelation peak is lower than this has no clear pitch. */
	private static final double VOICED = 0.6;
	/** Notes shorter than this many frames are taken for noise. */
	private static final int MIN_FRAMES = 2;

	private final double rate;
	private final int minLag;
	private final int maxLag;
	private final float[] frame = new float[FRAME];
	private final double[] nsdf;
	private int filled;
	private long sum;
	private int summed;
	private long frameIndex;
	private int currentNote = -1;
	private long currentStart;
	private int currentFrames;
	private final ArrayList<MusicRecognizeNote> notes = new ArrayList<MusicRecognizeNote>();

	PitchTracker(int inputRate) {
		rate = inputRate / (double) DECIMATION;
		minLag = (int) Math.floor(rate / frequency(MAX_NOTE));
		maxLag = (int) Math.ceil(rate / frequency(MIN_NOTE)) + 1;
		nsdf = new double[maxLag + 2];
	}

	private static double frequency(int midi) {
		return 440 * Math.pow(2, (midi - 69) / 12.0);
	}

	void add(short[] samples, int count) {
		for (int i = 0; i < count; i++) {
			sum += samples[i];
			if (++summed == DECIMATION) {
				push(sum / (float) DECIMATION / 32768f);
				sum = 0;
				summed = 0;
			}
		}
	}

	private void push(float sample) {
		frame[filled++] = sample;
		if (filled == FRAME) {
			step(detect());
			System.arraycopy(frame, HOP, frame, 0, FRAME - HOP);
			filled = FRAME - HOP;
		}
	}

	private void step(int midi) {
		long index = frameIndex++;
		if (midi == currentNote) {
			if (midi >= 0) {
				currentFrames++;
			}
			return;
		}
		close();
		currentNote = midi;
		currentStart = index;
		currentFrames = midi >= 0 ? 1 : 0;
	}

	private void close() {
		if (currentNote >= 0 && currentFrames >= MIN_FRAMES) {
			MusicRecognizeNote n = new MusicRecognizeNote();
			n.note = currentNote;
			n.starttime = millis(currentStart);
			// each frame stands for one hop, so notes in a row do not overlap
			n.duration = millis(currentFrames);
			notes.add(n);
		}
		currentNote = -1;
		currentFrames = 0;
	}

	private int millis(long frames) {
		return (int) Math.round(frames * HOP * 1000 / rate);
	}

	/** The notes so far, the one still sounding included. */
	ArrayList<MusicRecognizeNote> finish() {
		close();
		return new ArrayList<MusicRecognizeNote>(notes);
	}

	/** The MIDI note of the frame, or -1 for silence or no clear pitch. */
	private int detect() {
		double energy = 0;
		for (float s : frame) {
			energy += s * s;
		}
		double rms = Math.sqrt(energy / FRAME) * 32768;
		if (20 * Math.log10(Math.max(rms, 1)) < SILENCE_DB) {
			return -1;
		}
		for (int lag = 1; lag <= maxLag + 1; lag++) {
			double acf = 0;
			double m = 0;
			for (int i = 0; i + lag < FRAME; i++) {
				acf += frame[i] * frame[i + lag];
				m += frame[i] * frame[i] + frame[i + lag] * frame[i + lag];
			}
			nsdf[lag] = m == 0 ? 0 : 2 * acf / m;
		}
		// peaks count only after the curve first goes below zero
		int lag = 1;
		while (lag <= maxLag && nsdf[lag] > 0) {
			lag++;
		}
		double best = 0;
		for (int t = Math.max(lag, minLag); t <= maxLag; t++) {
			if (nsdf[t] > nsdf[t - 1] && nsdf[t] >= nsdf[t + 1]) {
				best = Math.max(best, nsdf[t]);
			}
		}
		if (best < VOICED) {
			return -1;
		}
		// the first peak close to the best one is the period (later ones are its multiples)
		for (int t = Math.max(lag, minLag); t <= maxLag; t++) {
			if (nsdf[t] > nsdf[t - 1] && nsdf[t] >= nsdf[t + 1] && nsdf[t] >= 0.8 * best) {
				double a = nsdf[t - 1];
				double b = nsdf[t];
				double c = nsdf[t + 1];
				double d = a - 2 * b + c;
				double period = d == 0 ? t : t + (a - c) / (2 * d);
				int midi = (int) Math.round(69 + 12 * Math.log(rate / period / 440) / Math.log(2));
				return midi >= MIN_NOTE && midi <= MAX_NOTE ? midi : -1;
			}
		}
		return -1;
	}
}
