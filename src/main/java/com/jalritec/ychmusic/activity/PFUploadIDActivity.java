/*
 * Lets the user fill two image cells, labelled front and back, by taking a photo or picking one
 * from the gallery, and hands the resulting paths back to the caller as the activity result. A tap
 * on a cell sets imageUri and opens an action sheet. The chosen source is launched with a request
 * code that encodes both the source and the cell, and onActivityResult splits that code again.
 * Each chosen image is compressed by BitmapCompressTask on the app executor. Its callback stores
 * the bean in localBitmapMap, updates path_f or path_b and resultIntent, and redraws the grid.
 */
package com.jalritec.ychmusic.activity;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baoyz.actionsheet.ActionSheet;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.fresco.sample.instrumentation.InstrumentedDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.jalritec.api.PFInterface;
import com.jalritec.common.PFHeader;
import com.jalritec.util.BitmapCompressTask;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.MusicApplication;
import com.jalritec.ychmusic.R;

import java.io.File;
import java.util.HashMap;

public class PFUploadIDActivity extends BaseActivity implements PFHeader.PFHeaderListener, AdapterView.OnItemClickListener {
    private static final String TAG = "PFUploadIDActivity";
    private RelativeLayout photoLayout = null;
    private PFHeader mHeaderLayout = null;
    private GridView mGridView = null;
    /**
     * path_f backs cell 0 and path_b backs cell 1. Both start from the launching intent, and
     * either may be a local .jpg path or another value that getView passes to
     * PFInterface.imageAttachmentUrl.
     */
    private String path_f = null;
    private String path_b = null;

    private IdAdapter mAdapter = null;
    /**
     * Keyed by grid position 0 or 1. An entry here overrides whatever image getView set from the
     * path for that cell.
     */
    private HashMap<Integer, BitmapCompressTask.CompressBean> localBitmapMap = new HashMap<>();
    /**
     * The two base codes differ by one, and the cell index is multiplied by two, so each source
     * and cell pair gets its own code: cell 0 gives 0 or 1, and cell 1 gives 2 (camera) or 3
     * (gallery).
     */
    int REQUEST_CAMERA = 0;
    int SELECT_FILE = 1;
    /**
     * Reused across picks, so every setResult carries each path chosen so far in this session, not
     * only the latest one.
     */
    private Intent resultIntent = new Intent();

    /**
     * Either path may be null; that cell then shows only its tip until an image is chosen.
     */
    public static Intent createIntent(Context context, String path_f, String path_b) {
        Intent intent = new Intent(context, PFUploadIDActivity.class);
        intent.putExtra("path_f", path_f);
        intent.putExtra("path_b", path_b);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // imageUri is where the camera writes its output, so it is restored if the activity is
        // recreated while the camera is open; onCaptureImageResult reads it instead of the
        // returned data.
        if (savedInstanceState != null) {
            imageUri = savedInstanceState.getParcelable("imageUri");
        }
        setContentView(R.layout.activity_upload_id);
        Intent intent = getIntent();
        path_f = intent.getStringExtra("path_f");
        path_b = intent.getStringExtra("path_b");
        initViews();
        initEvents();
    }
    Uri imageUri ;

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("imageUri", imageUri);
    }

    @Override
    protected void initViews() {
        mHeaderLayout = (PFHeader)findViewById(R.id.chatlist_header);
        mHeaderLayout.getmRightBtn().setVisibility(View.GONE);
        mHeaderLayout.setDefaultTitle("上传身份证","");
        mHeaderLayout.setListener(this);
        photoLayout = (RelativeLayout)findViewById(R.id.id_pic_layout);
        // Sizes the photo area to the full screen width by half that width, e.g. 1080 px wide
        // gives 1080 x 540.
        photoLayout.setLayoutParams(new RelativeLayout.LayoutParams(getWindow().getWindowManager().
                getDefaultDisplay().getWidth(), getWindow().getWindowManager().getDefaultDisplay().getWidth()/2));

        mGridView = (GridView)findViewById(R.id.id_gridview);
        // A fully transparent selector hides the grid's default press highlight.
        mGridView.setSelector(new ColorDrawable(0));
        mAdapter = new IdAdapter();
        mGridView.setAdapter(mAdapter);
        mGridView.setOnItemClickListener(this);
    }

    @Override
    protected void initEvents() {

    }

    @Override
    public void onLeftClicked() {
        finish();
    }

    @Override
    public void onRightClicked() {

    }

    private void selectImageForIndex(final int gridIndex){
        setTheme(R.style.ActionSheetStyleIOS7);
        ActionSheet.createBuilder(this, getSupportFragmentManager())
                .setCancelButtonTitle("取消")
                .setOtherButtonTitles("拍照", "相册")
                .setCancelableOnTouchOutside(true).setListener(new ActionSheet.ActionSheetListener() {

            @Override
            public void onDismiss(ActionSheet actionSheet, boolean isCancel) {

            }

            @Override
            public void onOtherButtonClick(ActionSheet actionSheet, int index) {
                // Index 0 is the first of the other buttons, which launches the camera; index 1
                // opens the gallery pick.
                switch (index) {
                    case 0:
                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        // The camera writes the full image to imageUri, which onItemClick has just
                        // set for this cell.
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                        startActivityForResult(intent, REQUEST_CAMERA+gridIndex*2);
                        break;

                    case 1:
                        Intent intent2 = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        intent2.setType("image/*");
                        startActivityForResult(Intent.createChooser(intent2, "相册"), SELECT_FILE+gridIndex*2);
                        break;
                }
            }
        }
    ).show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // request code = source type + grid index * 2
        final int realRequestCode = requestCode % 2;
        // Example: code 3 gives 3 % 2 = 1 (gallery) and 3 / 2 = 1 (cell 1). Any result other than
        // RESULT_OK, such as a cancel, is ignored and leaves the current paths as they are.
        final int gridIndex = requestCode / 2;
        if (resultCode == RESULT_OK) {
            if (realRequestCode == SELECT_FILE)
                onSelectFromGalleryResult(data, gridIndex);
            else if (realRequestCode == REQUEST_CAMERA) {
                onCaptureImageResult(data, gridIndex);
            }
        }
    }

    /**
     * Ignores data and compresses the file at imageUri. The loading dialog is shown right after
     * the task starts and is dismissed in the callback. A bean with a null path leaves all state
     * unchanged.
     */
    private void onCaptureImageResult(Intent data, final int index) {
        BitmapCompressTask task = new BitmapCompressTask(new BitmapCompressTask.CompressListener() {
            @Override
            public void onResult(BitmapCompressTask.CompressBean destinationFilePath) {
                dismissLoadingDialog();

                if (destinationFilePath.path != null) {
                    localBitmapMap.put(index, destinationFilePath);
                    switch (index) {
                        case 0:
                            path_f = destinationFilePath.path;
                            resultIntent.putExtra("path_f", path_f);
                            break;
                        case 1:
                            path_b = destinationFilePath.path;
                            resultIntent.putExtra("path_b", path_b);
                            break;
                    }
                    // Set on every success, so leaving with the back button still returns
                    // RESULT_OK with the paths picked so far.
                    setResult(RESULT_OK, resultIntent);
                    mAdapter.notifyDataSetChanged();
                }
            }
        });

        // The task runs on MusicApplication.FULL_TASK_EXECUTOR with the camera output URI as its
        // only input.
        putAsyncTask(task.executeOnExecutor(MusicApplication.FULL_TASK_EXECUTOR, imageUri));
        showLoadingDialog("图片处理中");
    }

    /**
     * Resolves the picked content URI to a file path through the MediaStore DATA column. If the
     * cursor or the path is null, it returns early without starting the task or showing the
     * dialog.
     */
    private void onSelectFromGalleryResult(Intent data, final int index) {
        Uri selectedImageUri = data.getData();
        String[] projection = {MediaStore.MediaColumns.DATA};
        Cursor cursor = managedQuery(selectedImageUri, projection, null, null,
                null);
        if (cursor == null) {
            return;
        }
        int column_index = cursor
                .getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
        cursor.moveToFirst();

        String selectedImagePath = cursor.getString(column_index);
        if (selectedImagePath == null) {
            return;
        }

        // Turns the path back into a file URI, so the compress task gets the same kind of input as
        // in the camera branch.
        Uri uri = Uri.fromFile(new File(selectedImagePath));
        BitmapCompressTask task = new BitmapCompressTask(new BitmapCompressTask.CompressListener() {
            @Override
            public void onResult(BitmapCompressTask.CompressBean destinationFilePath) {
                dismissLoadingDialog();

                if (destinationFilePath.path != null) {
                    localBitmapMap.put(index, destinationFilePath);
                    switch (index) {

                        case 0:
                            path_f = destinationFilePath.path;
                            resultIntent.putExtra("path_f", path_f);
                            break;
                        case 1:
                            path_b = destinationFilePath.path;
                            resultIntent.putExtra("path_b", path_b);
                            break;
                    }
                    setResult(RESULT_OK, resultIntent);
                    mAdapter.notifyDataSetChanged();
                }
            }
        });

        putAsyncTask(task.executeOnExecutor(MusicApplication.FULL_TASK_EXECUTOR, uri));
        showLoadingDialog("图片处理中");
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Each cell has its own file name, id_pic_0.jpg or id_pic_1.jpg, in the external storage
        // root, so retaking a photo for a cell reuses that cell's file. imageUri is set before the
        // sheet opens, so both the camera intent and onSaveInstanceState see it.
        String filename = String.format("id_pic_%d.jpg",position);
        imageUri = Uri.fromFile(new File(Environment
                .getExternalStorageDirectory(), filename));
        selectImageForIndex(position);
    }

    /**
     * Always shows exactly two cells. getItem returns null and every id is 0, because the position
     * alone tells which path and which bean belong to a cell.
     */
    class IdAdapter extends BaseAdapter {
        private LayoutInflater mInflater = null;
        public IdAdapter() {
            mInflater = LayoutInflater.from(getApplicationContext());
        }

        @Override
        public int getCount() {
            return 2;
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
        public View getView(int position, View convertView, ViewGroup parent) {
            IdHolder idHolder = null;
            // A view is reused only if it already carries an IdHolder; otherwise a fresh item is
            // inflated and tagged.
            if (convertView == null || convertView.getTag() == null) {
                idHolder = new IdHolder();
                convertView = mInflater.inflate(R.layout.list_item_id_item, null);
                idHolder.icon = (ImageView) convertView.findViewById(R.id.id_icon);
                idHolder.pic = (InstrumentedDraweeView) convertView.findViewById(R.id.id_pic);
                idHolder.tip = (TextView) convertView.findViewById(R.id.id_tip);
                convertView.setTag(idHolder);
            } else {
                idHolder = (IdHolder) convertView.getTag();
            }
            if (position == 0) {
                idHolder.path = path_f;
                idHolder.tip.setText("点击上传 (正面)");
            } else if(position == 1){
                idHolder.path = path_b;
                idHolder.tip.setText("点击上传 (反面)");
            }
            // A null or empty path hides the picture. A path containing ".jpg" is loaded as a
            // local file. Any other value becomes a URL from PFInterface.imageAttachmentUrl, sized
            // as a square of half the screen width, and is loaded through a Fresco controller.
            if (idHolder.path != null && !idHolder.path.isEmpty()) {
                if(idHolder.path.contains(".jpg")) {
                    Log.i("Holder.pic","holder.path.contains"+idHolder.path);
                    idHolder.pic.setVisibility(View.VISIBLE);
                    File file = new File(idHolder.path);
                    idHolder.pic.setImageURI(Uri.fromFile(file));
                }
                else {
                    Log.i("Holder.pic", "!holder.path.contains" + idHolder.path);
                    idHolder.pic.setVisibility(View.VISIBLE);
                    String path = PFInterface.imageAttachmentUrl(idHolder.path, new PFInterface.Size(getWindow().getWindowManager()
                            .getDefaultDisplay().getWidth() / 2, getWindow().getWindowManager().getDefaultDisplay().getWidth() / 2));
                    ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(Uri.parse(path)).build();
                    DraweeController draweeController = Fresco.newDraweeControllerBuilder()
                            .setImageRequest(imageRequest).setOldController(idHolder.pic.getController())
                            .setControllerListener(idHolder.pic.getListener()).setAutoPlayAnimations(true).build();
                    idHolder.pic.setController(draweeController);
                    idHolder.pic.setTag(idHolder.pic.getId(), position);
                }
            } else {
                idHolder.pic.setVisibility(View.GONE);
            }
            // Each cell is a square of half of (screen width - 30), e.g. 1080 gives 1050 / 2 = 525
            // px a side.
            int mWindowWidth = getWindowManager().getDefaultDisplay().getWidth() - 30;
            convertView.setLayoutParams(new AbsListView.LayoutParams(mWindowWidth/2, mWindowWidth/2));

            // A compressed local result, when present, replaces the image chosen above and forces
            // CENTER_CROP.
            BitmapCompressTask.CompressBean bean = localBitmapMap.get(position);
            if (bean != null) {
                idHolder.pic.setScaleType(ImageView.ScaleType.CENTER_CROP);
                idHolder.pic.setImageURI(Uri.fromFile(new File(bean.path)));
            }

            return convertView;
        }
    }

    /**
     * View references and the current path for one grid cell, stored as the cell view's tag.
     */
    class IdHolder {
        public ImageView icon;
        public String path;
        public InstrumentedDraweeView pic;
        public TextView tip;
    }
}
