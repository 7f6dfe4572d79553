/*
 * Runs a record-to-score screen: a one-second countdown starts recording automatically, a
 * one-second clock tracks elapsed time up to ten minutes, and stopping turns the recognized notes
 * into a saved score that the next screen displays. Two java.util.Timer tasks post messages 1 and
 * 2 to a main-thread Handler, so every view change happens on the UI thread. Each restart of the
 * clock cancels the current Timer and builds a new one. The button handlers, the Handler and the
 * save step share isRecording, timer, timepre and timeusedinsec. A slide-down cover holds the
 * rhythm choices, which are enabled only while it is open.
 */
package com.jalritec.ychmusic.activity;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.OvershootInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalritec.common.PFHeader;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity2.record.PFRecordDisplayActivity;
import com.jalritec.ychmusic.permission.PermissionUtil;
import com.recognize.sdk.MusicEstimateEngine;
import com.recognize.sdk.MusicRecognizeCallback;
import com.recognize.sdk.MusicRecognizeNote;
import com.recognize.sdk.MusicRecognizeSDK;
import com.recognize.sdk.MusicRecongizeInterface;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class PFRecordStaveActivity extends BaseActivity
        implements PFHeader.PFHeaderListener, AdapterView.OnItemClickListener, RoboSpiceInterface, MusicRecognizeCallback {

    public static PFRecordStaveActivity instance = null;

    private final static String TAG = "PFRecordStaveActivity";
    private PFHeader mHeaderLayout = null;

    private int instrumentIndex = 0;
    private int rhythmIndex = 0;

    private boolean isRecording = false;

    /**
     * Countdown counter. PreTimerTask fires at once and then every second, and updatePreView
     * decrements before displaying, so a start value of 4 shows 3, 2, 1. When it reaches 0 it is
     * set to -1 to mark the countdown finished.
     */
    private long timepre = 4;

    private long timeusedinsec;
    private Timer timer = null;
    private int lastRecordTime = 0;

    private String recordFileName = "MyRecordFile";
    private String basePath;
    private String recordPath = "";
    static final int WholeUnit = 1024;

    private TextView recordTime = null;
    private ImageButton recordButton = null;
    private ImageButton restartButton = null;
    private RadioGroup rhythmGroup = null;
    private RelativeLayout coverLayout = null;
    private RelativeLayout sliderDownButton = null;
    private ImageView sliderIcon = null;
    private RelativeLayout sliderUpButton = null;
    private boolean sliderTouched = false;
    private RelativeLayout recordLayout = null;
    private TextView recordText = null;
    private TextView recordIcon = null;
    private float startY = 0f;
    private ProgressBar volumeBar = null;

    private Dialog instrumentDialog;

    static final int MinMidiNote = 36;
    private ArrayList<MusicRecognizeNote> notesArray;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        setContentView(R.layout.activity_record_stave);
        PackageManager packageManager = getPackageManager();
        String packageName = getPackageName();
        PackageInfo info = null;
        try {
            info = packageManager.getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // The recording and the score both go in the files subfolder of the app's private data
        // directory, and recordPath is the same file name on every run.
        basePath = info.applicationInfo.dataDir;
        recordPath = basePath + "/files/" + recordFileName;
        initViews();
        initEvents();
        overridePendingTransition(R.anim.slide_in_from_bottom_short, R.anim.hold);

        // The countdown starts as soon as the screen opens: PreTimerTask fires at once and then
        // every second, posting message 2, and the countdown's final tick starts recording.
        timer = new Timer();
        timer.schedule(new PreTimerTask(), 0, 1000);
    }

    @Override
    protected void initViews() {
        mHeaderLayout = (PFHeader) findViewById(R.id.record_header);
        mHeaderLayout.setDefaultTitle(getString(R.string.record_stave_title), "");
        mHeaderLayout.setListener(this);
        recordTime = (TextView) findViewById(R.id.text_record_time);
        recordButton = (ImageButton) findViewById(R.id.record_button);
        recordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRecordButton();
            }
        });
        restartButton = (ImageButton) findViewById(R.id.restart_button);
        restartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRestartButton();
            }
        });
        rhythmGroup = (RadioGroup) findViewById(R.id.radioButton);
        rhythmGroup.check(R.id.button_1);
        rhythmIndex = 0;
        // Maps the checked button to the rhythm index later passed to createScore, the note
        // estimator and the display screen; the four buttons give 0, 1, 2 and 4.
        rhythmGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                Log.i("PFRecordStaveActivity","onCheckedChanged"+checkedId);
                if(checkedId == R.id.button_1) {
                    rhythmIndex = 0;
                } else if(checkedId == R.id.button_2) {
                    rhythmIndex = 1;
                } else if(checkedId == R.id.button_3) {
                    rhythmIndex = 2;
                } else if(checkedId == R.id.button_4) {
                    rhythmIndex = 4;
                }
            }
        });
        // Rhythm buttons start disabled; they are enabled only when the cover finishes sliding
        // open, and disabled again as soon as it starts closing.
        findViewById(R.id.button_1).setEnabled(false);
        findViewById(R.id.button_2).setEnabled(false);
        findViewById(R.id.button_3).setEnabled(false);
        findViewById(R.id.button_4).setEnabled(false);

        recordLayout = (RelativeLayout) findViewById(R.id.record_layout);
        coverLayout = (RelativeLayout) findViewById(R.id.cover_layout);
        sliderDownButton = (RelativeLayout) findViewById(R.id.slider_button);
        // startY is read once here, and both slide directions move between it and startY plus the
        // record layout's height.
        startY = sliderDownButton.getY();
        sliderDownButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSliderButton();
            }
        });
        sliderUpButton = (RelativeLayout) findViewById(R.id.slider_up_button);
        sliderUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sliderUpButton.setVisibility(View.GONE);
                sliderDownButton.setVisibility(View.VISIBLE);
                onSliderButton();
            }
        });
        // Only the down button shows at first; the up button appears while the cover is open, and
        // closing through it swaps the buttons back before sliding.
        sliderUpButton.setVisibility(View.GONE);
        sliderUpButton.setEnabled(false);
        sliderIcon = (ImageView) findViewById(R.id.slider_arrow);

        volumeBar = (ProgressBar) findViewById(R.id.volume_bar);
        // The bar has 28 steps, matching the scale used in updateVolume.
        volumeBar.setMax(28);
        volumeBar.setProgress(0);
        recordText = (TextView) findViewById(R.id.record_text);
        recordIcon = (TextView) findViewById(R.id.record_icon);


        MusicRecognizeSDK.sharedInstance().setListener(new MusicRecongizeInterface() {
            @Override
            public void onVolumeChanged(double volume) {
                updateVolume(volume);
            }
        });

    }

    /**
     * Levels up to 30 show an empty bar; above that, each 50 units fill the 28 steps linearly, so
     * 55 gives 28*25/50 = 14 and 80 fills the bar. The cast truncates, so 31 still gives 0.
     */
    private void updateVolume(double value) {
        if(value<=30){
            volumeBar.setProgress(0);
        }else{
            value=value-30;

            double  temp = 28*value/50;
            int sss = (int)temp;
            volumeBar.setProgress(sss);
        }

    }

    /**
     * sliderTouched is toggled right after slideview starts the animation, so when onAnimationEnd
     * runs it already sees the new state and sets the arrow and buttons to match.
     */
    private void onSliderButton(){
        if(!sliderTouched) {
            // Opening translates the cover down by the record layout's height; closing moves it
            // back to startY.
            slideview(coverLayout, 0, 0, startY, startY+recordLayout.getHeight());
            sliderTouched = !sliderTouched;
        }else{
            slideview(coverLayout, 0, 0, startY+recordLayout.getHeight(), startY);
            sliderTouched = !sliderTouched;
            findViewById(R.id.button_1).setEnabled(false);
            findViewById(R.id.button_2).setEnabled(false);
            findViewById(R.id.button_3).setEnabled(false);
            findViewById(R.id.button_4).setEnabled(false);
        }
    }

    private boolean isSliding = false;
    /**
     * Calls made while a slide is running are ignored through isSliding. The animation uses an
     * overshoot curve over 600 ms with fill-after, so the view stays drawn at the end position,
     * and clearAnimation drops any earlier animation first.
     */
    public void slideview(View view, float curX, float toX, float curY, float toY){
        if(!isSliding) {
            isSliding = true;
            sliderDownButton.setEnabled(false);
            TranslateAnimation anim = new TranslateAnimation(curX, toX, curY, toY);
            anim.setInterpolator(new OvershootInterpolator());
            anim.setDuration(600);
            anim.setStartOffset(0);
            anim.setFillAfter(true);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The arrow is rotated 180 while open, and exactly one of the two slider
                    // buttons is visible and enabled, chosen by sliderTouched.
                    sliderIcon.setRotation(sliderTouched?180:0);
                    isSliding = false;
                    sliderDownButton.setEnabled(!sliderTouched);
                    sliderUpButton.setEnabled(sliderTouched);
                    sliderUpButton.setVisibility(sliderTouched?View.VISIBLE:View.GONE);
                    sliderDownButton.setVisibility(!sliderTouched?View.VISIBLE:View.GONE);
                    if(sliderTouched){
                        findViewById(R.id.button_1).setEnabled(true);
                        findViewById(R.id.button_2).setEnabled(true);
                        findViewById(R.id.button_3).setEnabled(true);
                        findViewById(R.id.button_4).setEnabled(true);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            view.clearAnimation();
            view.startAnimation(anim);
        }
    }
    private void onRecordButton(){
        // Without RECORD_AUDIO nothing changes: a toast is shown and recording neither starts nor
        // stops.
        if(!PermissionUtil.checkPermission(this, "android.permission.RECORD_AUDIO")){
            showCustomToast("获取录音权限失败，请允许授权");
            return;
        }

        // Stopping cancels the clock but keeps the elapsed seconds in timeusedinsec, stops the SDK
        // recording, and lets saveXMLFile build and save the score and open the display screen if
        // saving succeeded.
        if(isRecording){
            isRecording = false;
            timer.cancel();
            restartButton.setVisibility(View.GONE);

            timer.cancel();
            recordTime.setText("00:00/10:00");
            //Should stop record here
            endRecognize();

            saveXMLFile();

        }else{
            // Starts at -1 because myTimerTask fires at once and updateView adds one before
            // displaying, so the first shown time is 00:00 and the value then counts whole
            // seconds.
            timeusedinsec = -1;
            // A cancelled java.util.Timer cannot schedule again, so a new Timer is made. Removing
            // pending message 2 keeps a queued countdown tick from running updatePreView after
            // recording has begun.
            timer.cancel();
            mHandler.removeMessages(2);
            timer = new Timer();
            timer.schedule(new myTimerTask(), 0, 1000);

            isRecording = true;
            restartButton.setVisibility(View.VISIBLE);

            startRecognize();



        }
        // Swaps the record text and icon so exactly one of them is visible.
        recordText.setVisibility(isRecording?View.VISIBLE:View.INVISIBLE);
        recordIcon.setVisibility(isRecording?View.INVISIBLE:View.VISIBLE);
    }

    /**
     * The steps run in a fixed order. Tempo, then key, then sharps are estimated from the raw
     * notes. createScore must come before any addRest/addNote, and saveScore comes last. A rest is
     * added before every kept note, and may be zero when notes abut.
     */
    private void saveXMLFile(){

        // Reads the SDK's result notes after endRecord has been called by the stop branch.
        ArrayList<MusicRecognizeNote> notes = MusicRecognizeSDK.sharedInstance().getResultNotes();

        Log.i("PFRecordStaveActivity", "notes size = "+notes.size());

        int curSpeed = MusicEstimateEngine.tempoEstimateWithNotes(notes);
        int major = MusicEstimateEngine.majorEstimateWithNotes(notes);
        int curKind = MusicEstimateEngine.sharpWithMajor(major);
        MusicRecognizeSDK.sharedInstance().createScore(curSpeed, rhythmIndex, curKind);

        ArrayList<MusicRecognizeNote> lastNotes = MusicEstimateEngine.notesEstimateWithNotes(notes, curSpeed, rhythmIndex);
        // Reset so the first rest is measured from time zero, giving the leading silence before
        // the first kept note.
        lastRecordTime = 0;

        for (int i=0; i<lastNotes.size(); i++){
            MusicRecognizeNote note = lastNotes.get(i);
            int curStartTime = note.starttime;
            // Example: a kept note at 0 lasting 480 leaves lastRecordTime at 480, so a next note
            // starting at 600 gets a rest of 120. Removed notes are skipped without moving
            // lastRecordTime, so their span is folded into the next rest.
            int rest = curStartTime-lastRecordTime;
            if(!note.removed) {
                //Add rest
                MusicRecognizeSDK.sharedInstance().addRest(rest);
                //Add note
                MusicRecognizeSDK.sharedInstance().addNote(note.note, note.duration);
                lastRecordTime = note.starttime + note.duration;
            }
        }

        String xmlFileName = "MyRecognizeXML";
        String xmlPath = basePath + "/files/" + xmlFileName;
        // A return of 0 is treated as success; any other value shows the save-failed toast and
        // stays on this screen.
        int err = MusicRecognizeSDK.sharedInstance().saveScore(xmlPath);

        if(err == 0){
            Intent intent = new Intent(PFRecordStaveActivity.this, PFRecordDisplayActivity.class);
            intent.putExtra("record_path", recordPath);
            intent.putExtra("xml_path", xmlPath);
            // Elapsed recording time in whole seconds, as counted by updateView.
            intent.putExtra("duration", timeusedinsec);
            intent.putExtra("rhythm_type", rhythmIndex);
            startActivity(intent);
        }else {
            showCustomToast("曲谱保存失败");
        }
    }

    /**
     * Restart acts only while recording: it stops the SDK without saving, resets the clock and
     * reruns the countdown, whose end calls onRecordButton to begin a fresh recording.
     */
    private void onRestartButton(){
        if(isRecording){
            isRecording = false;
            endRecognize();
            recordTime.setText("00:00/10:00");
            timeusedinsec = -1;
            timer.cancel();

            timer = new Timer();
            timepre = 4;
            timer.schedule(new PreTimerTask(), 0, 1000);
            recordText.setVisibility(isRecording?View.VISIBLE:View.INVISIBLE);
            recordIcon.setVisibility(isRecording?View.INVISIBLE:View.VISIBLE);
        }
    }

    @Override
    protected void initEvents() {

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.hold, R.anim.slide_out_to_bottom_short);
    }

    @Override
    public void onLeftClicked() {
        finish();
    }

    @Override
    public void onRightClicked() {

    }

    @Override
    public void onRequestSuccess(RoboSpiceInstance request, String msg, String url) {

    }

    @Override
    public void onRequestFailed(RoboSpiceInstance request, String url) {

    }

    /**
     * Setting this activity as the SDK callback before startRecord lets recognizeNotes receive
     * notes; instrumentIndex stays 0 in this class.
     */
    private void startRecognize(){
        MusicRecognizeSDK.sharedInstance().mycallback = this;
        MusicRecognizeSDK.sharedInstance().startRecord(recordPath, instrumentIndex);
    }

    private void endRecognize(){
        MusicRecognizeSDK.sharedInstance().endRecord();
    }


    @Override
    public void recognizeNotes(ArrayList<MusicRecognizeNote> notes) {

        for (int i=0; i<notes.size(); i++) {
            MusicRecognizeNote note = notes.get(i);
            Message msg = new Message();
            msg.what = note.note;
        }
    }

    /**
     * Created on the main thread with the activity, so both timer tasks reach the views through
     * it; message 1 is a clock tick and 2 a countdown tick.
     */
    private Handler mHandler = new Handler(){
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    // Clock ticks still queued after recording stops are dropped here.
                    if (isRecording)
                        updateView();
                    break;
                case 2:
                    updatePreView();
                    break;
            }
        }
    };

    private class myTimerTask extends TimerTask {
        public void run() {
            Message message = new Message();
            message.what = 1;
            mHandler.sendMessage(message);
        }
    }

    private class PreTimerTask extends TimerTask {
        public void run() {
            mHandler.sendEmptyMessage(2);
        }
    }

    /**
     * Runs once per second from message 2. When the count reaches 0 the timer is cancelled, the
     * icon text is cleared, and onRecordButton starts recording because isRecording is still false
     * at that point.
     */
    private void updatePreView() {
        timepre-=1;
        recordIcon.setText(timepre+"");
        if(timepre == 0) {
            timer.cancel();
            recordIcon.setText("");
            timepre = -1;
            onRecordButton();
        }
    }

    /**
     * Shows elapsed time as mm:ss out of 10:00, so 75 seconds shows 01:15. At 600 seconds min
     * becomes 10 and onRecordButton stops and saves, which caps a recording at ten minutes.
     */
    private void updateView() {
        timeusedinsec+=1;
        int min = ((int)(timeusedinsec / 60))%60;
        int sec = (int)(timeusedinsec % 60);
        String minStr = min<10?("0"+min):(""+min);
        String secStr = sec<10?("0"+sec):(""+sec);
        String recordTimeStr = String.format("%s:%s/10:00", minStr, secStr);
        recordTime.setText(recordTimeStr);
        if(min>=10) {
            onRecordButton();
        }
    }

    @Override
    protected void onDestroy() {
        // Stops the tick timer and the SDK recording so neither outlives the screen.
        if(timer != null) {
            timer.cancel();
            timer = null;
        }
        super.onDestroy();
        MusicRecognizeSDK.sharedInstance().endRecord();
    }

    @Override
    protected void onPause(){
        super.onPause();
    }

    @Override
    protected void onResume(){
        super.onResume();
    }
}
