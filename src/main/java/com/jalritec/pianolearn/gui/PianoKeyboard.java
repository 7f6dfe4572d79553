package com.jalritec.pianolearn.gui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.SparseIntArray;
import android.view.MotionEvent;
import android.view.View;

import com.jalritec.pianolearn.MyApp;
import com.jalritec.pianolearn.PianoActivity;
import com.jalritec.pianolearn.PianoMode;
import com.jalritec.pianolearn.SceneMode;
import com.jalritec.pianolearn.util.KeyBoardOption;
import com.wiyun.engine.nodes.Director;

/**
 * The keyboard the player touches, laid over the bottom of the piano screen where the engine
 * draws its keys (PianoKeyboard_WY). It has the same keys in the same places: white keys of
 * width/whiteKeys, black keys two thirds as wide and five ninths as high, the keyboard stretched
 * by KeyBoardOption.SCALE and shifted by KeyBoardOption.OFFSET (or whole and unshifted while a
 * song is shown in the play scene). Each finger presses the key under it: the note sounds, the
 * engine key goes down until the finger lifts or slides to another key, and the song being played
 * hears the press.
 */
public class PianoKeyboard extends View {
	private static final int NO_KEY = -1;

	private final Paint paint = new Paint();
	private final SparseIntArray fingers = new SparseIntArray();
	private final int[] pressedCount = new int[KeyBoardOption.NUM_KEYS_MAX];

	public PianoKeyboard(Context context) {
		super(context);
		paint.setAntiAlias(true);
	}

	/** As wide as offered, and 11/32 of the offered height, like the engine's keys. */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec) * 11 / 32;
		setMeasuredDimension(width, height);
	}

	private static int numKeys() {
		return PianoKeyboard_WY.NUM_KEYS > 0 ? PianoKeyboard_WY.NUM_KEYS : KeyBoardOption.NUM_KEYS;
	}

	private static int numWhiteKeys() {
		return PianoKeyboard_WY.NUM_WHITE_KEYS > 0 ? PianoKeyboard_WY.NUM_WHITE_KEYS
				: KeyBoardOption.NUM_WHITE_KEYS;
	}

	private static int lowestNote() {
		return PianoKeyboard_WY.NUM_KEYS > 0 ? PianoKeyboard_WY.KEY_NOTE_OFFSET
				: KeyBoardOption.KEY_NOTE_OFFSET;
	}

	private static boolean wholeKeyboard() {
		return MyApp.getPianoMode() == PianoMode.show && MyApp.getSceneMode() == SceneMode.play;
	}

	private static float scale() {
		return wholeKeyboard() ? 1 : KeyBoardOption.SCALE;
	}

	private static float offset() {
		return wholeKeyboard() ? 0 : KeyBoardOption.OFFSET;
	}

	private int whiteKeyWidth() {
		return getWidth() / Math.max(1, numWhiteKeys());
	}

	private static boolean isBlack(int note) {
		switch (((note % 12) + 12) % 12) {
		case 1:
		case 3:
		case 6:
		case 8:
		case 10:
			return true;
		default:
			return false;
		}
	}

	/** Left edge of each key before stretching, placed as the engine places its keys. */
	private int[] keyPositions(int whiteWidth) {
		int n = numKeys();
		int blackWidth = whiteWidth * 2 / 3;
		int[] positions = new int[n];
		int left = 0;
		for (int key = 0; key < n; key++) {
			switch ((lowestNote() + key) % 12) {
			case 1:
			case 6:
				positions[key] = left + (int) (-0.6f * blackWidth);
				break;
			case 3:
			case 10:
				positions[key] = left + (int) (-0.4f * blackWidth);
				break;
			case 8:
				positions[key] = left + (int) (-0.5f * blackWidth);
				break;
			default:
				positions[key] = left;
				left += whiteWidth;
				break;
			}
		}
		return positions;
	}

	/** The key under a point of this view, or NO_KEY. Black keys lie over the white ones. */
	private int keyAt(float x, float y) {
		int whiteWidth = whiteKeyWidth();
		if (whiteWidth <= 0 || y < 0 || y > getHeight()) {
			return NO_KEY;
		}
		int blackWidth = whiteWidth * 2 / 3;
		int blackHeight = getHeight() * 5 / 9;
		float local = (x - offset()) / scale();
		int[] positions = keyPositions(whiteWidth);
		int low = lowestNote();
		if (y < blackHeight) {
			for (int key = 0; key < positions.length; key++) {
				if (isBlack(low + key) && local >= positions[key]
						&& local < positions[key] + blackWidth) {
					return key;
				}
			}
		}
		for (int key = 0; key < positions.length; key++) {
			if (!isBlack(low + key) && local >= positions[key]
					&& local < positions[key] + whiteWidth) {
				return key;
			}
		}
		return NO_KEY;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getActionMasked();
		switch (action) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_POINTER_DOWN: {
			int index = event.getActionIndex();
			fingerOn(event.getPointerId(index), keyAt(event.getX(index), event.getY(index)));
			break;
		}
		case MotionEvent.ACTION_MOVE:
			for (int index = 0; index < event.getPointerCount(); index++) {
				fingerOn(event.getPointerId(index), keyAt(event.getX(index), event.getY(index)));
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
			fingerOn(event.getPointerId(event.getActionIndex()), NO_KEY);
			break;
		case MotionEvent.ACTION_CANCEL:
			for (int i = fingers.size() - 1; i >= 0; i--) {
				fingerOn(fingers.keyAt(i), NO_KEY);
			}
			break;
		default:
			break;
		}
		return true;
	}

	/** The finger now rests on key (NO_KEY: lifted); a change releases the old key first. */
	private void fingerOn(int finger, int key) {
		int old = fingers.get(finger, NO_KEY);
		if (old == key) {
			return;
		}
		if (old != NO_KEY) {
			release(old);
		}
		if (key == NO_KEY) {
			fingers.delete(finger);
		} else {
			fingers.put(finger, key);
			press(key);
		}
		invalidate();
	}

	private void press(int key) {
		final int tone = lowestNote() + key;
		if (key < pressedCount.length) {
			pressedCount[key]++;
		}
		final PianoActivity activity = MyApp.getContext();
		if (activity == null) {
			return;
		}
		activity.playSound(tone);
		Director.getInstance().runOnGLThread(new Runnable() {
			@Override
			public void run() {
				activity.shake(tone, 1);
			}
		});
		if (activity.piano != null) {
			activity.piano.press(tone);
		}
	}

	private void release(int key) {
		final int tone = lowestNote() + key;
		if (key < pressedCount.length && pressedCount[key] > 0) {
			pressedCount[key]--;
			if (pressedCount[key] > 0) {
				return;
			}
		}
		final PianoActivity activity = MyApp.getContext();
		if (activity == null) {
			return;
		}
		Director.getInstance().runOnGLThread(new Runnable() {
			@Override
			public void run() {
				activity.shake(tone, 0);
			}
		});
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int whiteWidth = whiteKeyWidth();
		if (whiteWidth <= 0) {
			return;
		}
		int blackWidth = whiteWidth * 2 / 3;
		int height = getHeight();
		int blackHeight = height * 5 / 9;
		int[] positions = keyPositions(whiteWidth);
		int low = lowestNote();
		canvas.save();
		canvas.translate(offset(), 0);
		canvas.scale(scale(), 1);
		for (int pass = 0; pass < 2; pass++) {
			boolean black = pass == 1;
			for (int key = 0; key < positions.length; key++) {
				if (isBlack(low + key) != black) {
					continue;
				}
				boolean down = key < pressedCount.length && pressedCount[key] > 0;
				float left = positions[key];
				float right = left + (black ? blackWidth : whiteWidth);
				float bottom = black ? blackHeight : height;
				paint.setStyle(Paint.Style.FILL);
				if (down) {
					paint.setColor(Color.rgb(0xba, 0xff, 0x00));
				} else {
					paint.setColor(black ? Color.rgb(0x20, 0x20, 0x20) : Color.WHITE);
				}
				canvas.drawRect(left, 0, right, bottom, paint);
				paint.setStyle(Paint.Style.STROKE);
				paint.setColor(Color.rgb(0x60, 0x60, 0x60));
				canvas.drawRect(left, 0, right, bottom, paint);
			}
		}
		canvas.restore();
	}
}
