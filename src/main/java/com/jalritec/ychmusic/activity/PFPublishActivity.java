/*
 * Lets the user publish a recorded work with a cover photo and a title. On creation it reads the
 * recording path, score XML path, duration, instrument and stave type from the intent, loads the
 * recording into a Player for preview, and at once opens the photo picker. A picked or captured
 * image is compressed in the background, and its path and size are stored in fields. The header's
 * right button, once a user is logged in and an image exists, starts a chain of three uploads
 * (image, then audio, then XML). Each upload is started from the previous one's success callback
 * and stores the id the service returns. The last step posts those ids and the work's metadata,
 * and a successful reply opens the work detail screen and closes the recording screens.
 */
package com.jalritec.ychmusic.activity;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.baoyz.actionsheet.ActionSheet;
import com.chinark.apppickimagev3.ui.PhotoWallActivity;
import com.facebook.fresco.sample.instrumentation.InstrumentedDraweeView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.api.PFInterface;
import com.jalritec.common.AndroidBug5497Workaround;
import com.jalritec.common.PFHeader;
import com.jalritec.emoji.EmojiEditText;
import com.jalritec.player.Player;
import com.jalritec.qiniu.Conf;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.util.BitmapCompressTask;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.MusicApplication;
import com.jalritec.ychmusic.R;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PFPublishActivity extends BaseActivity implements PFHeader.PFHeaderListener, AdapterView.OnItemClickListener, RoboSpiceInterface {
    private PFHeader mHeaderLayout = null;
    private EmojiEditText workEdit = null;
    private InstrumentedDraweeView workImage = null;
    private String workImagePath = "";
    private String recordPath = "";
    private String xmlPath = "";
    private Uri imageUri;
    /**
     * Request codes for onActivityResult. Cancelling REQUEST_FIRST_FILE leaves the screen, while
     * cancelling REQUEST_REPLACE_FILE keeps the current image.
     */
    private int REQUEST_CAMERA = 0, SELECT_FILE = 1, REQUEST_FIRST_FILE = 2, REQUEST_REPLACE_FILE = 3;
    private UploadManager uploadManager;

    /**
     * Ids returned by the upload service, filled in by the upload chain and sent in the publish
     * request. Each stays 0 until its upload succeeds.
     */
    private int xmlAttId = 0;
    private int audioAttId = 0;
    private int digitalAudioId = 0;
    private int duration = 0;
    private int imgId = 0;
    /**
     * Size of the compressed cover image, copied from the compress result and sent with the
     * publish request.
     */
    private int imgWidth = 0;
    private int imgHeight = 0;
    private String instrument = "";
    /**
     * Used when the intent carries no staveType extra.
     */
    private String staveType = "analog";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Camera output file: selectImage passes it to the camera, and onCaptureImageResult
        // compresses the file written there.
        imageUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "image.jpg"));
        setContentView(R.layout.activity_publish_work);

        // 解析出传过来的record路径
        Intent intent = getIntent();
        // The extra holds the path without its extension, so ".wav" is appended. A missing extra
        // yields "null.wav" by string concatenation.
        recordPath = intent.getStringExtra("record_path") + ".wav";
        xmlPath = intent.getStringExtra("xml_path");
        // callers put a long (the display screen, the game) or an int (the local works list)
        duration = (int) intent.getLongExtra("duration", intent.getIntExtra("duration", 0));

        if (intent.hasExtra("instrument")) {
            instrument = intent.getStringExtra("instrument");
        }

        if (intent.hasExtra("staveType")) {
            staveType = intent.getStringExtra("staveType");
        }

        uploadManager = Conf.uploadManager();
        AndroidBug5497Workaround.assistActivity(this);

        // initViews must run first, because the player callbacks set up in initEvents write to the
        // views it looks up.
        initViews();
        initEvents();

        autoPick();
    }

    private void autoPick() {
        // The result goes to onSelectFromSelfGallery. Cancelling this first pick closes the
        // screen, since there is no image to publish yet.
        Intent intent = PhotoWallActivity.createIntent(this, true, 1, 1);
        startActivityForResult(intent, REQUEST_FIRST_FILE);
    }

    private void replacePick() {
        // Same picker as autoPick, started by tapping the cover image. Its own request code means
        // a cancel keeps the image already chosen.
        Intent intent = PhotoWallActivity.createIntent(this, true, 1, 1);
        startActivityForResult(intent, REQUEST_REPLACE_FILE);
    }

    @Override
    protected void initViews() {

        mHeaderLayout = (PFHeader) findViewById(R.id.publish_work_header);
        mHeaderLayout.setDefaultTitle("发布作品", "");
        mHeaderLayout.getmRightBtn().setText("发布");
        mHeaderLayout.getmRightBtn().setVisibility(View.VISIBLE);
        mHeaderLayout.setListener(this);

        workEdit = (EmojiEditText) findViewById(R.id.work_edit);
        workEdit.addTextChangedListener(mTextWatcher);

        workImage = (InstrumentedDraweeView) findViewById(R.id.work_image);
        workImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                replacePick();
            }
        });

        // 软键盘处理方式
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        recordProgress = (ProgressBar)findViewById(R.id.record_progress);
        // Placeholder maximum until the player's onPrepared replaces it with the recording's
        // duration.
        recordProgress.setMax(100);
        recordProgress.setProgress(0);

        playButton = (ImageView)findViewById(R.id.record_play_button);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPlayButton();
            }
        });

        publishButton = (Button)findViewById(R.id.publish_work_button);
        // Opens the stave viewer for the score XML with toPublish set. It does not start the
        // upload chain, which runs from onRightClicked.
        publishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PFPublishActivity.this, PFViewRecordStaveActivity.class);
                intent.putExtra("xmlPath", xmlPath);
                intent.putExtra("filePath", "MyRecognizeXML");
                intent.putExtra("toPublish", true);
                startActivity(intent);
            }
        });

        totalTime = (TextView)findViewById(R.id.total_time);
        currentTime = (TextView)findViewById(R.id.play_time);

    }

    private ProgressBar recordProgress = null;
    private boolean isPlaying = false;
    private ImageView playButton = null;
    private Button publishButton = null;
    /**
     * Toggles playback. While playing, the button shows the stop icon, and isPlaying mirrors the
     * player state, reset by onEnded.
     */
    private void onPlayButton(){
        if(isPlaying){
            playButton.setImageResource(R.drawable.btn_pesonal_play_hd);
            player.pause();
            isPlaying = !isPlaying;
        } else{
            playButton.setImageResource(R.drawable.btn_pesonal_stop_hd);
            player.play();
            isPlaying = !isPlaying;
        }
    }

    @Override
    protected void initEvents() {
        loadRecordFile(recordPath);
    }

    private Player player;
    /**
     * Only logs whether the file exists and carries on either way. The player is created here in
     * onCreate, so onBackPressed and onRightClicked can call it.
     */
    private void loadRecordFile(String filepath){
        Log.i("recordPath", "recordPath = "+recordPath);
        File record = new File(recordPath);
        if(record.exists()){
            Log.i("Test", "wave exists");
        }else{
            Log.i("Test", "wave not exists");
        }

        player = new Player();
        player.setOnPlayListener(new Player.OnPlayListener(){

            @Override
            public void onPrepared(int duration) {
                // The progress bar is scaled to the duration, so onUpdate can pass playback times
                // straight to it. Both use the millisecond units formatTime expects.
                recordProgress.setMax(duration);
                String time = formatTime(duration);
                totalTime.setText(time);
            }

            @Override
            public void onStarted() {

            }

            @Override
            public void onPaused() {

            }

            @Override
            public void onEnded() {
                // End of playback restores the play icon, the empty progress bar and "00:00", so
                // the next tap starts playback again.
                playButton.setImageResource(R.drawable.btn_pesonal_play_hd);
                recordProgress.setProgress(0);
                currentTime.setText("00:00");
                isPlaying = false;
            }

            @Override
            public void onUpdate(int time) {
                recordProgress.setProgress(time + 1);
                String currTime = formatTime(time);
                currentTime.setText(currTime);
            }
        });

        player.playLocalFile(filepath);
    }

    private TextView totalTime = null;
    private TextView currentTime = null;
    /**
     * Formats milliseconds as mm:ss with zero padding, and minutes wrap at 60. For example, 75500
     * ms gives 75 s, that is minute 1 and second 15, so "01:15". And 3725000 ms gives 3725 s,
     * minute 62 % 60 = 2 and second 5, so "02:05", with the hour dropped.
     */
    private String formatTime(int time){
        int seconds = time / 1000;
        int minute  = (seconds / 60) % 60;
        int second  = (seconds % 60);
        String min_str, sec_str;
        if(minute < 10){
            min_str = "0"+minute;
        } else{
            min_str = ""+minute;
        }
        if(second < 10){
            sec_str = "0"+second;
        }else{
            sec_str = ""+second;
        }
        String duration = String.format("%s:%s", min_str, sec_str);
        return duration;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }

    @Override
    public void onLeftClicked() {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // Stops the preview before leaving, so audio does not keep playing after this screen
        // closes.
        if(player.isPlaying()){
            player.stop();
        }
        super.onBackPressed();
    }

    @Override
    public void onRightClicked() {
        // Playback is stopped before uploading starts.
        if(player.isPlaying()){
            player.stop();
        }
        // 整合上传音频, 谱子, 图片, 再提交作品
        // 先检查用户,无用户跳转登录页面
        if (!AccountInfoManager.sharedManager().isUserLogined()) {
            Intent intent = new Intent(PFPublishActivity.this, PFPhoneLoginActivity.class);
            startActivity(intent);
        } else {
            // workImagePath stays empty until a compress callback returns a non-null path.
            if(workImagePath.length() == 0 || workImagePath.isEmpty()) {
                showCustomToast("请选择照片");
            } else {
                // The loading dialog stays up across all three uploads. It is dismissed only on a
                // failure or replaced in onAllUploadComplete.
                showLoadingDialog("正在上传,请稍后...");
                uploadImg();
            }
        }
    }

    /**
     * First link of the upload chain. Success stores imgId and calls uploadRecord, and failure
     * shows an alert. Pressing publish again restarts the chain from this image upload.
     */
    private void uploadImg() {
        Map<String, String> params = new HashMap<>();

        // Builds the upload options with the JPEG MIME type. The other arguments are passed as the
        // library defines them.
        UploadOptions opts = new UploadOptions(null, "image/jpeg", true, null, null);
        String flag;
        flag = workImagePath;

        Log.i("qiniu", "workImagePath = " + workImagePath);

        // The upload is in the catch block, so it runs only when the path does not parse as an
        // integer, which an ordinary file path never does. A path that does parse returns without
        // uploading or moving to the next step.
        try {
            int id = Integer.valueOf(flag).intValue();
        } catch(Exception e) {
            // 路径不是数字时直接上传
            String token = Conf.getToken("");
            File file = new File(workImagePath);
            if(file.exists()){
                Log.i("qiniu", "record File Exists");
            }
            // getBytesFromFile returns null if the file cannot be read, and that null is what gets
            // passed to the upload.
            byte[] data = getBytesFromFile(file);
            uploadManager.put(data, null, token,
                    new UpCompletionHandler() {
                        @Override
                        public void complete(String key, ResponseInfo info, JSONObject res) {

                            Log.i("qiniu", info.toString());

                            if (info.isOK()) {
                                Log.i("qiniu", res.toString());
                                // The service's JSON reply carries the new attachment id in "id",
                                // read as a string and parsed to an int.
                                imgId = Integer.valueOf(res.optString("id"));
                                uploadRecord();
                            } else {
                                showAlertDialog("提示", "图片上传失败");
                                dismissLoadingDialog();
                            }
                        }
                    }, opts
            );
        }
    }

    /**
     * Second link, called only from uploadImg's success callback. It uploads the WAV recording
     * and, on success, stores audioAttId and calls uploadXML.
     */
    private void uploadRecord() {

        UploadOptions opts = new UploadOptions(null, "audio/wav", true, null, null);
        String flag;
        flag = recordPath;

        Log.i("qiniu", "recordPath = " + recordPath);

        // Same integer-parse test as in uploadImg: the upload runs only from the catch block.
        try {
            int id = Integer.valueOf(flag).intValue();
        } catch(Exception e) {
            // 路径不是数字时直接上传
            String token = Conf.getToken("");
            File file = new File(recordPath);
            if(file.exists()){
                Log.i("qiniu", "record File Exists");
            }
            byte[] data = getBytesFromFile(file);
            uploadManager.put(data, null, token,
                    new UpCompletionHandler() {
                        @Override
                        public void complete(String key, ResponseInfo info, JSONObject res) {
                            Log.i("qiniu", info.toString());

                            if (info.isOK()) {
                                Log.i("qiniu", res.toString());
                                audioAttId = Integer.valueOf(res.optString("id"));
                                uploadXML();
                            } else {
                                showAlertDialog("提示", "音频上传失败");
                                dismissLoadingDialog();
                            }
                        }
                    }, opts
            );
        }
    }

    /**
     * Third link, called only after the audio upload succeeds. It uploads the score XML, stores
     * digitalAudioId and hands over to onAllUploadComplete.
     */
    private void uploadXML() {
        Map<String, String> params = new HashMap<>();

        UploadOptions opts = new UploadOptions(null, "application/xml", true, null, null);
        String flag;
        flag = xmlPath;

        try {
            int id = Integer.valueOf(flag).intValue();
        } catch(Exception e) {
            // 路径不是数字时直接上传
            String token = Conf.getToken("");
            Log.i("qiniu", "xmlPath = " + xmlPath);
            File file = new File(xmlPath);
            if(file.exists()){
                Log.i("qiniu", "record File Exists");
            }
            byte[] data = getBytesFromFile(file);
            uploadManager.put(data, null, token,
                    new UpCompletionHandler() {
                        @Override
                        public void complete(String key, ResponseInfo info, JSONObject res) {
                            Log.i("qiniu", info.toString());

                            if (info.isOK()) {
                                Log.i("qiniu", res.toString());
                                digitalAudioId = Integer.valueOf(res.optString("id"));
                                onAllUploadComplete();
                            } else {
                                showAlertDialog("提示", "谱子上传失败");
                                dismissLoadingDialog();
                            }
                        }
                    }, opts
            );
        }
    }

    /**
     * Final step, reached only after all three uploads succeed, so all three ids are set. The
     * upload dialog is replaced by the publishing one. The reply comes back through
     * onRequestSuccess or onRequestFailed.
     */
    private void onAllUploadComplete() {
        dismissLoadingDialog();
        showLoadingDialog("正在发布...");
        // 将所有得到的数据发送到服务器
        String urlstr = PFInterface.musicSaveUrl();
        JSONObject jsObj = new JSONObject();
        // A JSONException is only printed, and the request is still sent with the fields put
        // before it.
        try {
            jsObj.put("userId", AccountInfoManager.sharedManager().loginUserId());
            jsObj.put("title", workEdit.getText().toString());
            // Fixed app id sent with every work from this screen.
            jsObj.put("appId", "3");
            jsObj.put("audio", audioAttId);
            jsObj.put("digitalAudio", digitalAudioId);
            jsObj.put("duration", duration);
            jsObj.put("img", imgId);
            jsObj.put("imgWidth", imgWidth);
            jsObj.put("imgHeight", imgHeight);
            jsObj.put("staveType", staveType);
            jsObj.put("instrument", instrument);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String data = jsObj.toString();
        Log.i("Publish", "data = " + data);
        // The tag "publish" names this request. putNetworkTask hands the task to BaseActivity.
        putNetworkTask(RoboSpiceManager.getInstance().startPostRequest(PFPublishActivity.this, urlstr, data, "publish", (RoboSpiceInterface)this));
    }

    /**
     * Reads the whole file into memory in 1000-byte chunks. It returns null for a null file or any
     * IOException, which includes a missing file.
     */
    public static byte[] getBytesFromFile(File f) {
        if (f == null) {
            return null;
        }
        try {
            FileInputStream stream = new FileInputStream(f);
            ByteArrayOutputStream out = new ByteArrayOutputStream(1000);
            byte[] b = new byte[1000];
            int n;
            while ((n = stream.read(b)) != -1)
                out.write(b, 0, n);
            stream.close();
            out.close();
            return out.toByteArray();
        } catch (IOException e) {
        }
        return null;
    }

    /**
     * Gson target for the "music" object in the publish reply, with fields matched by name. This
     * class reads only id and img.
     */
    class Music {
        String id;
        String create_time;
        String audio;
        String digital_audio;
        String analog;
        String img;
        String img_width;
        String img_height;
        String title;
        String duration;
        String app_id;
        String user_Id;
        String visitor_like;
        String visitor;
        String like_num;
        String comment_num;
        String tags;
        String stave_type;
    }

    @Override
    public void onRequestSuccess(RoboSpiceInstance request, String result, String tag) {
        Log.i("onRequestSuccess", "onRequestSuccess : " + result);
        try {
            JSONObject payload = new JSONObject(result);
            int errorCode = payload.optInt("errorCode");
            if (errorCode == 0) {
                Gson gson = new Gson();
                if (!payload.isNull("music")) {
                    Music music = gson.fromJson(payload.optJSONObject("music").toString(), new TypeToken<Music>(){}.getType());
                    dismissLoadingDialog();
                    // music.id arrives as a string and is parsed for the detail intent.
                    Intent intent = PFWorkDetailActivity.createIntent(this, music.img, Integer.valueOf(music.id));

                    // The recording and stave screens are finished before the detail screen
                    // starts, so going back from it does not return to them. onBackPressed then
                    // closes this screen as well.
                    if (PFRecordStaveActivity.instance != null) {
                        PFRecordStaveActivity.instance.finish();
                    }

                    if (PFViewRecordStaveActivity.instance != null) {
                        PFViewRecordStaveActivity.instance.finish();
                    }

                    startActivity(intent);
                    onBackPressed();
                } else {
                    dismissLoadingDialog();
                    showCustomToast("发布失败");
                }
            } else {
                dismissLoadingDialog();
                showCustomToast("发布失败");
            }
        } catch (JSONException e) {
            // A reply that is not valid JSON is only printed here.
            e.printStackTrace();
        }
    }

    @Override
    public void onRequestFailed(RoboSpiceInstance request, String tag) {
        dismissLoadingDialog();
        showCustomToast("发布失败");
    }

    /**
     * Offers a camera or gallery source in an action sheet. The results arrive under
     * REQUEST_CAMERA or SELECT_FILE. The theme is set before the sheet is built so that the sheet
     * picks up its style.
     */
    private void selectImage() {
        setTheme(R.style.ActionSheetStyleIOS7);
        ActionSheet.createBuilder(this, getSupportFragmentManager())
                .setCancelButtonTitle("取消")
                .setOtherButtonTitles("拍照", "相册")
                .setCancelableOnTouchOutside(true)
                .setListener(new ActionSheet.ActionSheetListener() {
                    @Override
                    public void onDismiss(ActionSheet actionSheet, boolean isCancel) {
                    }

                    @Override
                    public void onOtherButtonClick(ActionSheet actionSheet, int index) {
                        switch (index) {
                            case 0:
                                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                // The camera writes its photo to imageUri, which is why
                                // onCaptureImageResult ignores its intent.
                                intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                                startActivityForResult(intent, REQUEST_CAMERA);
                                break;
                            case 1:
                                Intent intent1 = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                intent1.setType("image/*");
                                startActivityForResult(Intent.createChooser(intent1, "相册"), SELECT_FILE);
                                break;
                            default:
                                break;
                        }
                    }
                }).show();

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both picker request codes share one handler, and only a successful result changes the
        // image.
        if (resultCode == RESULT_OK) {
            if (requestCode == SELECT_FILE){
                this.onSelectFromGalleryResult(data);
            } else if (requestCode == REQUEST_CAMERA){
                this.onCaptureImageResult(data);
            } else if (requestCode == REQUEST_FIRST_FILE){
                this.onSelectFromSelfGallery(data);
            } else if (requestCode == REQUEST_REPLACE_FILE){
                this.onSelectFromSelfGallery(data);
            }
        } else if (resultCode == RESULT_CANCELED){
            if (requestCode == REQUEST_FIRST_FILE) {
                // With no first image there is nothing to publish, so cancelling the first pick
                // closes the screen.
                onBackPressed();
            }
            if (requestCode == REQUEST_REPLACE_FILE){

            }
        }
    }

    /**
     * Keeps the title on one line by removing newlines. Calling setText here fires the watcher
     * again, but that pass finds no "\n", so it stops there.
     */
    TextWatcher mTextWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            Log.d("TextWatch", "onTextChanged is: s is " + s + ",start is " + start + ",before is " + before + ",count is " + count);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
            Log.d("TextWatch", "beforeTextChanged is: s is " + s + ",start is " + start + ",count is " + count + ",after is " + after);
        }

        @Override
        public void afterTextChanged(Editable s) {
            String str = s.toString();
            if (str.contains("\n")) {
                str = str.replaceAll("\n", "");
                workEdit.setText(str);
                // Moves the cursor and scrolls to the end of the text after it has been replaced.
                workEdit.setSelection(str.length());
                workEdit.bringPointIntoView(str.length());
            }

        }
    };

    /**
     * Compresses the photo the camera saved at imageUri on the shared executor. A null result path
     * leaves the previous image and size untouched. The same callback appears in both gallery
     * handlers.
     */
    private void onCaptureImageResult(Intent data) {
        BitmapCompressTask compressTask = new BitmapCompressTask(new BitmapCompressTask.CompressListener() {
            @Override
            public void onResult(BitmapCompressTask.CompressBean result) {
                dismissLoadingDialog();
                if(result.path != null){
                    workImage.setImageURI(Uri.fromFile(new File(result.path)));
                    workImagePath = result.path;
                    imgHeight = result.height;
                    imgWidth = result.width;
                }
            }
        });
        putAsyncTask(compressTask.executeOnExecutor(MusicApplication.FULL_TASK_EXECUTOR, imageUri));
        // The dialog opens after the task is queued and is closed in onResult whatever the
        // outcome.
        showLoadingDialog("图片处理中");
    }

    /**
     * Turns the gallery's content URI into a file path using the DATA column. If the cursor or the
     * path is null, it falls back to the original URI before compressing.
     */
    @SuppressWarnings("deprecation")
    private void onSelectFromGalleryResult(Intent data) {
        Uri selectedImageUri = data.getData();
        String[] projection = { MediaStore.MediaColumns.DATA };
        @SuppressWarnings("deprecation")
        Cursor cursor = managedQuery(selectedImageUri, projection, null, null,
                null);
        Uri realUri = null;
        if (cursor == null) {
            realUri = selectedImageUri;
        } else {
            int column_index = cursor
                    .getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
            cursor.moveToFirst();
            String selectedImagePath = cursor.getString(column_index);
            realUri = selectedImagePath == null ? selectedImageUri : Uri.fromFile(new File(selectedImagePath));
        }
        BitmapCompressTask compressTask = new BitmapCompressTask(new BitmapCompressTask.CompressListener() {
            @Override
            public void onResult(BitmapCompressTask.CompressBean result) {
                dismissLoadingDialog();
                if(result.path != null){
                    workImage.setImageURI(Uri.fromFile(new File(result.path)));
                    workImagePath = result.path;
                    imgHeight = result.height;
                    imgWidth = result.width;
                }
            }
        });
        this.putAsyncTask(compressTask.executeOnExecutor(MusicApplication.FULL_TASK_EXECUTOR, realUri));
        showLoadingDialog("图片处理中");
    }

    private void onSelectFromSelfGallery(Intent data) {
        // The picker reports success as code 100 with a "paths" list, and only the first path is
        // used. Any other code leaves the image unchanged.
        int code = data.getIntExtra("code", -1);
        if (100 == code) {
            ArrayList<String> resultStringArray = data
                    .getStringArrayListExtra("paths");
            Uri realUri = Uri.fromFile(new File(resultStringArray.get(0)));

            BitmapCompressTask task = new BitmapCompressTask(new BitmapCompressTask.CompressListener() {
                @Override
                public void onResult(BitmapCompressTask.CompressBean result) {
                    dismissLoadingDialog();
                    if(result.path != null){
                        workImage.setImageURI(Uri.fromFile(new File(result.path)));
                        workImagePath = result.path;
                        imgHeight = result.height;
                        imgWidth = result.width;
                    }
                }
            });
            this.putAsyncTask(task.executeOnExecutor(MusicApplication.FULL_TASK_EXECUTOR, realUri));
            showLoadingDialog("图片处理中");

        }
    }
}
