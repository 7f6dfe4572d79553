package com.jalritec.util;

import android.content.Context;
import android.util.Log;

import com.jalritec.player.PTTJDownLoadUtil;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Reads the notes of a stave, a MusicXML score (score-partwise, uncompressed), for
 * PFMusicXmlPlayer. Loading runs on a thread of its own; the listener is called on that thread
 * with the notes, which are also kept in result (null until a stave has been read). A stave that
 * cannot be downloaded or read calls no listener and leaves result as it was.
 *
 * The notes string lists every sounding note as "midi:startMs:durationMs", separated by ';',
 * ordered by start then pitch, e.g. "60:0:500;64:500:500;67:1000:1000". midi is the MIDI note
 * number from pitch step, alter and octave (C4 = 60); times are milliseconds from the start of the
 * score, from duration/divisions in quarter notes and the score's tempo (sound tempo, quarter
 * notes per minute, 120 until one is given). Chord notes start with the note before them, tied
 * notes are joined into one, rests, grace and cue notes take no note. All parts play together
 * from time 0.
 */
public class NoteLoader {

    private static final String TAG = "NoteLoader";
    private static final double DEFAULT_TEMPO = 120;

    public interface NoteLoaderListener {
        void onNoteLoaded(NoteLoader loader, String notes);
    }

    public NoteLoaderListener listener;
    public String result;

    private final Context context;

    public NoteLoader(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * Downloads the stave at url into the app's files (named by the MD5 of the url, kept for next
     * time) and reads it.
     */
    public void loadWebStave(final String url) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String name = PTTJDownLoadUtil.MD5Encode(url);
                File local = context.getFileStreamPath(name);
                if (!PTTJDownLoadUtil.fileexits(local.getAbsolutePath())) {
                    boolean success = new PTTJDownLoadUtil(context).downFiletoDecive(url, name);
                    if (!success) {
                        Log.w(TAG, "stave download failed: " + url);
                        return;
                    }
                }
                read(local);
            }
        }).start();
    }

    /**
     * Reads the stave file at localXmlPath.
     */
    public void loadStave(final String localXmlPath) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (localXmlPath == null) {
                    Log.w(TAG, "no stave path");
                    return;
                }
                read(new File(localXmlPath));
            }
        }).start();
    }

    private void read(File file) {
        String notes;
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            notes = parse(in);
        } catch (IOException e) {
            Log.w(TAG, "stave not readable: " + file, e);
            return;
        } catch (XmlPullParserException e) {
            Log.w(TAG, "stave is no MusicXML: " + file, e);
            return;
        } catch (NumberFormatException e) {
            Log.w(TAG, "stave has an unreadable number: " + file, e);
            return;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        result = notes;
        NoteLoaderListener l = listener;
        if (l != null) {
            l.onNoteLoaded(this, notes);
        }
    }

    /** A note in quarter notes (beats) from the start. */
    private static class Note {
        int midi;
        double start;
        double length;
        long startMs;
        long durationMs;
    }

    private static final int[] STEP_SEMITONES = {9, 11, 0, 2, 4, 5, 7}; // A B C D E F G

    /**
     * MusicXML to the notes string described in the class comment.
     */
    static String parse(InputStream in) throws XmlPullParserException, IOException {
        XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        parser.setInput(in, null);

        ArrayList<Note> notes = new ArrayList<Note>();
        TreeMap<Double, Double> tempos = new TreeMap<Double, Double>();

        double divisions = 1;
        double cursor = 0;          // beats from the start, in the current part
        double lastStart = 0;       // start of the last note, for chords
        Map<Integer, Note> openTies = new HashMap<Integer, Note>();

        boolean inNote = false, inBackup = false, inForward = false;
        boolean chord = false, grace = false, cue = false, rest = false, tieStart = false, tieStop = false;
        boolean hasPitch = false;
        String step = null;
        double alter = 0;
        int octave = 4;
        double duration = 0;

        int event = parser.getEventType();
        while (event != XmlPullParser.END_DOCUMENT) {
            if (event == XmlPullParser.START_TAG) {
                String name = parser.getName();
                if ("part".equals(name)) {
                    divisions = 1;
                    cursor = 0;
                    lastStart = 0;
                    openTies.clear();
                } else if ("divisions".equals(name)) {
                    double d = Double.parseDouble(parser.nextText().trim());
                    if (d > 0) {
                        divisions = d;
                    }
                } else if ("sound".equals(name)) {
                    String tempo = parser.getAttributeValue(null, "tempo");
                    if (tempo != null) {
                        double bpm = Double.parseDouble(tempo.trim());
                        if (bpm > 0) {
                            tempos.put(cursor, bpm);
                        }
                    }
                } else if ("note".equals(name)) {
                    inNote = true;
                    chord = grace = cue = rest = tieStart = tieStop = hasPitch = false;
                    step = null;
                    alter = 0;
                    octave = 4;
                    duration = 0;
                } else if ("backup".equals(name)) {
                    inBackup = true;
                } else if ("forward".equals(name)) {
                    inForward = true;
                } else if (inNote) {
                    if ("chord".equals(name)) {
                        chord = true;
                    } else if ("grace".equals(name)) {
                        grace = true;
                    } else if ("cue".equals(name)) {
                        cue = true;
                    } else if ("rest".equals(name)) {
                        rest = true;
                    } else if ("pitch".equals(name)) {
                        hasPitch = true;
                    } else if ("step".equals(name)) {
                        step = parser.nextText().trim();
                    } else if ("alter".equals(name)) {
                        alter = Double.parseDouble(parser.nextText().trim());
                    } else if ("octave".equals(name)) {
                        octave = Integer.parseInt(parser.nextText().trim());
                    } else if ("duration".equals(name)) {
                        duration = Double.parseDouble(parser.nextText().trim()) / divisions;
                    } else if ("tie".equals(name)) {
                        String type = parser.getAttributeValue(null, "type");
                        if ("start".equals(type)) {
                            tieStart = true;
                        } else if ("stop".equals(type)) {
                            tieStop = true;
                        }
                    }
                } else if ("duration".equals(name) && (inBackup || inForward)) {
                    double d = Double.parseDouble(parser.nextText().trim()) / divisions;
                    cursor += inBackup ? -d : d;
                    if (cursor < 0) {
                        cursor = 0;
                    }
                }
            } else if (event == XmlPullParser.END_TAG) {
                String name = parser.getName();
                if ("note".equals(name)) {
                    inNote = false;
                    if (!grace) {
                        double start = chord ? lastStart : cursor;
                        if (!chord) {
                            lastStart = cursor;
                            cursor += duration;
                        }
                        if (!cue && !rest && hasPitch && step != null && step.length() > 0) {
                            int index = "ABCDEFG".indexOf(Character.toUpperCase(step.charAt(0)));
                            if (index >= 0) {
                                int midi = (octave + 1) * 12 + STEP_SEMITONES[index] + (int) Math.round(alter);
                                Note tied = tieStop ? openTies.get(midi) : null;
                                if (tied != null) {
                                    tied.length = start + duration - tied.start;
                                    if (!tieStart) {
                                        openTies.remove(midi);
                                    }
                                } else {
                                    Note note = new Note();
                                    note.midi = midi;
                                    note.start = start;
                                    note.length = duration;
                                    notes.add(note);
                                    if (tieStart) {
                                        openTies.put(midi, note);
                                    }
                                }
                            }
                        }
                    }
                } else if ("backup".equals(name)) {
                    inBackup = false;
                } else if ("forward".equals(name)) {
                    inForward = false;
                }
            }
            event = parser.next();
        }

        for (Note note : notes) {
            note.startMs = beatsToMs(tempos, note.start);
            note.durationMs = beatsToMs(tempos, note.start + note.length) - note.startMs;
        }
        Collections.sort(notes, new Comparator<Note>() {
            @Override
            public int compare(Note a, Note b) {
                if (a.startMs != b.startMs) {
                    return a.startMs < b.startMs ? -1 : 1;
                }
                return a.midi - b.midi;
            }
        });

        StringBuilder sb = new StringBuilder();
        for (Note note : notes) {
            if (note.durationMs <= 0) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append(';');
            }
            sb.append(note.midi).append(':').append(note.startMs).append(':').append(note.durationMs);
        }
        return sb.toString();
    }

    /**
     * Milliseconds at a position in beats, through the tempo changes before it.
     */
    private static long beatsToMs(TreeMap<Double, Double> tempos, double beats) {
        double ms = 0;
        double position = 0;
        double bpm = DEFAULT_TEMPO;
        for (Map.Entry<Double, Double> change : tempos.entrySet()) {
            if (change.getKey() >= beats) {
                break;
            }
            ms += (change.getKey() - position) * 60000 / bpm;
            position = change.getKey();
            bpm = change.getValue();
        }
        ms += (beats - position) * 60000 / bpm;
        return Math.round(ms);
    }
}
