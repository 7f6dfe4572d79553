/*
 * Reviews a just-made recording: it plays the recording's wav through the application-wide Player,
 * and lets the user save it as a local work, publish it, record again or open its stave. The
 * intent extras are read in onCreate before initViews and initEvents, because initViews hides the
 * stave button when xml_path is empty and initEvents loads record_path plus ".wav". The inner
 * ProgramHolder keeps a row of CD-style buttons. Button 0 stands for the original recording; tone
 * buttons, built from a network tone list filtered to the stave's MIDI range, point the play
 * button at a PFMusicXmlPlayer that renders the stave with the chosen tone. The playing flag,
 * duration, noteLoader and the play button's click listener are shared between the activity and
 * the holder.
 */
package com.jalritec.ychmusic.activity2.record;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.api.PFInterface;
import com.jalritec.common.PFCDStyleButton;
import com.jalritec.common.PFDateFormat;
import com.jalritec.common.PFHeader;
import com.jalritec.common.PFSystemTime;
import com.jalritec.dao.PFWork;
import com.jalritec.menu.OnEnsureListener;
import com.jalritec.player.Player;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.util.NoteLoader;
import com.jalritec.util.PFMusicXmlPlayer;
import com.jalritec.util.StreamUtil;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.MusicApplication;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.PFInsertCoinActivity;
import com.jalritec.ychmusic.activity.PFPublishActivity;
import com.jalritec.ychmusic.activity.PFRecordStaveActivity;
import com.jalritec.ychmusic.activity.PFViewRecordStaveActivity;
import com.jalritec.ychmusic.activity.PFWorkDetailActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PFRecordDisplayActivity extends BaseActivity implements View.OnClickListener,PFHeader.PFHeaderListener {
    /**
     * Length of the recording, first taken from the intent's duration extra and then replaced by
     * the value the player reports in onPrepared; it is written to the work row, passed to publish
     * and scaled by progress in onProgress.
     */
    private long duration;
    /**
     * Tracks whether the recording is playing, set by the player callbacks and by startWav;
     * onClick uses it to choose between starting and pausing.
     */
    private boolean  playing;
    /**
     * Stave file path; when empty the stave button is hidden and the saved work gets an empty
     * XML_PATH.
     */
    private String xml_path;
    /**
     * Base path of the recording without its extension; ".wav" is appended for playback and
     * saving, while publish receives it unchanged.
     */
    private String record_path;
    private PFHeader mHeaderLayout;
    private ImageButton  playBtn,publishBtn,saveBtn, recordBtn,staveBtn;
    /**
     * Shared Player taken from MusicApplication, not owned by this screen; it is stopped in
     * onDestroy.
     */
    private Player      player;
    private TextView    curTime;
    /**
     * A value of 1 marks a piano recording with a digital stave: restart only finishes this
     * screen, and save and publish tag the work as 钢琴 (piano) and digital; any other value gives
     * an analog stave with no instrument.
     */
    private int from;
    /**
     * Must exist before initViews, which fills its container and adds the first button.
     */
    private ProgramHolder holder;
    /**
     * Created lazily and shared by tone selection and the tone-list callback, so stave notes
     * loaded once are reused.
     */
    private NoteLoader noteLoader;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_pfrecord_display);
        holder = new ProgramHolder();

        Intent intent = getIntent();
        record_path = intent.getStringExtra("record_path");
        xml_path = intent.getStringExtra("xml_path");
        duration = intent.getLongExtra("duration",0);
        from = intent.getIntExtra("from",0);
        // The return value is not used; only the static player field is read right after this
        // call.
        MusicApplication.shareInstance();
        player = MusicApplication.player;
        initViews();
        initEvents();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Stops the shared player so the recording does not keep playing after the screen closes,
        // then releases the holder's xml player and drops the holder.
        player.stop();
        if(holder!=null){
            holder.destroy();
            holder = null;
        }

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Asks "the work is not saved, exit anyway?" and runs the default back handling only when
        // the user confirms, so a dismissed dialog keeps the screen open.
        showAlertDialog("提醒", "作品未保存，确认要退出吗?", "退出", new OnEnsureListener() {
            @Override
            public void ensure(boolean isOk) {
                if(isOk)
                    PFRecordDisplayActivity.super.onBackPressed();
            }
        });
    }

    @Override
    protected void initViews() {
        mHeaderLayout    = (PFHeader)findViewById(R.id.record_header);
        publishBtn = (ImageButton)findViewById(R.id.btn2publish);
        saveBtn = (ImageButton)findViewById(R.id.btn2save);
        playBtn = (ImageButton)findViewById(R.id.play_button);
        recordBtn = (ImageButton)findViewById(R.id.restart_button);
        staveBtn = (ImageButton)findViewById(R.id.btn2stave);
        curTime = (TextView)findViewById(R.id.text_play_time);

        // A recording with no stave cannot open the stave viewer, so the button is removed from
        // the layout.
        if(TextUtils.isEmpty(xml_path)){
            staveBtn.setVisibility(View.GONE);
        }

        holder.container = (LinearLayout)findViewById(R.id.container);
        // The container must be assigned first, because addFirstBtn adds the original-sound button
        // into it at index 0.
        holder.addFirstBtn();

        findViewById(R.id.effect_layout).setVisibility(View.GONE);
    }

    @Override
    protected void initEvents() {
        publishBtn.setOnClickListener(this);
        saveBtn.setOnClickListener(this);
        playBtn.setOnClickListener(this);
        recordBtn.setOnClickListener(this);
        staveBtn.setOnClickListener(this);
        // Registers the playback listener and loads the wav before the header is set up, so the
        // time label shows the length once the player is prepared.
        loadWav();
        mHeaderLayout.setListener(this);
        mHeaderLayout.setDefaultTitle("玩音乐","");
    }

    private void loadWav(){
        // Replaces any earlier listener on the shared player, so the callbacks below update only
        // this screen's views.
        player.setOnPlayListener(new Player.OnPlayListener() {
            @Override
            public void onPrepared(int duration) {
                // Overwrites the intent's duration with the value the player reports, so saving
                // and publishing use that value from then on.
                PFRecordDisplayActivity.this.duration = duration;
                // Shows the label as zero over the total, for example formatTime(0) /
                // formatTime(duration), before playback begins.
                curTime.setText(String.format("%s/%s", PFDateFormat.formatTime(0), PFDateFormat.formatTime(duration)));
            }

            @Override
            public void onStarted() {
                playing = true;
                playBtn.setBackgroundResource(R.drawable.selector_replay_stop_button);
            }

            @Override
            public void onPaused() {
                playing = false;
                playBtn.setBackgroundResource(R.drawable.selector_replay_button);
            }

            @Override
            public void onEnded() {
                playing = false;
                playBtn.setBackgroundResource(R.drawable.selector_replay_button);
                // Resets the shown position to zero when playback ends, so the label reads like
                // the prepared state again.
                curTime.setText(String.format("%s/%s",PFDateFormat.formatTime(0), PFDateFormat.formatTime((int) duration)));
            }

            @Override
            public void onUpdate(int pos) {
                curTime.setText(String.format("%s/%s",PFDateFormat.formatTime(pos), PFDateFormat.formatTime((int) duration)));
            }
        });
        // Loads the recording from the base path plus ".wav"; the play button calls this again
        // before each start.
        player.playLocalFile(record_path+".wav");
    }

    private void startWav(){
        // The flag and icon are set right away instead of waiting for onStarted, so a quick second
        // tap pauses instead of restarting.
        player.play();

        playing = true;
        playBtn.setBackgroundResource(R.drawable.selector_replay_stop_button);
    }
    private void stopWav(){

        // Only pauses; the playing flag and icon are reset by the onPaused callback.
        player.pause();
    }

    /**
     * 把数据从输入流读入到输出流
     *
     * @param is input stream
     * @param out output stream
     * @throws IOException
     */
    private static void copyFile(InputStream is, OutputStream out) throws IOException {
        // Reads up to 1024 bytes at a time and writes only the count actually read, so a 2500-byte
        // file is copied as 1024, 1024 and 452 bytes before read returns -1. It closes neither
        // stream; callers close both in their finally blocks.
        byte[] buffer = new byte[1024];
        int len;
        while ((len = is.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
    }

    //保存本地
    private boolean saveLocal() throws FileNotFoundException {

        // 创建一个与选择文件一样的文件
        String dstWavPath = getFilesDir() + "/wav"+ PFSystemTime.sysTimeInterval()+".wav";
        // The wav copy lands in the app's private files directory under a name built from the
        // system time, so the saved work does not depend on where the recording was made.
        String srcWavPath = record_path+".wav";//录音文件原文件

        // sysTimeInterval is called separately for each name, so the wav and xml copies need not
        // share the same number.
        // A recording without a stave (its stave button hidden) is saved with an empty stave path.
        String dstXmlPath = TextUtils.isEmpty(xml_path) ? ""
                : getFilesDir() + "/xml"+ PFSystemTime.sysTimeInterval()+".xml";
        String srcXmlPath = xml_path;

        File dstFile = new File(dstXmlPath);

        // Any file already at the destination is deleted before copying, so the copy always starts
        // from an empty file.
        if (dstFile.exists()) {
            dstFile.delete();
        }

        // A FileNotFoundException while opening is thrown to onClick, which shows the directory
        // error; an IOException while copying shows a toast and returns false before insertRecord,
        // so no work row is added and onClick keeps the screen open.
        InputStream is;
        OutputStream out = null;

        // The stave copy is skipped when there is no stave path; only the wav copy below always
        // runs.
        if (!TextUtils.isEmpty(srcXmlPath)) {
            is = new FileInputStream(srcXmlPath);
            try {
                out = new FileOutputStream(dstFile);
                copyFile(is, out);
            } catch (IOException e) {
                e.printStackTrace();
                showCustomToast("保存失败，请重试");
                return false;
            } finally {
                StreamUtil.closeQuietly(is);
                StreamUtil.closeQuietly(out);
            }
        }

        // The wav is copied after the stave, so a failed stave copy returns before the wav is
        // touched.
        File wavFile = new File(dstWavPath);

        if (wavFile.exists()) {
            wavFile.delete();
        }

        is = new FileInputStream(srcWavPath);
        out = null;

        try {
            out = new FileOutputStream(wavFile);
            copyFile(is, out);
        } catch (IOException e) {
            e.printStackTrace();
            showCustomToast("保存失败，请重试");
            return false;
        } finally {
            StreamUtil.closeQuietly(is);
            StreamUtil.closeQuietly(out);
        }

        // The name uses the current milliseconds, a number separate from the ones in the copied
        // file names.
        String workName = "录音"+ System.currentTimeMillis();//作品名：录音+当前时间


        String instrument = "";
        String staveType = "analog";
        // For example, from equal to 1 saves instrument 钢琴 with stave type digital; any other
        // value saves an empty instrument with analog.
        if(from==1){
            instrument = "钢琴";
            staveType = "digital";
        }
        //插入一条作品
        insertRecord(workName,dstWavPath, dstXmlPath,instrument,staveType);
        // True tells onClick the copies and the row insert are done, so it can move to the works
        // list.
        return true;
    }
    /**
     * Writes one work row through the app's content provider, storing the copied file paths, not
     * the original recording paths.
     */
    private void insertRecord(String workName,String localWav,String localXml,String instrument,String staveType){

        ContentValues values = new ContentValues();
        values.put("NAME",workName);//作品名称
        values.put("WAV_PATH", localWav);//录音路径(.wav)
        values.put("XML_PATH",localXml);//乐谱路径（.xml）
        // The row belongs to whichever user is logged in when Save is tapped.
        values.put("USER_ID",AccountInfoManager.sharedManager().loginUserId());
        values.put("DATECREATED",PFDateFormat.getDateCreate());
        // Stores whatever duration holds at this point, which is the player-reported length once
        // onPrepared has run.
        values.put("DURATION", duration);//录音时长
        values.put("INSTRUMENT", instrument);
        values.put("STAVETYPE", staveType);//analog或者digital

        // Inserts at PFWork.Work.CONTENT_URI; the returned row URI is only logged.
        Uri insertItem = this.getContentResolver().insert(PFWork.Work.CONTENT_URI, values);

        Log.i("itemPath","itemPath"+insertItem.toString());
    }
    @Override
    public void onClick(View v) {
        // Handles every button registered in initEvents; the play button reaches this method only
        // while its listener is the activity, because choosing a tone swaps in another listener.
        int i = v.getId();
        if (i==R.id.restart_button){
            Intent intent = new Intent(this,PFRecordStaveActivity.class);
            // With from equal to 1 the screen stops the tone player and finishes, returning to the
            // screen that opened it. Otherwise it opens PFRecordStaveActivity with NO_HISTORY, so
            // that screen is not kept in the back stack once left, and finishes this one.
            if(from==1){
                holder.destroy();
                finish();
            }
            else {
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                startActivity(intent);
                finish();
            }


        }
        else if (i==R.id.btn2save){
            // Leaves the screen only after a successful save: it opens the works list for the
            // logged-in user and finishes. A false result keeps the user here to try again.
            try {
                if (!saveLocal()) {
                    return;
                }
                Intent intent = PFWorksActivity.createActivity(PFRecordDisplayActivity.this,
                        AccountInfoManager.sharedManager().loginUserId(),
                        AccountInfoManager.sharedManager().loginUserNickname());
                startActivity(intent);
                finish();

            } catch (FileNotFoundException e) {
                e.printStackTrace();
                showCustomToast("目录错误，请重试");
            }
        }
        else if(i==R.id.play_button){
            // Each start calls loadWav again so the file is prepared before play; pausing keeps
            // the current position.
            if(!playing){
                loadWav();
                startWav();
            }
            else {
                stopWav();
            }

        }
        else if (i==R.id.btn2publish){
            // Publish receives the base record path without ".wav", the stave path and the current
            // duration; the piano extras are added only when from is 1, and this screen then
            // finishes.
            Intent intent = new Intent(PFRecordDisplayActivity.this,PFPublishActivity.class);
            intent.putExtra("record_path", record_path);
            intent.putExtra("xml_path", xml_path);
            intent.putExtra("duration", duration);
            if(from==1){
                intent.putExtra("instrument", "钢琴");
                intent.putExtra("staveType", "digital");
            }
            startActivity(intent);
            finish();


        }
        else if(i==R.id.btn2stave){
            // Opens the stave viewer for xml_path; the button is reachable only when that path is
            // not empty.
            startActivity( PFViewRecordStaveActivity.createIntent(PFRecordDisplayActivity.this,xml_path,true));
        }
    }
    @Override
    public void onLeftClicked() {
        // The header's left button goes through the same exit confirmation as the system back key.
        onBackPressed();
    }

    @Override
    public void onRightClicked() {

    }


    /**
     * Owns the CD-style buttons, the tone-list request and a PFMusicXmlPlayer. A button's position
     * in buttonArrayList is its index in onStateChaged: 0 is the original recording, and later
     * positions are tones in the order they were added. Inside this class, player means that xml
     * player, not the activity's Player.
     */
    class ProgramHolder implements PFCDStyleButton.CDStateLisener, RoboSpiceInterface,PFMusicXmlPlayer.XmlPlayerListener {
        LinearLayout container;
        private ArrayList<PFWorkDetailActivity.ToneBean> toneBeans;
        /**
         * Renders the stave notes with a downloaded tone; it is separate from the shared recording
         * player.
         */
        private PFMusicXmlPlayer player = new PFMusicXmlPlayer();
        ArrayList<PFCDStyleButton> buttonArrayList = new ArrayList<PFCDStyleButton>();

        public ProgramHolder(){

        }
        /**
         * Stops the playback thread only when it is running, then releases the player; the
         * activity calls this from onDestroy and from restart.
         */
        public void destroy(){

            if(player.isPlaying){
                player.stopThread();
            }
            player.destroy();
        }
        /**
         * Adds the free "原声" (original sound) button as the first entry, so it takes index 0 and
         * is shown as selected from the start.
         */
        public void  addFirstBtn(){

            final PFCDStyleButton btn = new PFCDStyleButton(PFRecordDisplayActivity.this);
            btn.setCDName("原声");
            btn.setRes_play(R.drawable.transparent);
            btn.setRes_stop(R.drawable.icon_select_playmusic);
            btn.setFree(true);
            LinearLayout.LayoutParams  layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT,1);

            container.addView(btn, layoutParams);
            add(btn);
            btn.findViewById(R.id.bg_img).setBackgroundResource(R.drawable.icon_select_playmusic);

            Resources resources = getResources();
            Uri uri = Uri.parse(
                    ContentResolver.SCHEME_ANDROID_RESOURCE +
                            "://" + resources.getResourcePackageName(R.drawable.icon_soundtrackpic_playmusic) + '/' + resources.getResourceTypeName(R.drawable.icon_soundtrackpic_playmusic) + '/' + resources.getResourceEntryName(R.drawable.icon_soundtrackpic_playmusic) );
            btn.cdDraweeView.setImageURI(uri);
        }

        /**
         * Skips buttons already in the list, so none is registered twice; each added button
         * reports its state changes to this holder.
         */
        public void add(PFCDStyleButton btn){
            if(!buttonArrayList.contains(btn)  ){
                btn.setLisener(this);
                buttonArrayList.add(btn);
            }
        }

        /**
         * Sets every button to stopped; onProgress calls this once the xml player stops.
         */
        public void stop(){
            for (int i = 0 ; i < buttonArrayList.size() ; i++){
                buttonArrayList.get(i).setState(PFCDStyleButton.CDState.STATE_STOP);
            }

        }
        /**
         * Requests the full tone list with the tag "fourthRequestTag", which onRequestSuccess
         * checks before building tone buttons.
         */
        private void loadToneInfo(){
            final String url = PFInterface.toneAllUrl();
            putNetworkTask(RoboSpiceManager.getInstance().startGetRequest(PFRecordDisplayActivity.this,url,false,"fourthRequestTag",0,this));
        }

        @Override
        public void onStateChaged(final PFCDStyleButton btn, PFCDStyleButton.CDState state) {

            // Only one button can be active: when a button goes to PREPARE or PLAYING, every other
            // button is set to stopped and its highlight cleared.
            for (int i = 0; i < buttonArrayList.size(); i++) {
                if(btn!=buttonArrayList.get(i)){
                    if(state==PFCDStyleButton.CDState.STATE_PLAYING || state==PFCDStyleButton.CDState.STATE_PREPARE){
                        buttonArrayList.get(i).setState(PFCDStyleButton.CDState.STATE_STOP);
                        buttonArrayList.get(i).findViewById(R.id.bg_img).setBackgroundResource(R.drawable.transparent);
                    }
                }
                else {
                    // Button 0 is the recording itself, so it needs no tone download and goes
                    // straight to PLAYING.
                    if (state == PFCDStyleButton.CDState.STATE_PREPARE) {
                        //下载
                        if (i == 0) {
                            btn.setState(PFCDStyleButton.CDState.STATE_PLAYING);
                            return;
                        } else {
                            // For a tone button, the recording is stopped first; a paid tone for a
                            // non-VIP user is set back to stopped and shows a dialog, "buy
                            // membership to listen", offering the coin purchase screen.
                            MusicApplication.shareInstance().player.stop();
                            if (!btn.isfree && !AccountInfoManager.sharedManager().isVip()) {
                                btn.setState(PFCDStyleButton.CDState.STATE_STOP);
                                showAlertDialog("提示", "购买会员才可以收听", "去购买", new OnEnsureListener() {
                                    @Override
                                    public void ensure(boolean isOk) {
                                        if (isOk) {
                                            startActivity(PFInsertCoinActivity.class);
                                        }
                                    }
                                });
                                return;
                            }
                            if (noteLoader == null) {

                                noteLoader = new NoteLoader(PFRecordDisplayActivity.this);
                            }
                            // If the stave notes are not loaded yet, they are loaded from xml_path
                            // and the tone download starts only when the notes arrive. Otherwise
                            // the download starts at once on the UI thread.
                            if (noteLoader.result == null) {

                                noteLoader.listener = new NoteLoader.NoteLoaderListener() {
                                    @Override
                                    public void onNoteLoaded(NoteLoader loader, String notes) {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {

                                                btn.downloadTone();
                                            }
                                        });

                                    }
                                };

                                String stavePath = xml_path;
                                noteLoader.loadStave(stavePath);
                            } else {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {

                                        btn.downloadTone();
                                    }
                                });

                            }
                        }
                    } else if(state==PFCDStyleButton.CDState.STATE_PLAYING) {
                        // The index is copied into a final variable so the UI-thread runnable and
                        // the click listener below can use it.
                        final int finalI = i;
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        btn.findViewById(R.id.bg_img).setBackgroundResource(R.drawable.icon_select_playmusic);
                                        // Choosing a tone stops the recording and makes the play
                                        // button toggle the xml player with that tone's file and
                                        // the loaded notes. Choosing button 0 gives the play
                                        // button back to the activity's onClick.
                                        if (finalI > 0) {
                                            MusicApplication.shareInstance().player.stop();
                                            playBtn.setOnClickListener(new  View.OnClickListener(){
                                                @Override
                                                public void onClick(View v) {
                                                    if(player.isPlaying){
                                                        player.stopThread();
                                                        playBtn.setBackgroundResource(R.drawable.selector_replay_button);
                                                    }
                                                    else{
                                                        Log.i("notes:",noteLoader.result );
                                                        Log.i("notes: path:",btn.getFile());

                                                        // Marks which button the xml player is playing, so a
                                                        // later STOP from that same index stops the thread.
                                                        player.setTag(finalI);
                                                        player.listener = ProgramHolder.this;
                                                        player.resetSoundSourcePathUrl(btn.getFile());
                                                        player.play(noteLoader.result);
                                                        player.start(PFRecordDisplayActivity.this);
                                                        playBtn.setBackgroundResource(R.drawable.selector_replay_stop_button);
                                                    }


                                                }
                                            });

                                        } else {
                                            playBtn.setOnClickListener(PFRecordDisplayActivity.this);
                                        }
                                    }
                                });
                    }
                    else if(state==PFCDStyleButton.CDState.STATE_STOP && player.getTag()==i){
                        player.stopThread();

                        playBtn.setBackgroundResource(R.drawable.selector_replay_button);
                    }

                }
            }
        }

        @Override
        public void onRequestSuccess(RoboSpiceInstance request, String Json, String url) {
            // Acts only on errorCode 0 and the tone-list tag; a JSONException is printed and
            // nothing else happens.
            try {
                final JSONObject jsonObject = new JSONObject(Json);
                int errorCode = jsonObject.getInt("errorCode");
                if (errorCode==0) {//请求成功

                    if (request.getTag().equalsIgnoreCase("fourthRequestTag")) {
                        NoteLoader noteLoader = new NoteLoader(PFRecordDisplayActivity.this);
                        final JSONObject finalJsonObject = jsonObject;
                        noteLoader.listener = new NoteLoader.NoteLoaderListener() {
                            @Override
                            public void onNoteLoaded(final NoteLoader loader, final String notes) {

                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Notes are set on the xml player before filltTones runs,
                                        // because the filter reads the player's minimum and
                                        // maximum MIDI notes.
                                        player.resetNotes(notes);

                                        // The first loader to finish becomes the shared
                                        // noteLoader, so tone selection can reuse its notes
                                        // instead of loading the stave again.
                                        if (PFRecordDisplayActivity.this.noteLoader == null)
                                            PFRecordDisplayActivity.this.noteLoader = loader;

                                        Gson gson = new Gson();
                                        // A missing or null "tones" entry leaves only the
                                        // original-sound button.
                                        if (!finalJsonObject.isNull("tones")){
                                            ArrayList<PFWorkDetailActivity.ToneBean> list = gson.fromJson(finalJsonObject.optJSONArray("tones").toString(), new TypeToken<List<PFWorkDetailActivity.ToneBean>>() {
                                            }.getType());
                                            toneBeans = filltTones(player, list);

                                            final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                                                    LinearLayout.LayoutParams.WRAP_CONTENT, 1);

                                            // Every tone button gets the same dp_4 margin on all
                                            // four sides.
                                            int padding =(int) getResources().getDimension(R.dimen.dp_4);
                                            layoutParams.setMargins(padding, padding, padding, padding);
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {

                                                    // Tone buttons are appended after the original
                                                    // button, so the first tone takes index 1. A tone
                                                    // counts as free when its free field is "0", and its
                                                    // file and icon come from the tone data.
                                                    for (int i = 0; i < toneBeans.size(); i++) {
                                                        PFCDStyleButton btn = new PFCDStyleButton(PFRecordDisplayActivity.this);
                                                        btn.setCDName(toneBeans.get(i).title);
                                                        btn.setRes_play(R.drawable.transparent);
                                                        btn.setRes_stop(R.drawable.transparent);
                                                        btn.setFree(toneBeans.get(i).free.equals("0"));

                                                        container.addView(btn, layoutParams);
                                                        add(btn);
                                                        btn.toneFile = toneBeans.get(i).file;
                                                        btn.setCdDraweeViewUri(toneBeans.get(i).icon);

                                                    }
                                                }
                                            });

                                        }

                                    }
                                });
                            }
                        };

                        String xmlPath = xml_path;
                        noteLoader.loadStave(xmlPath);


                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        @Override
        public void onRequestFailed(RoboSpiceInstance request, String url) {

        }
        /**
         * Keeps only tones whose range covers the whole stave. For a stave spanning MIDI 60 to 72,
         * a tone with min 48 and max 84 is kept, while one with min 62 is dropped because 60 is
         * below 62. The original list order is kept.
         */
        private ArrayList<PFWorkDetailActivity.ToneBean> filltTones(PFMusicXmlPlayer player,ArrayList<PFWorkDetailActivity.ToneBean> list){
            ArrayList<PFWorkDetailActivity.ToneBean> newlist = new ArrayList<PFWorkDetailActivity.ToneBean>();

            for (int i = 0; i < list.size();i++){
                PFWorkDetailActivity.ToneBean toneBean = list.get(i);
                if(player.minMidiNote()>=Integer.valueOf(toneBean.min) ){
                    if(player.maxMidiNote()<=Integer.valueOf(toneBean.max)){
                        newlist.add(toneBean);
                    }
                }

            }
            return newlist;
        }

        @Override
        public void onProgress(float progress) {

            // Shows the elapsed time as duration times progress: a duration of 120000 at progress
            // 0.25 displays formatTime(30000) over formatTime(120000).
            curTime.setText(String.format("%s/%s",PFDateFormat.formatTime((int)(duration*progress)), PFDateFormat.formatTime((int) duration)));
            // When the xml player reports it is no longer playing, every button is reset to
            // stopped and the label goes back to zero.
            if( !player.isPlaying()){
                stop();
                curTime.setText(String.format("%s/%s",PFDateFormat.formatTime(0), PFDateFormat.formatTime((int) duration)));
            }
        }

    }
}
