/*
 * Shows an array of image addresses as swipeable ViewPager pages, one zoomable image per page. For
 * each page, instantiateItem uses a copy in the app's files directory if one exists, named from
 * the address by PTTJDownLoadUtil.MD5Encode. Otherwise it loads the address itself through the
 * shared Universal Image Loader, filling a sector progress view as it goes. Once an image is
 * shown, a PhotoViewAttacherEx adds zoom, tap and long-press handling. Load errors, zoom or tap
 * interaction and long-press save requests go to the optional IQupuPageAdapter listener given to
 * setListener.
 */
package com.jalritec.ychmusic.adapter;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.net.Uri;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.fanhl.photoview.PhotoViewAttacherEx;
import com.jalritec.player.PTTJDownLoadUtil;
import com.jalritec.util.PFActivityUtils;
import com.jalritec.ychmusic.MusicApplication;
import com.jalritec.ychmusic.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.timqi.sectorprogressview.SectorProgressView;

import java.io.File;

import uk.co.senab.photoview.PhotoViewAttacher;

public class QupuPageAdapter extends PagerAdapter {
    ////////////////////////////////////////////////////////////////////////////////////////////
    //变量定义
    private static final String TAG = "QupuPageAdapter";
    /**
     * The ImageLoader singleton is shared across the process; the constructor initialises it only
     * if nothing has done so yet.
     */
    protected ImageLoader imageLoader = ImageLoader.getInstance();
    private DisplayImageOptions options;
    /**
     * Page addresses, indexed by pager position; getCount and instantiateItem both read it, so it
     * must not be null.
     */
    String[] album;
    Activity activity;
    /**
     * Optional callback; every call site checks it for null, so it may be left unset or set at any
     * time.
     */
    IQupuPageAdapter listener;
    ////////////////////////////////////////////////////////////////////////////////////////////
    //方法定义

    /**
     * 初始化，传入歌谱的数组
     */
    public QupuPageAdapter(Activity activity, String[] album) {
        super();
        this.album = album;
        this.activity = activity;

        if (!imageLoader.isInited()) {
            // Uses the default configuration with the application context, which only the first
            // adapter built before any other initialisation applies.
            imageLoader.init(ImageLoaderConfiguration.createDefault(MusicApplication.shareInstance()));
        }
        /**
         * Image Loader
         */
            options = new DisplayImageOptions.Builder()
                    .showImageForEmptyUri(R.drawable.pic_load_hd)
                    .showImageOnFail(R.drawable.ic_delete)
                    .resetViewBeforeLoading()
                    .cacheOnDisc()
                        .imageScaleType(ImageScaleType.EXACTLY)
                        .bitmapConfig(Bitmap.Config.RGB_565)
                    .build();

    }

    /**
     * Only swaps the array; the pager picks up the new count and pages after the caller calls
     * notifyDataSetChanged.
     */
    public void setAlbum(String[] album) {
        this.album = album;
    }

    @Override
    public int getCount() {
        return album.length;
    }

    @Override
    public View instantiateItem(ViewGroup view, int position) {
        final String albumItem = album[position];
        String filename = PTTJDownLoadUtil.MD5Encode(album[position]);
        String fileUrl = activity.getFilesDir().getPath() + "/" + filename;
        String uri = null;
        boolean isNetPhoto = true;
        if (new File(fileUrl).exists()) {
            uri = Uri.fromFile(new File(fileUrl)).toString();
            isNetPhoto = false;
        } else {
            uri = album[position];
        }

        View imageLayout = activity.getLayoutInflater().inflate(R.layout.pro_imageshow_qupu, view, false);
        final ImageView photoView = (ImageView) imageLayout.findViewById(R.id.image);
        final boolean finalIsNetPhoto = isNetPhoto;
        // These are final copies so that the anonymous listeners below can capture the chosen URI
        // and source flag.
        final String finalUri = uri;
        // This is attached to the attacher only in onLoadingComplete, so a page that failed to
        // load offers no save menu.
        View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                //弹出相应的对话框要求用户选择操作
                if (!finalIsNetPhoto){

                }
                String[] array = new String[]{"保存图片"};
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setItems(array, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener!=null){
                            listener.onSaveImageWithUrl(finalUri);
                        }
                    }
                }).show();
                return true;
            }
        };

        // Shown when loading starts, hidden on failure or completion, and filled by the progress
        // callback.
        final SectorProgressView spinner = (SectorProgressView) imageLayout.findViewById(R.id.spv);
        final String imgUrl = uri;
        imageLoader.displayImage(imgUrl, photoView, options, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
                spinner.setVisibility(View.VISIBLE);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                String message = null;
                // Maps the loader's failure type to a user-facing message, which is logged and
                // passed to onImageloadError.
                switch (failReason.getType()) {
                    case IO_ERROR:
                        message = "下载错误";
                        break;
                    case DECODING_ERROR:
                        message = "图片无法显示";
                        break;
                    case NETWORK_DENIED:
                        message = "网络有问题，无法下载";
                        break;
                    case OUT_OF_MEMORY:
                        message = "图片太大无法显示";
                        break;
                    case UNKNOWN:
                        message = "未知的错误";
                        break;
                }
                Log.d(TAG, message);
                if (listener != null) {
                    listener.onImageloadError(message);
                }
                spinner.setVisibility(View.GONE);

            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                spinner.setVisibility(View.GONE);

                // A new attacher wraps the ImageView each time this page finishes loading. In
                // landscape it crops to the top, and long-press, zoom and tap handling are wired
                // to it.
                PhotoViewAttacherEx myAttach = new PhotoViewAttacherEx(photoView);
                if (PFActivityUtils.isScreenLandscape(activity)) {
                    myAttach.setScaleType(PhotoViewAttacherEx.ScaleTypeEx.CROP_TOP);
                }
                myAttach.setParentIsVertical(true);
                myAttach.setOnLongClickListener(longClickListener);
                // Both matrix changes (zoom or pan) and photo taps are reported as the same
                // interaction event.
                myAttach.setOnMatrixChangeListener(new PhotoViewAttacher.OnMatrixChangedListener() {
                    @Override
                    public void onMatrixChanged(RectF rect) {
                        if (listener != null) {
                            listener.onInteraction();
                        }
                    }
                });

                myAttach.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {
                    @Override
                    public void onPhotoTap(View view, float x, float y) {
                        if (listener != null) {
                            listener.onInteraction();
                        }
                    }
                });
            }

        }, new ImageLoadingProgressListener() {
            @Override
            public void onProgressUpdate(String imageUri, View view, int i, int i1) {
                Log.d(TAG, "i:" + i + " i1:" + i1);
                // Turns the current amount of total into a percentage; for example, 250 of 1000
                // gives 25.0.
                spinner.setPercent(i*100f/ i1);

            }
        });

        ((ViewPager) view).addView(imageLayout, 0);
        // The page view itself is the key object. That is why isViewFromObject compares by
        // identity and destroyItem casts it back to a View to remove it.
        return imageLayout;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    public void setListener(IQupuPageAdapter listener) {
        this.listener = listener;
    }

    /**
     * The host implements these callbacks. onSaveImageWithUrl only hands over the URI, and the
     * actual saving is left to the host.
     */
    public interface IQupuPageAdapter {
        void onImageloadError(String msg);
        void onInteraction();
        void onSaveImageWithUrl(String url);
    }

}
