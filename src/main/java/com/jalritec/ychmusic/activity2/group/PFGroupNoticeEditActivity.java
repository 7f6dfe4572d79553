/*
 * Lets a user write or edit a group notice made of a title, a body and an optional picture, then
 * save it to the server. The launch intent carries a group id and an optional existing notice,
 * which pre-fills the fields. A picture comes from the camera or the gallery and is compressed in
 * the background into the local file held in path, while pid holds the server id of a picture that
 * is already stored. On save the text lengths are checked first. If there is a new local picture,
 * it is uploaded through Qiniu and the returned id becomes pid; then the notice JSON is posted
 * through RoboSpice. A successful save sends a broadcast and closes the screen.
 */
package com.jalritec.ychmusic.activity2.group;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.baoyz.actionsheet.ActionSheet;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.fresco.sample.instrumentation.InstrumentedDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.jalritec.api.PFInterface;
import com.jalritec.common.PFHeader;
import com.jalritec.emoji.EmojiEditText;
import com.jalritec.menu.OnEnsureListener;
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

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own header listener for the back and save buttons, and as the RoboSpice callback for
 * the save request.
 */
public class PFGroupNoticeEditActivity extends BaseActivity implements PFHeader.PFHeaderListener, RoboSpiceInterface {

    private InstrumentedDraweeView draweeView;
    private Button addBtn;
    private TextView label;

    /**
     * Intent extra keys shared by createActivity and onCreate.
     */
    private static final String GROUP_ID = "GROUP_ID";
    private static final String GROUP_NOTICE = "GROUP_NOTICE";
    
    private PFHeader mHeaderLayout;

    private EmojiEditText mEditText, mEditContent;
    private TextView count1, count2;
    
    /**
     * Request codes that onActivityResult uses to send each result to the camera handler or the
     * gallery handler.
     */
    int REQUEST_CAMERA = 0, SELECT_FILE = 1;

    /**
     * Local path of the compressed picture that has not been uploaded yet; it is null when no new
     * picture was picked.
     */
    private String path;
    
    /**
     * Holds the group id read from the GROUP_ID extra, and is sent as "groupId" when saving.
     */
    private int userId;
    
    /**
     * Title and content limits are checked against trimmed text, both in the counters and in
     * onRightClicked.
     */
    private static final int TITLE_COUNT_MIN = 4;
    private static final int TITLE_COUNT_MAX = 40;
    
    private static final int CONTENT_COUNT_MIN = 15;
    private static final int CONTENT_COUNT_MAX = 500;
    
    /**
     * A null notice means a new notice is being written; this also decides whether leaving the
     * screen asks for confirmation.
     */
    PFGroupInfoActivity.NoticeBean notice;

    /**
     * Builds the launch intent; notice may be null to create a new notice instead of editing one.
     */
    public static Intent createActivity(Context cnt, int gid, PFGroupInfoActivity.NoticeBean notice) {
        Intent intent = new Intent();
        intent.setClass(cnt, PFGroupNoticeEditActivity.class);
        intent.putExtra(GROUP_ID, gid);
        intent.putExtra(GROUP_NOTICE, notice);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The camera writes its full-size photo to this fixed file, and onCaptureImageResult
        // compresses from the same file, so each capture overwrites the previous one.
        imageUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "image.jpg"));
        userId = getIntent().getExtras().getInt(GROUP_ID);
        // Read before setContentView and initViews, because initViews fills the fields from
        // notice.
        notice = getIntent().getExtras().getParcelable(GROUP_NOTICE);
        setContentView(R.layout.activity_pfgroup_notice_edit);
        initViews();
        initEvents();
    }

    @Override
    protected void initViews() {
        mHeaderLayout = (PFHeader) findViewById(R.id.chatlist_header);
        mHeaderLayout.getmRightBtn().setVisibility(View.GONE);
        mHeaderLayout.setDefaultTitle("编辑群公告", "");
        mHeaderLayout.getmRightBtn().setText("保存");
        mHeaderLayout.getmRightBtn().setVisibility(View.VISIBLE);
        
        mEditText = (EmojiEditText) findViewById(R.id.editText);
        mEditContent = (EmojiEditText) findViewById(R.id.editContent);
        
        draweeView = (InstrumentedDraweeView) findViewById(R.id.photo);
        addBtn = (Button) findViewById(R.id.add);
        label = (TextView) findViewById(R.id.label);
        
        count1 = (TextView) findViewById(R.id.count1);
        count2 = (TextView) findViewById(R.id.count2);
        
        // With no notice, the views and counters keep their layout defaults.
        if(notice != null) {
            if(!TextUtils.isEmpty(notice.content)) {
                mEditContent.setText(notice.content);
                // The counter shows the trimmed length while the field keeps the untrimmed text;
                // for example, " abc " shows 3/500.
                count2.setText(notice.content.trim().length() + "/" + CONTENT_COUNT_MAX);
            }
            if(!TextUtils.isEmpty(notice.title)) {
                mEditText.setText(notice.title);
                count1.setText(notice.title.trim().length() + "/" + TITLE_COUNT_MAX);
            }
            // An img value of "0" is treated the same as no image. An existing id is copied into
            // pid, so saving without changing the picture sends the same id again.
            if(!TextUtils.isEmpty(notice.img) && !notice.img.equalsIgnoreCase("0")) {
                pid = notice.img;
                addBtn.setVisibility(View.GONE);
                draweeView.setVisibility(View.VISIBLE);
                label.setText("更改图片");

                // Requests a square thumbnail whose side is the normal photo dimension, converted
                // to pixels.
                int photoW = (int) getResources().getDimension(R.dimen.photo_vactor_size_normal);
                PFInterface.Size thumbSize = new PFInterface.Size(photoW, photoW);
                String imageUrl = PFInterface.imageAttachmentUrl(notice.img, thumbSize);

                ImageRequest request = ImageRequestBuilder.newBuilderWithSource(Uri.parse(imageUrl))
                        .build();

                // Passing the old controller lets Fresco reuse it, and the view's own listener
                // stays attached to the new controller.
                PipelineDraweeControllerBuilder controllerBuilder = Fresco.newDraweeControllerBuilder().setImageRequest(request).setOldController(draweeView.getController());
                controllerBuilder.setControllerListener(draweeView.getListener());
                DraweeController controller = controllerBuilder.setAutoPlayAnimations(true).build();
                draweeView.setController(controller);
            } else {
                draweeView.setVisibility(View.GONE);
                addBtn.setVisibility(View.VISIBLE);
                label.setText("添加图片");
            }
        }
    }

    @Override
    protected void initEvents() {
        mHeaderLayout.setListener(this);

        // Both counters are refreshed after every edit and use the same trimmed-length format as
        // initViews.
        mEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                count1.setText(s.toString().trim().length() + "/" + TITLE_COUNT_MAX);
            }
        });
        
        mEditContent.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                count2.setText(s.toString().trim().length() + "/" + CONTENT_COUNT_MAX);
            }
        });
    }
    
    /**
     * Tapping the existing photo adds a third option, delete, so index 2 in the sheet can only be
     * reached from the photo view.
     */
    public void pickPhoto(View view) {
        int id = view.getId();
        if(id == R.id.photo) {
            selectImage("拍照", "相册", "删除");
        } else {
            selectImage("拍照", "相册");
        }
    }
    
    private void selectImage(String... options) {
        // The action sheet style is applied to the activity theme before the sheet is created.
        setTheme(R.style.ActionSheetStyleIOS7);
        ActionSheet.createBuilder(this, getSupportFragmentManager())
        .setCancelButtonTitle("取消")
        .setOtherButtonTitles(options)
        .setCancelableOnTouchOutside(true)
        .setListener(new ActionSheet.ActionSheetListener() {

            @Override
            public void onOtherButtonClick(ActionSheet actionSheet, int index) {
                // Indexes follow the order of the options passed in: capture, gallery, then
                // delete.
                switch (index) {
                case 0:
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                    startActivityForResult(intent, REQUEST_CAMERA);
                    break;
                case 1:
                    Intent intent1 = new Intent(Intent.ACTION_PICK,
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    intent1.setType("image/*");
                    startActivityForResult(Intent.createChooser(intent1, "相册"),
                            SELECT_FILE);
                    break;
                case 2:
                    // Clearing both path and pid removes the picture. org.json's put with a null
                    // value drops the key, so saveProfile then sends no "img" field.
                    path = null;
                    pid = null;
                    draweeView.setVisibility(View.GONE);
                    addBtn.setVisibility(View.VISIBLE);
                    label.setText("添加图片");
                    break;
                default:
                    break;
                }
            }

            @Override
            public void onDismiss(ActionSheet actionSheet, boolean isCancel) {

            }
        }).show();
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed picker results are ignored, so the current picture state stays as it
        // was.
        if (resultCode == RESULT_OK) {
            if (requestCode == SELECT_FILE)
                onSelectFromGalleryResult(data);
            else if (requestCode == REQUEST_CAMERA) {
                onCaptureImageResult(data);
            }
        }
    }
    
    Uri imageUri;
    
    /**
     * The data intent is not read here; the photo is taken from imageUri, where EXTRA_OUTPUT told
     * the camera to write.
     */
    private void onCaptureImageResult(Intent data) {

        BitmapCompressTask task = new BitmapCompressTask(new BitmapCompressTask.CompressListener() {
            
            @Override
            public void onResult(BitmapCompressTask.CompressBean bean) {
                dismissLoadingDialog();
                
                // A null result path leaves the previous picture, path and pid unchanged, and only
                // closes the dialog.
                if(bean.path != null) {
                    path = bean.path;
                    // Clearing pid marks the picture as new, so onRightClicked uploads it before
                    // saving.
                    pid = null;
                    addBtn.setVisibility(View.GONE);
                    draweeView.setVisibility(View.VISIBLE);
                    label.setText("更改图片");
                    draweeView.setImageURI(Uri.fromFile(new File(bean.path)));
                }
            }
        });
        
        // The task is registered through putAsyncTask, and the loading dialog shown next is closed
        // in onResult.
        putAsyncTask(task.executeOnExecutor(MusicApplication.FULL_TASK_EXECUTOR, imageUri));
        showLoadingDialog("图片处理中");
    }
    
    @SuppressWarnings("deprecation")
    private void onSelectFromGalleryResult(Intent data) {
        
        // Turns the gallery content URI into a file path through the DATA column, reading the
        // first row. If the cursor or the path is null, it returns silently and nothing changes.
        Uri selectedImageUri = data.getData();
        String[] projection = { MediaStore.MediaColumns.DATA };
        Cursor cursor = managedQuery(selectedImageUri, projection, null, null,
                null);
        if (cursor == null)
            return;
        int column_index = cursor
                .getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
        cursor.moveToFirst();

        String selectedImagePath = cursor.getString(column_index);
        if (selectedImagePath == null)
            return;
        Uri uri = Uri.fromFile(new File(selectedImagePath));
        
        BitmapCompressTask task = new BitmapCompressTask(new BitmapCompressTask.CompressListener() {
            
            @Override
            public void onResult(BitmapCompressTask.CompressBean bean) {
                dismissLoadingDialog();
                
                if(bean.path != null) {
                    path = bean.path;
                    pid = null;
                    addBtn.setVisibility(View.GONE);
                    draweeView.setVisibility(View.VISIBLE);
                    label.setText("更改图片");
                    draweeView.setImageURI(Uri.fromFile(new File(bean.path)));
                    
                }
            }
        });
       
        // Compresses the selected file in the same way as a camera capture and with the same
        // handling of the result.
        putAsyncTask(task.executeOnExecutor(MusicApplication.FULL_TASK_EXECUTOR, uri));
        showLoadingDialog("图片处理中");
    }
    
    /**
     * Server id of the notice picture. It is set from the existing notice or from the upload
     * response, and cleared when a new local picture is picked or the picture is deleted.
     */
    private String pid;
    
    private void uploadPhoto() {
        showLoadingDialog("上传图片");
        UploadManager uploadManager = Conf.uploadManager();
        // The file is uploaded with the image/jpeg mime type.
        UploadOptions options = new UploadOptions(null, "image/jpeg", true, null, null);
        String key = "";

        String token = Conf.getToken(key);
        uploadManager.put(path, null, token,
                new UpCompletionHandler() {
                    @Override
                    public void complete(String key, ResponseInfo info, JSONObject res) {
                        Log.i("qiniu", info.toString());
                        // Only on success does the response "id" become pid, and saving then
                        // continues straight away. On failure an alert is shown and nothing is
                        // saved.
                        if (info.isOK()) {
                            Log.i("qiniu", res.toString());
                            pid = res.optString("id");
                            dismissLoadingDialog();
                            saveProfile();
                        }else{
                            showAlertDialog("提示", "图片上传失败");
                            dismissLoadingDialog();
                        }

                    }
                }, options);
    }
    
    /**
     * Sends the title and content untrimmed, even though validation measured their trimmed
     * lengths.
     */
    private void saveProfile() {
        String url = PFInterface.groupNoticeAddUrl();

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("groupId", userId);
            jsonObject.put("title", mEditText.getText().toString());
            jsonObject.put("content", mEditContent.getText().toString());
            jsonObject.put("img", pid);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The result comes back through onRequestSuccess or onRequestFailed, which post their UI
        // work with runOnUiThread.
        RoboSpiceManager.getInstance().startPostRequest(this, url,
                jsonObject.toString(), "freshRequestTag", this);

    }

    @Override
    public void onRequestSuccess(RoboSpiceInstance request, String formJsonString, String responseJsonString) {

        try {
            JSONObject jsonObject = new JSONObject(formJsonString);
            // errorCode is read from formJsonString; a value of 0 counts as saved.
            if (jsonObject.getInt("errorCode") == 0) {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        dismissLoadingDialog();
                        showCustomToast("保存成功");
                        // Announces the saved notice to receivers registered for this action
                        // before the screen closes.
                        Intent intent = new Intent("NOTIFICATION_GROUP_NOTICE_ADD");
                        sendBroadcast(intent);
                        finish();
                    }
                });
            } else if (jsonObject.getInt("errorCode") == 5) {

            } else {
                onRequestFailed(request, responseJsonString);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            onRequestFailed(request, responseJsonString);
        }
    }

    @Override
    public void onRequestFailed(RoboSpiceInstance request, String responseJsonString) {
        // Closes any loading dialog and shows a generic retry message.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                dismissLoadingDialog();
                showCustomToast("保存失败，请稍后重试");
            }
        });

    }
    
    @Override
    public void onLeftClicked() {
        // The header back button follows the same confirmation path as the system back key.
        onBackPressed();
    }
    
    @Override
    public void onBackPressed() {
        // Only when writing a new notice does any content count as unsaved work: a local path, a
        // pid, a title or content. Editing an existing notice exits without asking.
        if(notice == null) {
            if(!TextUtils.isEmpty(path) || !TextUtils.isEmpty(pid) || !TextUtils.isEmpty(mEditContent.getText()) || !TextUtils.isEmpty(mEditText.getText())) {
                showAlertDialog("提示", "更改未保存", "退出", new OnEnsureListener() {

                    @Override
                    public void ensure(boolean isSure) {
                        if (isSure)
                            finish();
                    }
                });
                return;
            }
        }
        super.onBackPressed();
    }

    /**
     * Checks run in order and stop at the first problem. A whitespace-only title passes the empty
     * check but fails the length check with 0. For example, the title "abc" has length 3, which is
     * below 4, so the range alert is shown.
     */
    @Override
    public void onRightClicked() {

        if(TextUtils.isEmpty(mEditText.getText().toString())) {
            showAlertDialog("提示", "请添加标题");
        } else if(mEditText.getText().toString().trim().length() < TITLE_COUNT_MIN || mEditText.getText().toString().trim().length() > TITLE_COUNT_MAX) {
            showAlertDialog("提示", String.format("请确认标题字数在范围%d~%d内", TITLE_COUNT_MIN, TITLE_COUNT_MAX));
        } else if(TextUtils.isEmpty(mEditContent.getText().toString())){
            showAlertDialog("提示", "请编辑内容");
        } else if(mEditContent.getText().toString().trim().length() < CONTENT_COUNT_MIN || mEditContent.getText().toString().trim().length() > CONTENT_COUNT_MAX) {
            showAlertDialog("提示", String.format("请确认内容字数在范围%d~%d内", CONTENT_COUNT_MIN, CONTENT_COUNT_MAX));
        } else if (!TextUtils.isEmpty(path) && TextUtils.isEmpty(pid)) {
            uploadPhoto();
        } else {
            saveProfile();
        }
    }

}
