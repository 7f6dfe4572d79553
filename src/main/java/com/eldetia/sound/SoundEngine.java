/*
 * Holds all audio state as statics: one SoundPool with up to 16 streams on the music stream, a map
 * from asset path to SoundPool sound ID, and the sample tables that CGNotePlayer searches.
 * loadSoundEffects starts a background thread that runs loadKeyboardEffect. That method raises a
 * low music volume, loads the piano assets into the pool and then queues the native
 * onLoadedVedio(1) callback through mActivity.runOnGLThread. play, stop and release all act on the
 * same pool, so play needs the map that loading creates, and release allows loading to happen
 * again. pitchFromNote turns a semitone distance into a playback rate.
 */
package com.eldetia.sound;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.Log;

import java.io.IOException;
import java.util.HashMap;

import org.cocos2dx.cpp.AppActivity;

public class SoundEngine {
    /**
     * Makes repeated loadKeyboardEffect calls do nothing; release sets it back to false.
     */
    public static boolean loaded = false;
    /**
     * Public, non-final range used by the guitar methods unless isHighLimited is false; the guitar
     * tables reach 82.
     */
    public static int MinGuitarNote = 40;
    public static int MaxGuitarNote = 81;
    /**
     * Row count used for both guitar tables, which each have 15 rows.
     */
    public static int GuitarAudioCount = 15;
    public static final int PianoAudioCount = 20;
    /**
     * Static fields initialise in textual order, so this non-final field must stay above
     * PianoAudioFiles or the table paths would start with null. Reassigning it later changes the
     * standard_60 and effect_72 paths built elsewhere, but not the table's.
     */
    public static String pianoFoler = "notes/piano/";
    /**
     * Pairs of sampled note, in playKeyboardSound's shifted numbering, and asset path. The note is
     * text and is parsed with Integer.parseInt on each lookup.
     */
    public static final String PianoAudioFiles[][] = {
        {"1", pianoFoler + "standard_1.ogg"},
        {"4", pianoFoler + "standard_4.ogg"},
        {"7", pianoFoler + "standard_7.ogg"},
        {"10", pianoFoler + "standard_10.ogg"},
        {"13", pianoFoler + "standard_13.ogg"},
        {"16", pianoFoler + "standard_16.ogg"},
        {"19", pianoFoler + "standard_19.ogg"},
        {"22", pianoFoler + "standard_22.ogg"},
        {"25", pianoFoler + "standard_25.ogg"},
        {"28", pianoFoler + "standard_28.ogg"},
        {"31", pianoFoler + "standard_31.ogg"},
        {"34", pianoFoler + "standard_34.ogg"},
        {"37", pianoFoler + "standard_37.ogg"},
        {"40", pianoFoler + "standard_40.ogg"},
        {"43", pianoFoler + "standard_43.ogg"},
        {"46", pianoFoler + "standard_46.ogg"},
        {"49", pianoFoler + "standard_49.ogg"},
        {"52", pianoFoler + "standard_52.ogg"},
        {"55", pianoFoler + "standard_55.ogg"},
        {"58", pianoFoler + "standard_58.ogg"}};
    
    public static final String AGFolder = "notes/ag/";
    /**
     * Acoustic guitar samples from 40 to 82 in steps of 3.
     */
    public static final String AGuitarAudioFiles[][] = {
        {"40", AGFolder + "aguitar_1.ogg"},
        {"43", AGFolder + "aguitar_4.ogg"},
        {"46", AGFolder + "aguitar_7.ogg"},
        {"49", AGFolder + "aguitar_10.ogg"},
        {"52", AGFolder + "aguitar_13.ogg"},
        {"55", AGFolder + "aguitar_16.ogg"},
        {"58", AGFolder + "aguitar_19.ogg"},
        {"61", AGFolder + "aguitar_22.ogg"},
        {"64", AGFolder + "aguitar_25.ogg"},
        {"67", AGFolder + "aguitar_28.ogg"},
        {"70", AGFolder + "aguitar_31.ogg"},
        {"73", AGFolder + "aguitar_34.ogg"},
        {"76", AGFolder + "aguitar_37.ogg"},
        {"79", AGFolder + "aguitar_40.ogg"},
        {"82", AGFolder + "aguitar_43.ogg"}};
    
    public static final String EGFolder = "notes/eg/";
    public static final String EGuitarAudioFiles[][] = {
        {"40", EGFolder + "eguitar_1.ogg"},
        {"43", EGFolder + "eguitar_4.ogg"},
        {"46", EGFolder + "eguitar_7.ogg"},
        {"49", EGFolder + "eguitar_10.ogg"},
        {"52", EGFolder + "eguitar_13.ogg"},
        {"55", EGFolder + "eguitar_16.ogg"},
        {"58", EGFolder + "eguitar_19.ogg"},
        {"61", EGFolder + "eguitar_22.ogg"},
        {"64", EGFolder + "eguitar_25.ogg"},
        {"67", EGFolder + "eguitar_28.ogg"},
        {"70", EGFolder + "eguitar_31.ogg"},
        {"73", EGFolder + "eguitar_34.ogg"},
        {"76", EGFolder + "eguitar_37.ogg"},
        {"79", EGFolder + "eguitar_40.ogg"},
        {"82", EGFolder + "eguitar_43.ogg"}};
    
    /**
     * Accepted bass range; samples stop at 58, so 59 and 60 are bent upward from it.
     */
    public static final int MinBassNote = 28;
    public static final int MaxBassNote = 60;
    public static final int BassAudioCount = 11;
    public static final String BassFolder = "notes/bass/";
    public static final String BassAudioFiles[][] = {
        {"28", BassFolder + "bass_0_5.ogg"},
        {"31", BassFolder + "bass_0_8.ogg"},
        {"34", BassFolder + "bass_0_11.ogg"},
        {"37", BassFolder + "bass_1_2.ogg"},
        {"40", BassFolder + "bass_1_5.ogg"},
        {"43", BassFolder + "bass_1_8.ogg"},
        {"46", BassFolder + "bass_1_11.ogg"},
        {"49", BassFolder + "bass_2_2.ogg"},
        {"52", BassFolder + "bass_2_5.ogg"},
        {"55", BassFolder + "bass_2_8.ogg"},
        {"58", BassFolder + "bass_2_11.ogg"},
    };
    
    public static final int DrumAudioCount = 14;
    public static final String DrumFolder = "notes/drum/";
    /**
     * Each row holds the asset path, then one or two trigger notes, with "-1" filling the second
     * column when only one note maps to the file.
     */
    public static final String DrumAudioFiles[][] = {
        {DrumFolder + "drum_bass.ogg", "35", "36"},
        {DrumFolder + "drum_snare.ogg", "38", "40"},
        {DrumFolder + "drum_low_tom_1.ogg", "43", "-1"},
        {DrumFolder + "drum_low_tom_2.ogg", "41", "-1"},
        {DrumFolder + "drum_mid_tom_1.ogg", "47", "-1"},
        {DrumFolder + "drum_cowbell.ogg", "56", "-1"},
        {DrumFolder + "drum_closed_hihat.ogg", "42", "-1"},
        {DrumFolder + "drum_open_hihat.ogg", "46", "-1"},
        {DrumFolder + "drum_ride_cymbal.ogg", "51", "59"},
        {DrumFolder + "drum_sticks.ogg", "31", "-1"},
        {DrumFolder + "drum_crash_cymbal_1.ogg", "57", "-1"},
        {DrumFolder + "drum_crash_cymbal_2.ogg", "49", "-1"},
        {DrumFolder + "drum_roll_hihat.ogg", "44", "-1"},
        {DrumFolder + "drum_side_stick.ogg", "37", "-1"}};
    
    private static final int mSourceMax = 16;
    /**
     * Set by the constructor. loadKeyboardEffect and changeVolume use it without a null check;
     * adjustSystemVolume checks for null.
     */
    public static AppActivity mActivity;
    private static int sourcesNow[] = {0, 0, 0, 0, 0, 0, 0};
    private static int xianNow;
    
    /**
     * Rate multipliers for 0 to 12 semitones up, each close to 2^(n/12). Index 12 is exactly 2,
     * which pitchFromNote relies on for a distance of exactly one octave.
     */
    static float ascend_float[] = {1,1.05946f,1.12246f,1.1892f,1.25992f,1.33483f,1.41421f,1.4983f,1.5874f,1.68179f,1.78179f,1.88774f,2};
    
    //keyboard
    private static SoundPool sp_keyboard;
    /**
     * Maps an asset path to the sound ID from SoundPool.load. play looks paths up here, so only
     * paths loaded into this map can sound.
     */
    private static HashMap<String, Integer> spMap_keyboard;
    
    private static boolean keyboardLoaded = false;
    private static ProgressDialog dialog;
    
    public SoundEngine(AppActivity activity, Context ctx)  {
        mActivity = activity;
    }
    
    /**
     * Loading runs off the calling thread. An IOException is only printed, and loaded then stays
     * false.
     */
    public static void loadSoundEffects() {
        new Thread(new Runnable() {
            @Override
            public void run() {
               try {
                    loadKeyboardEffect();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                
            }
         }).start();
    }
    
    public static void adjustSystemVolume()
    {
        if(mActivity != null){
            AudioManager am = (AudioManager)mActivity.getSystemService(Context.AUDIO_SERVICE);
            int now = am.getStreamVolume(AudioManager.STREAM_MUSIC);
            // Only a music volume below 5 is raised, and then to 7; flags 0 asks for no volume UI.
            if(now < 5){
                am.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);   
            }
        }
    }
    
    public static void loadKeyboardEffect() throws IOException {
        if (!loaded)
        {
            adjustSystemVolume();

            // Until this runs, the pool and map are null, so a call to play before loading would
            // fail on the map.
            sp_keyboard = new SoundPool(SoundEngine.mSourceMax, AudioManager.STREAM_MUSIC, 0);
            spMap_keyboard = new HashMap<String, Integer>();
            AssetManager am = mActivity.getAssets();
            // openFd works only for assets stored uncompressed in the APK. Each descriptor is
            // closed after its load call.
            AssetFileDescriptor afd = am.openFd(pianoFoler + "standard_60.ogg");
            spMap_keyboard.put(pianoFoler + "standard_60.ogg", sp_keyboard.load(afd, 1));
            afd.close();
            afd = am.openFd(pianoFoler + "effect_72.ogg");
            spMap_keyboard.put(pianoFoler + "effect_72.ogg", sp_keyboard.load(afd, 1));
            afd.close();
            
            // Keys are the same strings as the table paths, so they match what CGNotePlayer passes
            // to play.
            for (int loop = 0; loop<PianoAudioCount; loop++) {
                afd = am.openFd(PianoAudioFiles[loop][1]);
                spMap_keyboard.put(PianoAudioFiles[loop][1], sp_keyboard.load(afd, 1));
                afd.close();
            }
            Log.i("InitSound", "Keyboard Loaded");
            keyboardLoaded = true;
            // onLoadedVedio is an instance native method, so a new SoundEngine is made inside the
            // runOnGLThread callback. Its constructor reassigns mActivity to the same activity.
            new Thread(new Runnable() {
                 @Override
                 public void run() {
                 mActivity.runOnGLThread(new Runnable() {
                 @Override
                 public void run() {
                 new SoundEngine(mActivity, mActivity).onLoadedVedio(1);
                 }
                 });
                 }
             }).start();
            // Set only after every load call has returned, so a failure part-way lets a later call
            // try again.
            loaded = true;
        }
    }
    
    
    public static void showLoadingWhileLoadSound() {
        if (!keyboardLoaded) {
            mActivity.runOnUiThread(new Runnable() {
               @Override
                  public void run() {
                  }
            });
        }  
    }
    
    /**
     * Each full octave beyond twelve semitones doubles or halves the rate, and the remainder
     * indexes ascend_float. For example, 40 to 66 is a distance of 26, which becomes 14 and then 2
     * with the rate at 4, giving 4 × 1.12246 ≈ 4.49. The reverse, 66 to 40, gives ≈ 0.2227, and
     * equal notes keep 1.
     */
    static float pitchFromNote(int noteInt, int toNoteInt )
    {
        float pitch = 1;
        if (toNoteInt > noteInt)
        {
            int errNote = toNoteInt - noteInt;
            while (errNote > 12)
            {
                errNote -= 12;
                pitch *= 2;
            }
            pitch *= ascend_float[errNote];
        }
        else if (toNoteInt < noteInt)
        {
            int errNote = - (toNoteInt - noteInt);
            while (errNote > 12)
            {
                errNote -= 12;
                pitch /= 2;
            }
            pitch /= ascend_float[errNote];
        }
        
        return pitch;
    }

    
    /**
     * Plays at equal left and right volume, priority 1 and no loop, with pitch as the rate. A path
     * missing from the map returns 0; after release the map is empty, so every call returns 0.
     */
    public static int play(String file, float pitch, float volume) {
        Log.i("soundPlay", "file = " + file);
        int sound = 0;
        if (spMap_keyboard.containsKey(file)) {
            sound = sp_keyboard.play(spMap_keyboard.get(file), volume, volume, 1, 0, pitch);
        }
        
        return sound;
    }
    
    /**
     * Does nothing after release, when the pool is null.
     */
    public static void stop(int soundStreamId)
    {
        if (sp_keyboard != null) {
            sp_keyboard.stop(soundStreamId);
        }
    }
    
    public static void changeVolume(boolean is_ad){
        Log.i("changevolume","is ad " + is_ad);
        mActivity.changeMusicVolume(is_ad);
    }
    
    
    /**
     * Resets both flags so loadKeyboardEffect can build a new pool. The map is cleared rather than
     * set to null, so play still finds it.
     */
    public static void release() {
        if (sp_keyboard != null) {
            sp_keyboard.release();
            sp_keyboard = null;
            spMap_keyboard.clear();
            keyboardLoaded = false;
            loaded = false;
        }
    }
    
    /**
     * Called with 1 from the callback queued at the end of loadKeyboardEffect.
     */
    public native void onLoadedVedio(int is_open_real);
    
    
}
