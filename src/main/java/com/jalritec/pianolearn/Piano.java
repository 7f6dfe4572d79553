package com.jalritec.pianolearn;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.jalritec.pianolearn.gui.PlayerListener;
import com.jalritec.pianolearn.midi.MidiNote;
import com.jalritec.pianolearn.midi.MidiTrack;
import com.jalritec.pianolearn.midi.NoteDuration;
import com.jalritec.pianolearn.util.KeyBoardOption;
import com.jalritec.pianolearn.widget.Dot;
import com.wiyun.engine.nodes.Director;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A song being played on the piano screen. Time runs at the song's tempo from a second after the
 * song is loaded, moving currentPulseTime on, which the staff and its seek bar follow.
 * <ul>
 * <li>In show mode the piano plays every note itself: it sounds the note and holds its key down on
 * the keyboard until the note ends.</li>
 * <li>In the other modes the notes the player must play (those in the keyboard's range, drawn
 * bright on the staff) stop the time at their start until the player has pressed all of them;
 * in learn mode their keys are pointed out, in free mode (the tests) they are not. Notes outside
 * that range are played by the piano as accompaniment.</li>
 * </ul>
 * When the last note is over the listener hears onPlayComplete with the score: the notes played
 * right less the wrong keys pressed while the piano waited. Everything runs on the main thread;
 * the engine's keys, staff and figure are changed on the GL thread.
 */
public class Piano extends DrawFile {
	private static final long TICK_MS = 30;
	private static final long START_DELAY_MS = 1000;

	/** Where the song is, in pulses. */
	public volatile double currentPulseTime;
	/** The staff sprite of each note, put here by the staff as it draws the notes. */
	public Map<Note, Dot> dots = new ConcurrentHashMap<Note, Dot>();

	private final List<Note> notes;
	private final boolean[] keyHeld;
	private final int endPulse;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private volatile PlayerListener listener;

	private int nextNote;
	private final List<Integer> sounding = new ArrayList<Integer>();
	private final List<Integer> waiting = new ArrayList<Integer>();
	private volatile boolean running;
	private boolean finished;
	private long lastTick;
	private int rightNotes;
	private int wrongKeys;

	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			step();
		}
	};

	public Piano(byte[] data, String title) {
		super(data, title);
		notes = buildNotes();
		keyHeld = new boolean[notes.size()];
		int end = 0;
		for (Note n : notes) {
			end = Math.max(end, n.start + n.duration);
		}
		endPulse = end;
		running = true;
		lastTick = SystemClock.uptimeMillis() + START_DELAY_MS;
		handler.postDelayed(tick, START_DELAY_MS);
	}

	/** The notes of all tracks, by start time; each knows the index of its track. */
	private List<Note> buildNotes() {
		List<Note> list = new ArrayList<Note>();
		List<MidiTrack> trackList = getTracks();
		for (int t = 0; t < trackList.size(); t++) {
			for (MidiNote m : trackList.get(t).getNotes()) {
				Note n = new Note(m.getNumber(), m.getChannel(), 128, m.getStartTime(),
						m.getDuration());
				n.track = t;
				list.add(n);
			}
		}
		Collections.sort(list, new Comparator<Note>() {
			@Override
			public int compare(Note a, Note b) {
				if (a.start != b.start) {
					return a.start < b.start ? -1 : 1;
				}
				return a.tone - b.tone;
			}
		});
		return list;
	}

	public List<Note> getNotes() {
		return notes;
	}

	/** The written value of the song's first note; null for a song without notes. */
	public NoteDuration getFirstNoteDuration() {
		return notes.isEmpty() ? null : getTime().GetStickNoteDuration(notes.get(0).duration);
	}

	public void setPlayerListener(PlayerListener listener) {
		this.listener = listener;
	}

	/** Stops the time where it is; resume() goes on from there. */
	public void stop() {
		running = false;
		handler.removeCallbacks(tick);
	}

	/** Lets the time run again; a song that has ended starts over. */
	public void resume() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (finished) {
					restart();
				}
				if (!running) {
					running = true;
					lastTick = SystemClock.uptimeMillis();
					handler.removeCallbacks(tick);
					handler.post(tick);
				}
			}
		});
	}

	/**
	 * A key of the keyboard went down. While the piano waits for the player, the right key counts
	 * as a note played right and a wrong one as a mistake; other presses only sound. Main thread.
	 */
	public void press(int tone) {
		if (!running || waiting.isEmpty() || MyApp.getPianoMode() == PianoMode.show) {
			return;
		}
		for (int k = 0; k < waiting.size(); k++) {
			final int i = waiting.get(k);
			if (notes.get(i).tone == tone) {
				waiting.remove(k);
				rightNotes++;
				onGL(new Runnable() {
					@Override
					public void run() {
						Dot dot = dots.get(notes.get(i));
						if (dot != null) {
							dot.onHappy();
						}
						PianoActivity activity = MyApp.getContext();
						if (activity != null && activity.pianoKeyboard_WY != null) {
							activity.pianoKeyboard_WY.getPV().onDirect();
						}
					}
				});
				return;
			}
		}
		wrongKeys++;
		final int times = wrongKeys;
		final List<Integer> waited = new ArrayList<Integer>(waiting);
		onGL(new Runnable() {
			@Override
			public void run() {
				for (int i : waited) {
					Dot dot = dots.get(notes.get(i));
					if (dot != null) {
						dot.onWrong(times);
					}
				}
				PianoActivity activity = MyApp.getContext();
				if (activity != null && activity.pianoKeyboard_WY != null) {
					activity.pianoKeyboard_WY.getPV().onWrong(times);
				}
			}
		});
	}

	private void step() {
		if (!running) {
			return;
		}
		long now = SystemClock.uptimeMillis();
		double target = currentPulseTime;
		if (now > lastTick) {
			target += (now - lastTick) * pulsesPerMilli();
		}
		lastTick = now;
		boolean show = MyApp.getPianoMode() == PianoMode.show;
		boolean prompt = MyApp.getPianoMode() != PianoMode.free;

		if (show) {
			// The piano plays what it was waiting for.
			for (int i : waiting) {
				sound(i, true);
			}
			waiting.clear();
		} else if (!waiting.isEmpty()) {
			target = currentPulseTime;
		}

		while (nextNote < notes.size() && notes.get(nextNote).start <= target) {
			int i = nextNote++;
			Note n = notes.get(i);
			if (!show && KeyBoardOption.isInRage(n, this)) {
				waiting.add(i);
				target = n.start;
				if (prompt) {
					shade(n.tone, 3);
				}
			} else {
				sound(i, show);
			}
		}
		currentPulseTime = Math.max(currentPulseTime, target);

		for (int k = sounding.size() - 1; k >= 0; k--) {
			int i = sounding.get(k);
			Note n = notes.get(i);
			if (n.start + n.duration <= currentPulseTime) {
				sounding.remove(k);
				if (keyHeld[i]) {
					keyHeld[i] = false;
					shade(n.tone, 0);
				}
			}
		}

		onGL(new Runnable() {
			@Override
			public void run() {
				PianoActivity activity = MyApp.getContext();
				if (activity != null) {
					activity.updateNolayer();
				}
			}
		});

		if (nextNote >= notes.size() && waiting.isEmpty() && sounding.isEmpty()
				&& currentPulseTime >= endPulse) {
			running = false;
			finished = true;
			PlayerListener l = listener;
			if (l != null) {
				l.onPlayComplete(rightNotes - wrongKeys);
			}
			return;
		}
		handler.postDelayed(tick, TICK_MS);
	}

	/** The piano sounds note i; with holdKey its key stays down until the note ends. */
	private void sound(int i, boolean holdKey) {
		Note n = notes.get(i);
		sounding.add(i);
		PianoActivity activity = MyApp.getContext();
		if (activity != null) {
			activity.playSound(n.tone);
		}
		if (holdKey) {
			keyHeld[i] = true;
			shade(n.tone, 1);
		}
	}

	/** Starts the song over: every note not reached, the score at nothing, the staff as drawn. */
	private void restart() {
		currentPulseTime = 0;
		nextNote = 0;
		sounding.clear();
		waiting.clear();
		rightNotes = 0;
		wrongKeys = 0;
		finished = false;
		for (int i = 0; i < notes.size(); i++) {
			keyHeld[i] = false;
		}
		onGL(new Runnable() {
			@Override
			public void run() {
				for (Map.Entry<Note, Dot> e : dots.entrySet()) {
					if (KeyBoardOption.isInRage(e.getKey(), Piano.this)) {
						e.getValue().onDirect();
					} else {
						e.getValue().onSleep();
					}
				}
			}
		});
	}

	/** Pulses per millisecond at the song's tempo. */
	private double pulsesPerMilli() {
		return getTime().getQuarter() * 1000.0 / getTime().getTempo();
	}

	private void shade(final int tone, final int shade) {
		onGL(new Runnable() {
			@Override
			public void run() {
				PianoActivity activity = MyApp.getContext();
				if (activity != null) {
					activity.shake(tone, shade);
				}
			}
		});
	}

	private static void onGL(Runnable work) {
		Director.getInstance().runOnGLThread(work);
	}
}
