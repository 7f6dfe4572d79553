/*
 * Turns note numbers into SoundPool playback through SoundEngine: each melodic method checks an
 * instrument range, picks the sample whose recorded note is closest to the requested one, derives
 * a playback rate with SoundEngine.pitchFromNote and returns the stream ID from SoundEngine.play,
 * or 0 when nothing plays. Drums instead need an exact note match and play at rate 1. Electric
 * guitar notes are grouped into tracks by track type. Each track keeps up to eight stream IDs and
 * the start time of its latest note, so a note that starts later silences what that track was
 * still sounding, while notes sharing a start time ring together.
 */
package com.eldetia.sound;

import android.util.Log;

public class CGNotePlayer {

    /**
     * Per track, up to eight live stream IDs. A 0 marks a free slot: emptySoundInEguitar looks for
     * 0, and the stop methods write 0 back.
     */
    int[][] eguitarSounds;
    /**
     * Start time of the most recent note on each track, compared with the next note's start time
     * in playEGuitarSound.
     */
    int[] eguitarEndtime;
    /**
     * Track type registered at each index; only the first eguitarTrackNumber entries are in use
     * and searched.
     */
    int[] eguitarTrackType;
    int eguitarTrackNumber;
    
    public CGNotePlayer() {
        eguitarSounds = new int[16][8];
        eguitarEndtime = new int[16];
        eguitarTrackType = new int[16];
        eguitarTrackNumber = 0;
        for (int i = 0; i<16; i++) {
            eguitarEndtime[i] = 0;
            eguitarTrackType[i] = 0;
            for (int j = 0; j<8; j++)
                eguitarSounds[i][j] = 0;
        }
    }
    
    public int playKeyboardSound(int toNoteInt, float volume)
    {
        int sound = 0;
        // Shifts the note into the numbering the piano table uses, e.g. 60 becomes 37, which
        // matches standard_37 exactly and plays at rate 1.
        toNoteInt -= 23;
        if (toNoteInt > 0 && toNoteInt <= 88) {
            Log.i("noteplayerAndroid", "note = " + toNoteInt + "volume = " + volume + "file = " + SoundEngine.PianoAudioFiles[0][0]);
            int noteInt = 0;
            String file = null;
            // Samples sit three apart from 1 to 58, so e.g. 39 picks 40 (distance 1 beats 2 for
            // 37) and plays at 1/1.05946, while 60 falls back to 58 at ascend_float[2].
            if (toNoteInt > 0 && toNoteInt <= 60) {
                noteInt = Integer.parseInt(SoundEngine.PianoAudioFiles[0][0]);
                file = SoundEngine.PianoAudioFiles[0][1];
                int err = 999;
                for (int i = 0; i<SoundEngine.PianoAudioCount; i++) {
                    if (Math.abs(toNoteInt - Integer.parseInt(SoundEngine.PianoAudioFiles[i][0])) < err) {
                        err = Math.abs(toNoteInt - Integer.parseInt(SoundEngine.PianoAudioFiles[i][0]));
                        noteInt = Integer.parseInt(SoundEngine.PianoAudioFiles[i][0]);
                        file = SoundEngine.PianoAudioFiles[i][1];
                    }
                }
                float pitch = SoundEngine.pitchFromNote(noteInt, toNoteInt);
                sound = SoundEngine.play(file, pitch, volume);
            } else if (toNoteInt >= 60 && toNoteInt < 72) {
                file = SoundEngine.pianoFoler + "standard_60.ogg";
                float pitch = SoundEngine.ascend_float[toNoteInt - 60];
                sound = SoundEngine.play(file, pitch, volume);
            } else if (toNoteInt >= 72 && toNoteInt <= 84) {
                file = SoundEngine.pianoFoler + "effect_72.ogg";
                float pitch = SoundEngine.ascend_float[toNoteInt - 72];
                sound = SoundEngine.play(file, pitch, volume);
            }
            
            
        }
        
        return sound;
    }
    
    public int playAGuitarSound(int toNoteInt, float volume, boolean isHighLimited)
    {
        int sound = 0;
        // With isHighLimited false the range check is skipped and any note is accepted.
        // pitchFromNote then doubles or halves the rate for each extra octave.
        if ((toNoteInt >= SoundEngine.MinGuitarNote && toNoteInt <= SoundEngine.MaxGuitarNote) || isHighLimited == false) {
            
            int noteInt = Integer.parseInt(SoundEngine.AGuitarAudioFiles[0][0]);
            String file =  SoundEngine.AGuitarAudioFiles[0][1];
            
            int err = 999;
            // Same nearest-sample search as for the piano, e.g. 45 picks 46 over 43 and plays at
            // 1/1.05946. Row 0 is the fallback set just above.
            for (int i = 0; i<SoundEngine.GuitarAudioCount; i++) {
                if (Math.abs(toNoteInt - Integer.parseInt(SoundEngine.AGuitarAudioFiles[i][0])) < err) {
                    err = Math.abs(toNoteInt - Integer.parseInt(SoundEngine.AGuitarAudioFiles[i][0]));
                    noteInt = Integer.parseInt(SoundEngine.AGuitarAudioFiles[i][0]);
                    file = SoundEngine.AGuitarAudioFiles[i][1];
                }
            }
            float pitch = SoundEngine.pitchFromNote(noteInt, toNoteInt);
            sound = SoundEngine.play(file, pitch, volume);
            
        }
        return sound;
    }
    
    public int playEGuitarSound(int toNoteInt, float volume, boolean isHighLimited, int starttime, int trackType)
    {
        int sound = 0;
        if ((toNoteInt >= SoundEngine.MinGuitarNote && toNoteInt <= SoundEngine.MaxGuitarNote) || isHighLimited == false) {
            // Finds or registers the track for this type before anything plays, so the index is
            // valid for the arrays below.
            int track = trackInEGuitarWithTrackType(trackType);
            // A later start time means a new note on this track, so its still-sounding streams are
            // stopped. Equal start times, as in a chord, keep accumulating.
            if (eguitarEndtime[track] < starttime) {
                stopEGuitarSounds(track);
            }
            
            int noteInt = Integer.parseInt(SoundEngine.EGuitarAudioFiles[0][0]);
            String file =  SoundEngine.EGuitarAudioFiles[0][1];
            
            int err = 999;
            for (int i = 0; i<SoundEngine.GuitarAudioCount; i++) {
                if (Math.abs(toNoteInt - Integer.parseInt(SoundEngine.EGuitarAudioFiles[i][0])) < err) {
                    err = Math.abs(toNoteInt - Integer.parseInt(SoundEngine.EGuitarAudioFiles[i][0]));
                    noteInt = Integer.parseInt(SoundEngine.EGuitarAudioFiles[i][0]);
                    file = SoundEngine.EGuitarAudioFiles[i][1];
                }
            }
            float pitch = SoundEngine.pitchFromNote(noteInt, toNoteInt);
            sound = SoundEngine.play(file, pitch, volume);
            // The first free slot takes the stream ID, or slot 7 when all eight are taken. An ID
            // of 0 leaves the slot counted as free.
            int emptySound = emptySoundInEguitar(track);
            eguitarSounds[track][emptySound] = sound;
            // Stores this note's start time, not its end, as the value the next call compares
            // against.
            eguitarEndtime[track] = starttime;
        }
        return sound;
    }
    
    public int playBassSound(int toNoteInt, float volume)
    {
        int sound = 0;
        // Only 28 to 60 is accepted, e.g. 60 picks the 58 sample and plays at 1.12246.
        if (toNoteInt >= SoundEngine.MinBassNote && toNoteInt <= SoundEngine.MaxBassNote) {
            int noteInt = Integer.parseInt(SoundEngine.BassAudioFiles[0][0]);
            String file =  SoundEngine.BassAudioFiles[0][1];
            
            int err = 999;
            for (int i = 0; i<SoundEngine.BassAudioCount; i++) {
                if (Math.abs(toNoteInt - Integer.parseInt(SoundEngine.BassAudioFiles[i][0])) < err) {
                    err = Math.abs(toNoteInt - Integer.parseInt(SoundEngine.BassAudioFiles[i][0]));
                    noteInt = Integer.parseInt(SoundEngine.BassAudioFiles[i][0]);
                    file = SoundEngine.BassAudioFiles[i][1];
                }
            }
            float pitch = SoundEngine.pitchFromNote(noteInt, toNoteInt);
            sound = SoundEngine.play(file, pitch, volume);
        }
        return sound;
    }
    
    public int playDrumSound(int note, float volume)
    {
        int sound = 0;
        // A row matches on either trigger column, and "-1" can never equal a positive note. The
        // first matching row plays and returns at once, so an unknown note gives 0, e.g. 36 plays
        // drum_bass.
        if (note > 0) {
            for (int i = 0; i<SoundEngine.DrumAudioCount; i++) {
                if (note == Integer.parseInt(SoundEngine.DrumAudioFiles[i][1]) || note == Integer.parseInt(SoundEngine.DrumAudioFiles[i][2])) {
                    sound =  SoundEngine.play(SoundEngine.DrumAudioFiles[i][0], 1, volume);
                    return sound;
                }
            }
        }
        
        return sound;
    }
    
    
    // Returns the track index for this type, registering a new track if none exists yet
    private int trackInEGuitarWithTrackType(int trackType) {
        for (int i = 0; i<eguitarTrackNumber; i++) {
            if (eguitarTrackType[i] == trackType)
                return i;
        }
        // At most 16 distinct types fit the arrays; a seventeenth would throw
        // ArrayIndexOutOfBoundsException.
        eguitarTrackType[eguitarTrackNumber] = trackType;
        eguitarTrackNumber++;
        return eguitarTrackNumber - 1;
    }
    
    /**
     * Returns the first slot holding 0, or 7 when none does, so a full track reuses its last slot.
     */
    public int emptySoundInEguitar(int track) {
        for (int loop = 0; loop<8; loop++) {
            if (eguitarSounds[track][loop] == 0)
                return loop;
        }
        return 7;
    }
    
    /**
     * Clearing each slot to 0 after stopping it makes the slot free again for emptySoundInEguitar.
     */
    public void stopEGuitarSounds() {
        for (int i = 0; i<eguitarTrackNumber; i++) {
            for (int j = 0; j < 8; j++) {
                if (eguitarSounds[i][j] > 0) {
                    SoundEngine.stop(eguitarSounds[i][j]);
                    eguitarSounds[i][j] = 0;
                }
            }
        }
    }
    
    /**
     * Per-track variant that playEGuitarSound calls when a later note starts.
     */
    public void stopEGuitarSounds(int track) {
        for (int j = 0; j < 8; j++) {
            if (eguitarSounds[track][j] > 0) {
                SoundEngine.stop(eguitarSounds[track][j]);
                eguitarSounds[track][j] = 0;
            }
        }
    }
    
}
