package com.jalritec.util;

import android.app.Activity;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Plays a notes string of NoteLoader ("midi:startMs:durationMs;...") with one tone sample through
 * a SoundPool, each pitch by the playback rate of the sample, as the project's SoundEngine does:
 * the sample sounds TONE_ROOT_NOTE (middle C) at rate 1 and k semitones away at 2^(k/12). SoundPool
 * rates reach one octave either way (0.5 to 2.0), so a note further away is played an octave (or
 * more) nearer, with its own pitch class.
 *
 * Use: resetSoundSourcePathUrl(localToneFile), play(notes), start(activity). Playing runs on a
 * thread of its own; the listener gets the progress (0 to 1 of the notes' length) on the
 * activity's UI thread about ten times a second, and, when the notes have all been played, a last
 * onProgress(1) with isPlaying already false. stopThread ends playing without a last call.
 */
public class PFMusicXmlPlayer {

    private static final String TAG = "PFMusicXmlPlayer";

    /** The MIDI note a tone sample sounds at rate 1. */
    public static final int TONE_ROOT_NOTE = 60;
    private static final int MAX_STREAMS = 8;
    private static final long PROGRESS_INTERVAL_MS = 100;
    /** How long playing waits at most for the sample to be decoded. */
    private static final long LOAD_WAIT_MS = 3000;

    public interface XmlPlayerListener {
        void onProgress(float progress);
    }

    public XmlPlayerListener listener;
    /** True from start until the notes have been played or stopThread is called. */
    public volatile boolean isPlaying = false;

    /** Notes as {midi, startMs, durationMs}, ordered by start. */
    private int[][] notes = new int[0][];
    private int tag = -1;

    private SoundPool soundPool;
    private String soundPath;
    private int soundId = 0;
    private volatile boolean soundLoaded = false;
    private final Object loadLock = new Object();

    private Thread thread;
    /** Raised by every start and stop; a playing thread works only while it holds the current one. */
    private volatile int generation = 0;

    public boolean isPlaying() {
        return isPlaying;
    }

    public void setTag(int tag) {
        this.tag = tag;
    }

    public int getTag() {
        return tag;
    }

    /**
     * Takes the notes to play (and to report minMidiNote/maxMidiNote of). Entries that are not
     * "midi:startMs:durationMs" are skipped; null or "" is no note.
     */
    public void resetNotes(String notesString) {
        ArrayList<int[]> list = new ArrayList<int[]>();
        if (!TextUtils.isEmpty(notesString)) {
            for (String entry : notesString.split(";")) {
                String[] parts = entry.trim().split(":");
                if (parts.length != 3) {
                    continue;
                }
                try {
                    list.add(new int[]{Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2])});
                } catch (NumberFormatException e) {
                    Log.w(TAG, "bad note " + entry);
                }
            }
        }
        int[][] parsed = list.toArray(new int[list.size()][]);
        Arrays.sort(parsed, new Comparator<int[]>() {
            @Override
            public int compare(int[] a, int[] b) {
                return a[1] != b[1] ? (a[1] < b[1] ? -1 : 1) : a[0] - b[0];
            }
        });
        notes = parsed;
    }

    /** Lowest MIDI note of the notes, 0 when there is none. */
    public int minMidiNote() {
        if (notes.length == 0) {
            return 0;
        }
        int min = Integer.MAX_VALUE;
        for (int[] note : notes) {
            min = Math.min(min, note[0]);
        }
        return min;
    }

    /** Highest MIDI note of the notes, 0 when there is none. */
    public int maxMidiNote() {
        if (notes.length == 0) {
            return 0;
        }
        int max = Integer.MIN_VALUE;
        for (int[] note : notes) {
            max = Math.max(max, note[0]);
        }
        return max;
    }

    /**
     * Loads the tone sample (a local sound file) to play the notes with; the same file is not
     * loaded twice.
     */
    public void resetSoundSourcePathUrl(String localToneFile) {
        if (soundPool == null) {
            soundPool = new SoundPool(MAX_STREAMS, AudioManager.STREAM_MUSIC, 0);
            soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                @Override
                public void onLoadComplete(SoundPool pool, int sampleId, int status) {
                    synchronized (loadLock) {
                        if (sampleId == soundId && status == 0) {
                            soundLoaded = true;
                            loadLock.notifyAll();
                        }
                    }
                }
            });
        }
        if (localToneFile != null && localToneFile.equals(soundPath) && soundId != 0) {
            return;
        }
        synchronized (loadLock) {
            if (soundId != 0) {
                soundPool.unload(soundId);
            }
            soundLoaded = false;
            soundPath = localToneFile;
            soundId = TextUtils.isEmpty(localToneFile) ? 0 : soundPool.load(localToneFile, 1);
        }
    }

    /**
     * Sets the notes that start plays from their beginning.
     */
    public void play(String notesString) {
        resetNotes(notesString);
    }

    /**
     * Plays the notes from their beginning, reporting progress on the activity's UI thread. A
     * playing that is still running is stopped first.
     */
    public void start(final Activity activity) {
        stopThread();
        final int myGeneration = ++generation;
        final int[][] toPlay = notes;
        isPlaying = true;
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                playNotes(activity, toPlay, myGeneration);
            }
        }, TAG);
        thread.start();
    }

    /**
     * Ends playing at once; the listener is not called.
     */
    public void stopThread() {
        generation++;
        isPlaying = false;
        if (thread != null) {
            thread.interrupt();
            thread = null;
        }
    }

    /**
     * Stops playing and frees the sample; the player can be used again after a new
     * resetSoundSourcePathUrl.
     */
    public void destroy() {
        stopThread();
        if (soundPool != null) {
            soundPool.release();
            soundPool = null;
        }
        soundPath = null;
        soundId = 0;
        soundLoaded = false;
    }

    /** Playback rate of the sample for a MIDI note, folded by octaves into SoundPool's 0.5..2. */
    static float rateForNote(int midi) {
        int semitones = midi - TONE_ROOT_NOTE;
        while (semitones > 12) {
            semitones -= 12;
        }
        while (semitones < -12) {
            semitones += 12;
        }
        return (float) Math.pow(2, semitones / 12.0);
    }

    private boolean current(int myGeneration) {
        return myGeneration == generation;
    }

    private void playNotes(Activity activity, int[][] toPlay, int myGeneration) {
        SoundPool pool = soundPool;
        int sample = soundId;
        // SoundPool decodes in the background; notes played before that stay silent.
        synchronized (loadLock) {
            long waitUntil = SystemClock.uptimeMillis() + LOAD_WAIT_MS;
            while (sample != 0 && !soundLoaded && current(myGeneration)) {
                long left = waitUntil - SystemClock.uptimeMillis();
                if (left <= 0) {
                    Log.w(TAG, "tone not decoded in time: " + soundPath);
                    break;
                }
                try {
                    loadLock.wait(left);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }

        long total = 0;
        for (int[] note : toPlay) {
            total = Math.max(total, (long) note[1] + note[2]);
        }
        ArrayList<long[]> sounding = new ArrayList<long[]>(); // {streamId, endMs}
        long begin = SystemClock.uptimeMillis();
        long lastProgress = -PROGRESS_INTERVAL_MS;
        int next = 0;
        try {
            while (current(myGeneration)) {
                long now = SystemClock.uptimeMillis() - begin;
                while (next < toPlay.length && toPlay[next][1] <= now) {
                    int[] note = toPlay[next++];
                    if (pool != null && sample != 0) {
                        int stream = pool.play(sample, 1f, 1f, 1, 0, rateForNote(note[0]));
                        if (stream != 0) {
                            sounding.add(new long[]{stream, (long) note[1] + note[2]});
                        }
                    }
                }
                for (int i = sounding.size() - 1; i >= 0; i--) {
                    if (sounding.get(i)[1] <= now) {
                        pool.stop((int) sounding.get(i)[0]);
                        sounding.remove(i);
                    }
                }
                if (now >= total && next >= toPlay.length) {
                    break;
                }
                if (now - lastProgress >= PROGRESS_INTERVAL_MS) {
                    lastProgress = now;
                    report(activity, myGeneration, total > 0 ? Math.min(1f, now / (float) total) : 1f);
                }
                long wake = Math.min(total, lastProgress + PROGRESS_INTERVAL_MS);
                if (next < toPlay.length) {
                    wake = Math.min(wake, toPlay[next][1]);
                }
                for (long[] s : sounding) {
                    wake = Math.min(wake, s[1]);
                }
                Thread.sleep(Math.max(1, wake - now));
            }
        } catch (InterruptedException e) {
            // stopped
        } finally {
            for (long[] s : sounding) {
                if (pool != null) {
                    pool.stop((int) s[0]);
                }
            }
        }
        if (current(myGeneration)) {
            isPlaying = false;
            report(activity, myGeneration, 1f);
        }
    }

    private void report(Activity activity, final int myGeneration, final float progress) {
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                XmlPlayerListener l = listener;
                if (current(myGeneration) && l != null) {
                    l.onProgress(progress);
                }
            }
        });
    }
}
