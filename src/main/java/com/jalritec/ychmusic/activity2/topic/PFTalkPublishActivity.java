/*
 * Lets a user write a single-line post under a topic, attach up to nine compressed photos, and
 * publish it. The topic id and name come from the launching intent; if neither is given, a topic
 * picker opens, and cancelling it closes this screen. Picked photos are compressed in background
 * tasks and their local paths collected in imgUris, which drives the photo grid; a
 * "NOTIFICATION_PHOTO_DELETE" broadcast removes one by index. Publishing uploads every entry that
 * does not parse as an integer through the Qiniu upload manager and swaps each for the returned id
 * in a copied list. Once the pending count reaches zero, it posts a JSON body; on success it
 * broadcasts the new talk and leaves the screen.
 */
package com.jalritec.ychmusic.activity2.topic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.chinark.apppickimagev3.ui.PhotoWallActivity;
import com.facebook.fresco.sample.instrumentation.InstrumentedDraweeView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.api.PFInterface;
import com.jalritec.common.PFHeader;
import com.jalritec.common.StaticGridView;
import com.jalritec.emoji.EmojiEditText;
import com.jalritec.qiniu.Conf;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.util.BitmapCompressTask;
import com.jalritec.util.DensityUtil;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.MusicApplication;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.PFLocalPhotoDetailsActivity;
import com.jalritec.ychmusic.activity.PFPhoneLoginActivity;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the header's listener for the back and publish buttons and as the callback for the
 * RoboSpice post request sent by saveProfile.
 */
public class PFTalkPublishActivity extends BaseActivity implements
        PFHeader.PFHeaderListener, RoboSpiceInterface {
    private static final String TAG = "PFTalkPublishActivity";
    /**
     * Ordered local file paths of the attached photos. Grid positions map one-to-one to its
     * indices, and the delete broadcast's index refers to the same positions. autoPick and isFull
     * keep it at nine or fewer.
     */
    private ArrayList<String> imgUris = new ArrayList<String>();
    // 上传图片的管理
    private UploadManager uploadManager;
    // 当前剩余的图片数量
    private int preUploadNum;
    /**
     * Snapshot of imgUris taken when publishing starts. Upload callbacks overwrite entries in
     * place with server ids, and getAttachmentsIntsArray serializes it, so imgUris itself keeps
     * the local paths.
     */
    private ArrayList<String> tempUris;
    private PFHeader mHeaderLayout = null;
    private EmojiEditText workEdit = null;

    private TextView topicNameView;

    private StaticGridView photoGrid = null;

    private PhotoAdapter mAdpter;

    private DeleteReceiver deleteReceiver;

    /**
     * 0 means no topic id was supplied. Together with an empty topicName, this makes onCreate open
     * the topic picker.
     */
    private int topicId;
    private String topicName;

    /**
     * autoPick uses REQUEST_FIRST_FILE. REQUEST_REPLACE_FILE is handled the same way in
     * onActivityResult. TOPIC_ID_REQUEST identifies the topic picker's result.
     */
    private static final int REQUEST_FIRST_FILE = 2;
    private static final int REQUEST_REPLACE_FILE = 3;
    private static final int TOPIC_ID_REQUEST = 10;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pftalk_publish);
        Intent intent = getIntent();
        if (intent.hasExtra("TOPIC_ID")) {
            // Passing the current value (0) as the default keeps it unchanged if the extra has the
            // wrong type.
            topicId = intent.getIntExtra("TOPIC_ID", topicId);
        }
        if (intent.hasExtra("TOPIC_NAME")) {
            topicName = intent.getStringExtra("TOPIC_NAME");
        }
        initViews();
        initEvents();
        // Views must exist before the picker is started, because its result updates topicNameView.
        if (topicId == 0 && TextUtils.isEmpty(topicName)) {
            Intent pickIntent = new Intent(this, PFTopicAddActivity.class);
            startActivityForResult(pickIntent, TOPIC_ID_REQUEST);
        }
    }

    @Override
    protected void initViews() {
        mHeaderLayout = (PFHeader) findViewById(R.id.publish_work_header);
        mHeaderLayout.setDefaultTitle("发布话题", "");
        mHeaderLayout.getmRightBtn().setText("发布");
        mHeaderLayout.getmRightBtn().setTextColor(
                getResources().getColor(R.color.state_red));
        mHeaderLayout.getmRightBtn().setVisibility(View.VISIBLE);
        mHeaderLayout.setListener(this);

        workEdit = (EmojiEditText) findViewById(R.id.work_edit);
        workEdit.addTextChangedListener(mTextWatcher);

        topicNameView = (TextView) findViewById(R.id.topic_name);
        // For example, topic "Jazz" shows "#Jazz"; an empty or null name shows the placeholder
        // after "#".
        topicNameView.setText("#"
                + (TextUtils.isEmpty(topicName) ? "话题" : topicName));

        photoGrid = (StaticGridView) findViewById(R.id.talk_content_grid);
        // Keeps the keyboard closed on entry and pans the window instead of resizing it when the
        // keyboard opens.
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
                        | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }

    /**
     * Keeps the post content on one line. The first two callbacks only log.
     */
    TextWatcher mTextWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                int count) {
            Log.d("sunbwin", "onTextChanged is: s is " + s + ",start is "
                    + start + ",before is " + before + ",count is " + count);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {
            Log.d("sunbwin", "beforeTextChanged is: s is " + s + ",start is "
                    + start + ",count is " + count + ",after is " + after);
        }

        @Override
        public void afterTextChanged(Editable s) {
            String str = s.toString();
            // For example, pasting "a\nb" leaves "ab". setText fires this watcher again, but that
            // pass finds no newline, so it stops there.
            if (str.contains("\n")) {
                str = str.replaceAll("\n", "");
                workEdit.setText(str);
                // Moves the cursor and scrolls to the end of the text, since setText replaced the
                // whole content.
                workEdit.setSelection(str.length());
                workEdit.bringPointIntoView(str.length());
            }
        }
    };

    @Override
    protected void initEvents() {
        mAdpter = new PhotoAdapter();
        photoGrid.setAdapter(mAdpter);
        // Registered here and unregistered in onDestroy. The two calls must stay paired, or
        // unregisterReceiver would be called on an unregistered receiver.
        deleteReceiver = new DeleteReceiver();
        IntentFilter filter = new IntentFilter("NOTIFICATION_PHOTO_DELETE");
        registerReceiver(deleteReceiver, filter);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(deleteReceiver);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
        // If a result carries both extras, only the name is stored. Any result other than
        // RESULT_OK closes this screen, because a post needs a topic.
        case TOPIC_ID_REQUEST:
            if (resultCode == RESULT_OK) {
                if (data.hasExtra("TOPIC_NAME")) {
                    topicName = data.getStringExtra("TOPIC_NAME");
                    topicNameView.setText("#"
                            + (TextUtils.isEmpty(topicName) ? "话题"
                                    : topicName));
                } else if (data.hasExtra("TOPIC_ID")) {
                    topicId = data.getIntExtra("TOPIC_ID", topicId);
                }
            } else {
                finish();
            }
            break;
        }
        // Both photo request codes lead to the same handler, which appends the photos rather than
        // replacing any.
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_FIRST_FILE) {
                onSelectFromSelfGallery(data);
            } else if (requestCode == REQUEST_REPLACE_FILE) {
                onSelectFromSelfGallery(data);
            }
        }

    }

    /**
     * Starts one compression task per picked path. Each result dismisses the loading dialog and
     * appends the compressed path, so photos are added in the order tasks report back. The thread
     * sleeps 300 ms between starting tasks.
     */
    private void onSelectFromSelfGallery(Intent data) {
        ArrayList<String> paths = data.getStringArrayListExtra("paths");
        if (paths != null && paths.size() > 0) {
            for (int i = 0; i < paths.size(); ++i) {
                Uri photoUri = Uri.fromFile(new File(paths.get(i)));
                BitmapCompressTask task = new BitmapCompressTask(
                        new BitmapCompressTask.CompressListener() {
                            @Override
                            public void onResult(
                                    BitmapCompressTask.CompressBean bean) {
                                dismissLoadingDialog();
                                // A null path means compression produced no file, so that photo is
                                // skipped.
                                if (bean.path != null) {
                                    imgUris.add(bean.path);
                                    mAdpter.notifyDataSetChanged();
                                }
                            }
                        });
                putAsyncTask(task.executeOnExecutor(
                        MusicApplication.FULL_TASK_EXECUTOR, photoUri));
                showLoadingDialog("图片处理中");
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onLeftClicked() {
        onBackPressed();
    }

    @Override
    public void onRightClicked() {
        // The dialog check ignores repeated taps while an upload or save is running. A user who is
        // not logged in is sent to the login screen and nothing is uploaded.
        if (!isDialogShowing()) {
            if (!AccountInfoManager.sharedManager().isUserLogined()) {
                startActivity(new Intent(this, PFPhoneLoginActivity.class));
                return;
            }
            showLoadingDialog("正在上传,请稍后...");
            uploadPhoto();
        }
    }

    /**
     * Works on a copy of imgUris. Entries that already parse as integers count as uploaded ids and
     * are kept as they are. All others are file paths that are uploaded, with preUploadNum
     * counting those still pending.
     */
    private void uploadPhoto() {
        tempUris = new ArrayList<String>(imgUris);
        preUploadNum = 0;
        UploadManager uploadManager = Conf.uploadManager();
        UploadOptions options = new UploadOptions(null, "image/jpeg", true,
                null, null);
        final int size = tempUris.size();
        for (int i = 0; i < size; i++) {
            final String pid = tempUris.get(i);
            int index = i;
            try {
                // 已是数字 id 的无需上传
                Integer.valueOf(pid.toString());
            } catch (Exception e) {
                // The counter is raised before put starts, so the pending total includes this
                // upload before its callback can decrement it.
                preUploadNum += 1;
                String key = "";
                String token = Conf.getToken(key);
                final int finalI = i;
                uploadManager.put(pid, null, token, new UpCompletionHandler() {
                    @Override
                    public void complete(String s, ResponseInfo responseInfo,
                            JSONObject jsonObject) {
                        Log.i("qiniu", responseInfo.toString());
                        // The id replaces the path at the same index, so order is preserved. For
                        // example, ["/a.jpg", "12"] with "/a.jpg" returning id "40" becomes ["40",
                        // "12"]. The last pending success triggers saveProfile.
                        if (responseInfo.isOK()) {
                            Log.i("qiniu", jsonObject.toString());
                            tempUris.remove(index);
                            tempUris.add(index, jsonObject.optString("id"));

                            preUploadNum -= 1;
                            if (preUploadNum == 0) {
                                saveProfile();
                            }
                        } else {
                            // Only the first failure alerts and dismisses the dialog. It sets the
                            // counter to -1, so later failures fail the > 0 test.
                            if (preUploadNum > 0) {
                                preUploadNum = -1;
                                showAlertDialog("提示", "图片上传失败");
                                PFTalkPublishActivity.this.dismissLoadingDialog();
                            }
                        }
                    }
                }, options);
            }
        }
        // Covers the case where nothing needed uploading, for example no photos or only numeric
        // ids. preUploadNum is still 0 here, and the post goes out at once.
        if (preUploadNum == 0) {
            saveProfile();
        }

    }

    /**
     * Entries are put as Java strings, so uploaded ids and numeric entries alike appear as JSON
     * strings in the array.
     */
    public JSONArray getAttachmentsIntsArray() {
        JSONArray jsonArray = new JSONArray();
        for (int i = 0; i < tempUris.size(); i++) {
            jsonArray.put(tempUris.get(i));
        }
        return jsonArray;
    }

    // 提交话题内容
    private void saveProfile() {
        // The body carries userId, topicId, topicName, imgs and content. If building it throws,
        // parasStr stays empty and no request is sent.
        String url = PFInterface.topicTalkUrl();
        JSONObject obj;
        String parasStr = "";
        try {
            obj = new JSONObject();
            obj.put("userId", AccountInfoManager
                    .sharedManager().loginUserId());
            obj.put("topicId", topicId);
            obj.put("topicName", topicName);
            obj.put("imgs", this
                    .getAttachmentsIntsArray());
            obj.put("content", workEdit.getText().toString());
            parasStr = obj.toString();
        } catch (JSONException e) {

        }
        if (!parasStr.equals("")) {
            showLoadingDialog("保存中");
            // The activity itself receives the result through onRequestSuccess or onRequestFailed.
            putNetworkTask(RoboSpiceManager.getInstance()
                    .startPostRequest(this, url, parasStr, "loadRequestTag",
                            this));
        }
    }

    @Override
    public void onRequestSuccess(RoboSpiceInstance request, String result,
            String contextString) {
        Log.i("onRequestSuccess", "onRequestSuccess : " + result);
        dismissLoadingDialog();
        try {
            JSONObject reslutObject = new JSONObject(result);
            // errorCode 0 means the talk was saved. The returned "talk" object is parsed into
            // PFTalksActivity.Bean and broadcast with its topic id so other screens can add it.
            // When "talk" is absent, nothing is broadcast and the screen stays open.
            if (reslutObject.optInt("errorCode") == 0) {
                Gson gson = new Gson();
                if (!reslutObject.isNull("talk")) {
                    PFTalksActivity.Bean bean = gson.fromJson(reslutObject
                            .optJSONObject("talk").toString(),
                            new TypeToken<PFTalksActivity.Bean>() {
                            }.getType());
                    Intent intent = new Intent("NOTIFICATION_TALK_ADD");
                    // Integer.valueOf throws NumberFormatException, not JSONException, if topic_id
                    // is not numeric text, so the catch below does not cover it.
                    intent.putExtra("topicId", Integer.valueOf(bean.topic_id));
                    intent.putExtra("topic", bean);
                    sendBroadcast(intent);
                    onBackPressed();
                }
            } else if (reslutObject.optInt("errorCode") != 5) {
                // Code 5 already showed the server's reason.
                showCustomToast("发布失败");
            }
        } catch (JSONException e) {
            e.printStackTrace();
            showCustomToast("发布失败");
        }
    }

    @Override
    public void onRequestFailed(RoboSpiceInstance request,
            String requestContext) {
        // Any network failure ends the save with a generic toast. Nothing is retried, but tempUris
        // keeps the ids already uploaded.
        dismissLoadingDialog();
        showCustomToast("发布失败");
    }

    /**
     * Shows one cell per photo plus a trailing add cell until nine photos are attached. For
     * example, 3 photos give 4 cells with position 3 as the add cell; 9 photos give 9 cells and no
     * add cell.
     */
    class PhotoAdapter extends BaseAdapter {

        boolean isFull() {
            return imgUris.size() >= 9;
        }

        @Override
        public int getItemViewType(int position) {
            // Type 1 is the add cell, which only exists while not full and is always the last
            // position. Type 0 is a photo.
            if (!isFull() && position == getCount() - 1) {
                return 1;
            }
            return 0;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getCount() {
            return isFull() ? 9 : imgUris.size() + 1;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView,
                ViewGroup parent) {
            PhotoHolder holder = null;
            AddHolder addHolder = null;
            int type = getItemViewType(position);
            // getViewTypeCount returning 2 lets the grid recycle each view only for its own type,
            // so the cast to that type's holder matches the tag.
            if (convertView != null && convertView.getTag() != null) {
                switch (type) {
                case 0:
                    holder = (PhotoHolder) convertView.getTag();
                    break;
                case 1:
                    addHolder = (AddHolder) convertView.getTag();
                    break;
                }
            } else {
                switch (type) {
                case 0:
                    convertView = LayoutInflater.from(
                            PFTalkPublishActivity.this).inflate(
                            R.layout.talk_photo_item, null);
                    holder = new PhotoHolder();
                    holder.imageView = (InstrumentedDraweeView) convertView
                            .findViewById(R.id.photo_talk);
                    convertView.setTag(holder);
                    break;
                case 1:
                    convertView = LayoutInflater.from(
                            PFTalkPublishActivity.this).inflate(
                            R.layout.talk_photo_add, null);
                    addHolder = new AddHolder();
                    addHolder.addButton = (ImageButton) convertView
                            .findViewById(R.id.btn_add);
                    convertView.setTag(addHolder);
                    break;
                }
            }
            // Cell side is the screen width minus 30 dp, split into four. For example, a 1080 px
            // screen at density 3 gives (1080 - 90) / 4 = 247 px.
            int w = (getWindowManager().getDefaultDisplay().getWidth() - DensityUtil
                    .dip2px(PFTalkPublishActivity.this, 30)) / 4;
            switch (type) {
            case 0:
                holder.imageView.getLayoutParams().height = w;
                holder.imageView.getLayoutParams().width = w;
                holder.imageView.setImageURI(Uri.fromFile(new File(imgUris
                        .get(position))));
                holder.imageView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Tapping a photo opens the detail viewer with all current paths, starting
                        // at the tapped position.
                        String[] paths = new String[imgUris.size()];
                        startActivity(PFLocalPhotoDetailsActivity
                                .createIntent(PFTalkPublishActivity.this,
                                        imgUris.toArray(paths), position));
                    }
                });
                break;
            case 1:
                addHolder.addButton.getLayoutParams().height = w;
                addHolder.addButton.getLayoutParams().width = w;
                addHolder.addButton.setFocusable(false);
                addHolder.addButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        autoPick();
                    }
                });
                break;
            }
            return convertView;
        }

    }

    static class PhotoHolder {
        InstrumentedDraweeView imageView;
    }

    static class AddHolder {
        ImageButton addButton;
    }

    /**
     * Limits the picker to the free slots. For example, with 4 photos attached it may return at
     * most 5.
     */
    private void autoPick() {
        Intent intent = PhotoWallActivity.createIntent(
                PFTalkPublishActivity.this, false, 0, 9 - imgUris.size());
        startActivityForResult(intent, REQUEST_FIRST_FILE);
    }

    class DeleteReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // -1 is the default for a missing extra. It and any index outside the current list are
            // ignored, so a stale index cannot throw.
            int index = intent.getIntExtra("index", -1);
            if (index >= 0 && index < imgUris.size()) {
                imgUris.remove(index);
                mAdpter.notifyDataSetChanged();
            }

        }

    }

}
