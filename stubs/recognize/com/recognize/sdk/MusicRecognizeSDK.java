/*
 * Replacement for the music-recognition SDK (com.recognize.sdk.MusicRecognizeSDK), doing its work
 * plainly. startRecord records the microphone (16-bit PCM mono, 44.1 kHz) on a thread to a WAV
 * file at path + ".wav", reporting the input level to the listener; endRecord stops it, turns the
 * recording into notes (PitchTracker), hands them to mycallback and keeps them for
 * getResultNotes. createScore / addRest / addNote / saveScore build and write a MusicXML score.
 */
package com.recognize.sdk;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;

public class MusicRecognizeSDK {

	private static final String TAG = "MusicRecognizeSDK";
	private static final int SAMPLE_RATE = 44100;
	private static final MusicRecognizeSDK INSTANCE = new MusicRecognizeSDK();

	public MusicRecognizeCallback mycallback;

	private volatile MusicRecongizeInterface listener;
	private Recorder recorder;
	private ArrayList<MusicRecognizeNote> resultNotes = new ArrayList<MusicRecognizeNote>();
	private MusicXmlScore score;

	private MusicRecognizeSDK() {
	}

	public static MusicRecognizeSDK sharedInstance() {
		return INSTANCE;
	}

	public void setListener(MusicRecongizeInterface listener) {
		this.listener = listener;
	}

	// ---- recording and recognition ----

	/** Records to path + ".wav"; the instrument does not change how notes are found. */
	public synchronized void startRecord(String path, int instrument) {
		if (recorder != null) {
			recorder.finish();
		}
		recorder = new Recorder(path + ".wav");
		recorder.start();
	}

	/** Stops the recording; the notes go to mycallback and stay for getResultNotes. */
	public void endRecord() {
		Recorder r;
		synchronized (this) {
			r = recorder;
			recorder = null;
		}
		if (r == null) {
			return;
		}
		ArrayList<MusicRecognizeNote> notes = r.finish();
		synchronized (this) {
			resultNotes = notes;
		}
		MusicRecognizeCallback callback = mycallback;
		if (callback != null) {
			callback.recognizeNotes(new ArrayList<MusicRecognizeNote>(notes));
		}
	}

	public synchronized ArrayList<MusicRecognizeNote> getResultNotes() {
		return new ArrayList<MusicRecognizeNote>(resultNotes);
	}

	private class Recorder extends Thread {

		private final String wavPath;
		private final PitchTracker tracker = new PitchTracker(SAMPLE_RATE);
		private volatile boolean stopping;

		Recorder(String wavPath) {
			super("MusicRecognizeRecorder");
			this.wavPath = wavPath;
		}

		ArrayList<MusicRecognizeNote> finish() {
			stopping = true;
			try {
				join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			return tracker.finish();
		}

		@Override
		public void run() {
			int minBuffer = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
					AudioFormat.ENCODING_PCM_16BIT);
			short[] buffer = new short[SAMPLE_RATE / 10];
			AudioRecord record;
			try {
				record = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
						AudioFormat.ENCODING_PCM_16BIT, Math.max(minBuffer, buffer.length * 2));
			} catch (RuntimeException e) {
				Log.e(TAG, "no microphone", e);
				return;
			}
			if (record.getState() != AudioRecord.STATE_INITIALIZED) {
				Log.e(TAG, "microphone not available");
				record.release();
				return;
			}
			RandomAccessFile out = null;
			try {
				File file = new File(wavPath);
				if (file.getParentFile() != null) {
					file.getParentFile().mkdirs();
				}
				out = new RandomAccessFile(file, "rw");
				out.setLength(0);
				out.write(new byte[44]);
				byte[] bytes = new byte[buffer.length * 2];
				record.startRecording();
				long startNanos = System.nanoTime();
				long samples = 0;
				while (!stopping) {
					int n = record.read(buffer, 0, buffer.length);
					if (n < 0) {
						break;
					}
					for (int i = 0; i < n; i++) {
						bytes[2 * i] = (byte) buffer[i];
						bytes[2 * i + 1] = (byte) (buffer[i] >> 8);
					}
					out.write(bytes, 0, 2 * n);
					tracker.add(buffer, n);
					samples += n;
					MusicRecongizeInterface l = listener;
					if (l != null && n > 0) {
						l.onVolumeChanged(level(buffer, n));
					}
					// a real microphone's read waits for the sound; never run ahead of the clock
					long ahead = samples * 1000 / SAMPLE_RATE - (System.nanoTime() - startNanos) / 1000000;
					if (ahead > 0) {
						Thread.sleep(ahead);
					}
				}
				record.stop();
				writeWavHeader(out, samples);
			} catch (IOException e) {
				Log.e(TAG, "recording failed", e);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			} finally {
				record.release();
				if (out != null) {
					try {
						out.close();
					} catch (IOException e) {
						Log.e(TAG, "closing the recording failed", e);
					}
				}
			}
		}
	}

	/** dB of 16-bit full scale: 20 log10 of the samples' RMS. */
	private static double level(short[] samples, int count) {
		double sum = 0;
		for (int i = 0; i < count; i++) {
			sum += (double) samples[i] * samples[i];
		}
		return 20 * Math.log10(Math.max(Math.sqrt(sum / count), 1));
	}

	private static void writeWavHeader(RandomAccessFile out, long samples) throws IOException {
		int dataBytes = (int) (samples * 2);
		out.seek(0);
		out.writeBytes("RIFF");
		writeInt(out, 36 + dataBytes);
		out.writeBytes("WAVE");
		out.writeBytes("fmt ");
		writeInt(out, 16);
		writeShort(out, 1);
		writeShort(out, 1);
		writeInt(out, SAMPLE_RATE);
		writeInt(out, SAMPLE_RATE * 2);
		writeShort(out, 2);
		writeShort(out, 16);
		out.writeBytes("data");
		writeInt(out, dataBytes);
	}

	private static void writeInt(RandomAccessFile out, int v) throws IOException {
		out.write(new byte[] { (byte) v, (byte) (v >> 8), (byte) (v >> 16), (byte) (v >> 24) });
	}

	private static void writeShort(RandomAccessFile out, int v) throws IOException {
		out.write(new byte[] { (byte) v, (byte) (v >> 8) });
	}

	// ---- the score ----

	/** tempo in beats a minute; rhythm 0, 1, 2, 4 for 2/4, 3/4, 4/4, 6/8; fifths: sharps (+) or flats (-). */
	public synchronized int createScore(int tempo, int rhythm, int fifths) {
		score = new MusicXmlScore(tempo, rhythm, fifths);
		return 0;
	}

	/** duration in score units, 1024 to a whole note; nothing is added for 0 or less. */
	public synchronized int addRest(int duration) {
		if (score == null) {
			return -1;
		}
		score.add(-1, duration);
		return 0;
	}

	public synchronized int addNote(int note, int duration) {
		if (score == null) {
			return -1;
		}
		score.add(note, duration);
		return 0;
	}

	/** Writes the MusicXML file at path; 0 when written. */
	public synchronized int saveScore(String path) {
		if (score == null) {
			return -1;
		}
		try {
			score.write(new File(path));
			return 0;
		} catch (IOException e) {
			Log.e(TAG, "saving the score failed", e);
			return -1;
		}
	}
}
