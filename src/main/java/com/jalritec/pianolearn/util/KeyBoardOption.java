/*
 * Holds the piano keyboard layout as mutable statics shared by all callers: key count, lowest
 * note, white-key count, scale and a middle note. init(MidiFile, listener) measures the file's
 * tone range and calls the listener when the count or offset changes. init(int) loads the first
 * TYPE row and clears the tone lists. isInRage and autoAddTone work on a 24-key window around
 * KEY_NOTE_MIC.
 */
package com.jalritec.pianolearn.util;

import android.util.Log;

import com.jalritec.pianolearn.Note;
import com.jalritec.pianolearn.midi.MidiFile;
import com.jalritec.pianolearn.midi.MidiNote;
import com.jalritec.pianolearn.midi.MidiTrack;

import java.util.Random;
import java.util.Vector;

public class KeyBoardOption {

	/**
	 * Centre of the 24-key window: isInRage accepts tones from KEY_NOTE_MIC-12 to KEY_NOTE_MIC+11.
	 */
	public static int KEY_NOTE_MIC = 60;

	public static int MID_NUM_KEYS = 24;
	public static int MID_NOTE_OFFSET = 24;

	// 对应的结果数(88)
	public static int NUM_KEYS = 88;

	public static final int NUM_KEYS_MAX = 88;

	// 白色块数(51)
	public static int NUM_WHITE_KEYS = 51;

	// 最小音调值(24)
	public static int KEY_NOTE_OFFSET = 24;
	public static final int KEY_NOTE_OFFSET_MIN = 24;

	public static float OFFSET = -200;

	public static float SCALE = NUM_WHITE_KEYS / 14.0f;

	/**
	 * Rows are {key count, white keys, lowest note}; init(int) reads only row 0.
	 */
	final static int[][] TYPE = { { 88, 51, 24 }, { 61, 36, 36 },
			{ 49, 29, 36 }, { 25, 15, 48 }, { 24, 14, 48 } };

	/**
	 * Once either list has an entry, isInRage also demands that notes start on a beat.
	 */
	static Vector<String> ranges = new Vector<String>();
	static Vector<Integer> rangestone = new Vector<Integer>();

	/**
	 * 音调取小值檢測
	 * 
	 * @param x
	 * @return
	 */
	private static int fixOffset(int x) {
		if (x < KEY_NOTE_OFFSET_MIN)
			return KEY_NOTE_OFFSET_MIN;
		return x;
	}

	/**
	 * 音调范围合理检测
	 * 
	 * @param min
	 * @param max
	 * @return
	 */
	private static int getNumKeys(int min, int max) {
		int range = max - min + 1;
		if (range > NUM_KEYS_MAX) {
			range = NUM_KEYS_MAX;
		}
		return range;
	}

	private static int getWhiteKey(int numKeys, int keyNoteOffset) {
		// 一个八度内每个半音之前的白键数
		final int[] WHITE_KEYS_BEFORE = { 0, 0, 1, 1, 2, 3, 3, 4, 4, 5, 5, 6 };
		int numClefsContains = 7;
		int height = numKeys + keyNoteOffset;
		// Counts the white keys below height minus those below the offset, at seven per octave.
		// Example, 88 keys from 24: height 112 gives 2 + 9*7 = 65, minus 0 + 2*7 = 14, so 51.
		int whiteKeys = WHITE_KEYS_BEFORE[height % WHITE_KEYS_BEFORE.length]
				+ (height / 12) * numClefsContains
				- WHITE_KEYS_BEFORE[keyNoteOffset % WHITE_KEYS_BEFORE.length]
				- (keyNoteOffset / 12)
				* numClefsContains;
		return whiteKeys;
	}

	public interface PianlStateListener {
		public void onStateChanged(int numKeys);
	}

	// 动态范围变化
	public static void init(MidiFile mf, PianlStateListener listener) {

		int max = 0, min = 120;
		int numOfKeys = NUM_KEYS;
		Vector<Note> test;
		test = getNotes(mf);

		if (test != null) {
			for (Note n : test) {// get range of Tone
				if (min > n.tone)
					min = n.tone;
				if (max < n.tone)
					max = n.tone;
			}

			// 上下各扩展一个音
			min--;
			max++;

			// get data
			min = fixOffset(min);
			numOfKeys = getNumKeys(min, max);

			numOfKeys = fixNumKeys(min, numOfKeys);

			NUM_WHITE_KEYS = getWhiteKey(numOfKeys, min);

			// 防止不一致
			if (KEY_NOTE_OFFSET == min && NUM_KEYS == numOfKeys) {
				KEY_NOTE_OFFSET = min;
				NUM_KEYS = numOfKeys;
			} else {
				KEY_NOTE_OFFSET = min;
				NUM_KEYS = numOfKeys;

				// The listener fires only when the fitted offset or key count differs from the
				// stored values.
				if (listener != null) {
					listener.onStateChanged(numOfKeys);

				}
			}

			MID_NOTE_OFFSET = KEY_NOTE_OFFSET;
			KEY_NOTE_MIC = KEY_NOTE_OFFSET + NUM_KEYS / 2;

			// 默认显示0
			init(0);

			// init(0) above set NUM_KEYS, KEY_NOTE_OFFSET and NUM_WHITE_KEYS back to row 0, so
			// SCALE follows those. MID_NOTE_OFFSET and KEY_NOTE_MIC keep the fitted values.
			SCALE = NUM_WHITE_KEYS / 14.0f;
			Log.d("Ioption", "k=" + NUM_KEYS + "w=" + NUM_WHITE_KEYS + "min="
					+ min + "max=" + max);
		}
	}

	private static Vector<Note> getNotes(MidiFile mf) {
		Vector<Note> test;
		test = new Vector<Note>();
		// 获得音调数组
		for (MidiTrack tr : mf.getTracks()) {
			for (MidiNote n : tr.getNotes()) {
				test.add(new Note(n.getNumber(), n.getChannel(), 128, n
						.getStartTime(), n.getDuration()));

			}
		}
		return test;
	}

	@SuppressWarnings("static-access")
	public static void init(int poi) {
		if (poi <= 4 && poi >= 0) {
			int index = 0;

			NUM_WHITE_KEYS = TYPE[index][1];
			KEY_NOTE_OFFSET = TYPE[index][2];
			NUM_KEYS = TYPE[index][0];
			SCALE = NUM_WHITE_KEYS / 14.0f;

			ranges = new Vector<String>();
			rangestone = new Vector<Integer>();

		}
	}
	public static void initLesson(){
		KEY_NOTE_MIC = 60;
		init(0);
	}

	// Helpers-------------------------------------
	// -------------------------------------------
	private static int fixNumKeys(int min, int numOfKeys) {
		// Raises a short range to 24 keys; otherwise caps the count so that min plus count stays
		// at most 111.
		if (numOfKeys < 24) {
			numOfKeys = 24;
		} else if (numOfKeys > 111 - min)
			numOfKeys = 111 - min;
		return numOfKeys;
	}

	// 判断音符是否在当前音域内
	public static boolean isInRage(Note n, MidiFile file) {
		if (n.tone > KEY_NOTE_MIC + 11 || n.tone < KEY_NOTE_MIC - 12)
			return false;
		if (ranges.size() != 0 || rangestone.size() != 0) {
			// Beat length is measure / numerator: with 1920 and 4 it is 480, so a start of 960
			// passes and 1000 fails.
			if (n.start % (file.getTime().getMeasure() / file.getTime().getNumerator()) != 0)
					return false;
			return true;
		}
		return true;
	}

	public static void addTone(int a) {
		rangestone.add(a);
	}

	public static void addTone(String a) {
		ranges.add(a);
	}

	// 随机添加连续的 len 个音
	public static void autoAddTone(int len) {
		if (len > MID_NUM_KEYS)
			len = MID_NUM_KEYS;
		Random r = new Random();
		int bound = MID_NUM_KEYS - len;
		// Example, len 5: bound is 19, so the start offset is 0 to 18, then shifted to begin at
		// KEY_NOTE_MIC-12.
		int a = bound > 0 ? r.nextInt(bound) : 0;
		Log.d("random", "a=" + a);
		a = a + KEY_NOTE_MIC - 12;
		Log.d("random", "a=" + a);
		for (int i = 0; i < len; i++) {
			addTone(a + i);
		}
	}
}
