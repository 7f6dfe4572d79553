/*
 * Shows a swipeable full-screen gallery of photos passed in as a string array extra. Each entry is
 * either a local file path or an attachment key that is turned into a network URL. onCreate reads
 * the array and the start index, attaches the pager adapter and keeps the "n/total" label in step
 * through onPageSelected. Each page loads its image through the shared ImageLoader while showing a
 * spinner, and a tap closes the screen. Network photos also get a long-press save that copies the
 * disc-cached file into the picture directory and asks the media scanner to index it. The
 * createIntent helpers build the launch intent with the extras onCreate expects.
 */
package com.jalritec.ychmusic.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalritec.api.PFInterface;
import com.jalritec.common.HackyViewPager;
import com.jalritec.util.BitmapUtils;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.MusicApplication;
import com.jalritec.ychmusic.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * 照片详情
 */
public class PhotoDetailsActivity extends BaseActivity implements
        ViewPager.OnPageChangeListener {
    /**
     * Process-wide singleton; onCreate initializes it only if no earlier screen has.
     */
    protected ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Built once in onCreate and applied to every page the adapter loads.
     */
    private DisplayImageOptions options;

    private static final String TAG = PhotoDetailsActivity.class.getSimpleName();
    TextView pageText;
    /**
     * Start page taken from the "index" extra; it defaults to 0 and is not updated when the user
     * swipes.
     */
    int index = 0;

    SamplePagerAdapter mAdapter;
    /**
     * Null when the intent has no "album" extra, in which case the counter label is never set.
     */
    private String[] album;

    /**
     * Broadcast action used by scanDirAsync; it is not one of the Intent class's own constants.
     */
    public static final String ACTION_MEDIA_SCANNER_SCAN_DIR =
            "android.intent.action.MEDIA_SCANNER_SCAN_DIR";


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Initializing an already initialized singleton is avoided; the default config uses the
        // application context so it does not hold this activity.
        if (!imageLoader.isInited()) {
            ImageLoaderConfiguration config = ImageLoaderConfiguration.createDefault(MusicApplication.shareInstance());
            imageLoader.init(config);
        }
        // Empty URIs show a placeholder and failures show the delete icon. cacheOnDisc matters
        // because doSave later reads the image back from the disc cache. RGB_565 uses 2 bytes per
        // pixel instead of 4.
        options = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.pic_load_hd)
                .showImageOnFail(R.drawable.ic_delete)
                .resetViewBeforeLoading()
                .cacheOnDisc()
                .imageScaleType(ImageScaleType.EXACTLY)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        album = getIntent().getStringArrayExtra("album");
        index = getIntent().getIntExtra("index", 0);
        setContentView(R.layout.activity_image_brower);
        if (album != null) {
            pageText = (TextView) findViewById(R.id.pageText);
            // Shown 1-based, so index 2 in an album of 5 reads "3/5".
            pageText.setText(String.format("%d/%d", index + 1, album.length));
        }

        HackyViewPager mViewPager = (HackyViewPager) findViewById(R.id.view_pager);
        mAdapter = new SamplePagerAdapter(album);
        mViewPager.setAdapter(mAdapter);
        mViewPager.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mViewPager.setClickable(true);
        // Jumps straight to the start page without animation; this must come after setAdapter so
        // the page exists.
        mViewPager.setCurrentItem(index, false);
        mViewPager.setOnPageChangeListener(this);
        // Entry animation; finish() applies the matching exit animation.
        overridePendingTransition(R.anim.abc_grow_fade_in_from_bottom, R.anim.hold);
    }


    @Override
    public void finish() {
        super.finish();
        // Called after super.finish() so that the exit animation replaces the default transition.
        overridePendingTransition(R.anim.hold, R.anim.abc_shrink_fade_out_from_bottom);
    }


    @Override
    protected void initViews() {

    }

    @Override
    protected void initEvents() {

    }


    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int index) {
        if (album != null) {
            pageText.setText(String.format("%d/%d", index + 1, album.length));
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Creates one page per album entry; it holds its own reference to the array passed in.
     */
    class SamplePagerAdapter extends PagerAdapter {
        String[] album;

        public SamplePagerAdapter(String[] album) {
            this.album = album;
        }

        @Override
        public int getCount() {
            return album.length;
        }

        @Override
        public View instantiateItem(ViewGroup container, int position) {
            boolean isNetPhoto = false;
            String uri = album[position];
            if (new File(album[position]).exists()) {
                uri = Uri.fromFile(new File(album[position])).toString();
            } else {
                uri = PFInterface.imageAttachmentUrl(album[position]);
                isNetPhoto = true;
            }
            View imageLayout = getLayoutInflater().inflate(R.layout.pro_imageshow,
                    container, false);
            PhotoView imageView = (PhotoView) imageLayout.findViewById(R.id.image);

            // Tapping outside the photo and tapping on it both leave the screen through
            // onBackPressed.
            imageView.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {

                @Override
                public void onViewTap(View view, float x, float y) {
                    Log.i(TAG, "viewTap");
                    onBackPressed();
                }
            });

            imageView.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {

                @Override
                public void onPhotoTap(View view, float x, float y) {
                    Log.i(TAG, "photoTap");
                    onBackPressed();
                }

            });

            // Final copies so the long-click listener can capture this page's URI and flag.
            final boolean finalIsNetPhoto = isNetPhoto;
            final String finalUri = uri;
            imageView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    boolean retBool = true;
                    // Local files return false so the long press is not consumed and no menu is
                    // shown.
                    if (finalIsNetPhoto) {
                        CharSequence[] charSequences = {"保存图片"};
                        AlertDialog.Builder builder = new AlertDialog.Builder(
                                PhotoDetailsActivity.this);
                        builder.setItems(charSequences,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Passes the same URI that ImageLoader used as its
                                        // disc-cache key, so doSave can find the cached file.
                                        doSave(finalUri);
                                    }
                                })
                                .show();
                        retBool = true;
                    } else {
                        retBool = false;
                    }
                    return retBool;
                }
            });
            final ProgressBar spinner = (ProgressBar) imageLayout.findViewById(R.id.loading);
            String imgUrl = uri;
            imageLoader.displayImage(imgUrl, imageView, options, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    spinner.setVisibility(View.VISIBLE);
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    String message = null;
                    // Maps the failure type to an English message for the toast.
                    switch (failReason.getType()) {
                        case IO_ERROR:
                            message = "Input/Output error";
                            break;
                        case DECODING_ERROR:
                            message = "Image can't be decoded";
                            break;
                        case NETWORK_DENIED:
                            message = "Downloads are denied";
                            break;
                        case OUT_OF_MEMORY:
                            message = "Out Of Memory error";
                            break;
                        case UNKNOWN:
                            message = "Unknown error";
                            break;
                    }
                    showCustomToast(message);
                    spinner.setVisibility(View.GONE);
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    spinner.setVisibility(View.GONE);
                }
            });


            ((ViewPager) container).addView(imageLayout, 0);
            // The inflated page was added to the pager just above. Returning that same view makes
            // it the key object that isViewFromObject and destroyItem receive.
            return imageLayout;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The object is the view returned by instantiateItem, so removing it drops the page.
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

    /**
     * Copies the file ImageLoader cached for url into the picture directory, under a name stamped
     * with the current milliseconds. Only on success does it show the saved path and ask the media
     * scanner to index both the directory and the new file, so gallery apps can list it.
     */
    private void doSave(String url) {
        File cachedPics  = ImageLoader.getInstance().getDiscCache().get(url);
        String name = "IMG_YYPaPa_" + System.currentTimeMillis() + ".jpg";
        File f = new File(BitmapUtils.getPictureDir(this), name);
        if (f.exists() || BitmapUtils.copyFile(cachedPics, f)) {
            showCustomToast("照片已保存到 " + f.getAbsolutePath());
            scanDirAsync(this, BitmapUtils.getPictureDir(PhotoDetailsActivity.this).getAbsolutePath());
            scanFileAsync(this, f.getAbsolutePath());
        }
    }


    /**
     * Asks the media scanner to index one file through a broadcast and returns at once without
     * waiting.
     */
    public void scanFileAsync(Context ctx, String filePath) {
        Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        scanIntent.setData(Uri.fromFile(new File(filePath)));
        ctx.sendBroadcast(scanIntent);
    }

    public void scanDirAsync(Context ctx, String dirPath) {
        Intent scanIntent = new Intent(ACTION_MEDIA_SCANNER_SCAN_DIR);
        scanIntent.setData(Uri.fromFile(new File(dirPath)));
        ctx.sendBroadcast(scanIntent);
    }

    /**
     * Uses the "album" and "index" extra keys that onCreate reads back.
     */
    public static Intent createIntent(Context context, String[] array, int index) {
        Intent intent = new Intent();
        intent.setClass(context, PhotoDetailsActivity.class);
        intent.putExtra("album", array);
        intent.putExtra("index", index);
        return intent;
    }

    /**
     * Wraps a single photo as a one-element album that opens at index 0.
     */
    public static Intent createIntent(Context context, String phohUrl) {
        String[] array = {phohUrl};
        Intent intent = new Intent();
        intent.setClass(context, PhotoDetailsActivity.class);
        intent.putExtra("album", array);
        intent.putExtra("index", 0);
        return intent;
    }

}
