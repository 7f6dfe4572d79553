/*
 * Shows goods photos in a ViewPager, one ImageView per attachment id, each loaded by Universal
 * Image Loader from PFInterface.imageAttachmentUrl. loadPostAds fills the attachmentIds list,
 * which the inner PhotoAdapter reads for its page count and for each page's URL. It then rewinds
 * to the first page and shows the CircleIndicator only for two or more photos. onMeasure makes the
 * view square unless its height is fixed exactly.
 */
package com.jalritec.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.jalritec.api.PFInterface;
import com.jalritec.ychmusic.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;

import me.relex.circleindicator.CircleIndicator;

/**
 * Swipeable photos of a goods page, one attachment per page, with a dot indicator when there is
 * more than one. Unless the layout fixes its height, the pager is as high as it is wide.
 */
public class PFPhotoViewPager extends RelativeLayout {

    private final ArrayList<String> attachmentIds = new ArrayList<String>();
    private ViewPager mPager;
    private CircleIndicator mIndicator;
    private PhotoAdapter mAdapter;

    /**
     * The loader is a process-wide singleton. It is initialised here with the default
     * configuration only if nothing has initialised it yet.
     */
    private final ImageLoader imageLoader = ImageLoader.getInstance();
    private final DisplayImageOptions options;

    public PFPhotoViewPager(Context context) {
        this(context, null);
    }

    public PFPhotoViewPager(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PFPhotoViewPager(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        inflate(context, R.layout.pf_photo_view_pager_view, this);
        mPager = (ViewPager) findViewById(R.id.pf_photo_pager);
        mIndicator = (CircleIndicator) findViewById(R.id.pf_photo_indicator);
        mIndicator.setVisibility(GONE);
        mAdapter = new PhotoAdapter();
        mPager.setAdapter(mAdapter);

        if (!imageLoader.isInited()) {
            imageLoader.init(ImageLoaderConfiguration.createDefault(getContext().getApplicationContext()));
        }
        // resetViewBeforeLoading clears the view before a new image is loaded into it. Images are
        // also cached on disc, and RGB_565 uses half the memory per pixel of ARGB_8888.
        options = new DisplayImageOptions.Builder().resetViewBeforeLoading().cacheOnDisc()
                .imageScaleType(ImageScaleType.EXACTLY)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // For example, a wrap_content height with a width of 1080 px becomes an exact height of
        // 1080, so the view is square.
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
            int w = MeasureSpec.getSize(widthMeasureSpec);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Shows the given attachment ids in order; empty entries are skipped.
     */
    public void loadPostAds(String[] ids) {
        attachmentIds.clear();
        if (ids != null) {
            for (String id : ids) {
                // Entries are trimmed both for the check and for storage, so " 12 " is stored as
                // "12" and "   " is skipped.
                if (!TextUtils.isEmpty(id.trim())) {
                    attachmentIds.add(id.trim());
                }
            }
        }
        // The adapter is notified before the page is reset, so the pager already knows the new
        // count when it moves to page 0.
        mAdapter.notifyDataSetChanged();
        mPager.setCurrentItem(0, false);
        if (attachmentIds.size() > 1) {
            // The indicator is bound to the pager only when there are two or more photos; with
            // zero or one it stays hidden.
            mIndicator.setViewPager(mPager);
            mIndicator.setVisibility(VISIBLE);
        } else {
            mIndicator.setVisibility(GONE);
        }
    }

    private class PhotoAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return attachmentIds.size();
        }

        @Override
        public int getItemPosition(Object object) {
            // Pages are rebuilt whenever the photos change.
            return POSITION_NONE;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageView imageView = new ImageView(getContext());
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setBackgroundResource(R.drawable.pf_view_placeholder_bg);
            container.addView(imageView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            // Each image is requested as a square the width of the screen, which matches the
            // square pager when it spans the full width.
            int w = getResources().getDisplayMetrics().widthPixels;
            String url = PFInterface.imageAttachmentUrl(attachmentIds.get(position), new PFInterface.Size(w, w));
            imageLoader.displayImage(url, imageView, options);
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Pages are not reused; a page leaving the pager's range drops its ImageView, and a
            // new one is built when it comes back.
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the ImageView itself as the page key, so identity comparison
            // is enough here.
            return view == object;
        }
    }
}
