/*
 * Shows a banner carousel of ads and sizes its own height from a width/height ratio. Each loader
 * either starts a network GET with this view as the callback or reads cached items.
 * onRequestSuccess parses the JSON on the main thread, drops ads whose link DefaultRequestHandler
 * rejects, and passes the list to loadPostAds. loadPostAds swaps the shared mPage.dataArray and
 * starts AdsLoadTask. That task works out a ratio when none is known yet, refreshes the pages,
 * starts auto-scroll when there are several ads, shows the view and tells the listener. onMeasure
 * and onLayout turn w_h into the view's height.
 */
package com.jalritec.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cn.trinea.android.view.autoscrollviewpager.AutoScrollViewPager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.api.PFInterface;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.ychmusic.MusicApplication;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.MainActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;
import java.util.List;

import me.relex.circleindicator.CircleIndicator;

import org.json.JSONException;
import org.json.JSONObject;
import org.kobjects.htmlview.DefaultRequestHandler;

public class PFAdvertiseView extends RelativeLayout implements RoboSpiceInterface {
    /**
     * Success is reported only when AdsLoadTask finishes with at least one ad. Failure is reported
     * for a network error, a nonzero errorCode or unparsable JSON.
     */
    public interface AdvertiseLoadListener {
        void onAdvertiseLoadSuccess();
        void onAdvertiseLoadFailed();
    }

    private final static String TAG = "PFAdvertiseView";

    /**
     * One ad as Gson maps it from the response's ads array: banner goes to
     * PFInterface.imageAttachmentUrl for the picture, and link is opened on tap.
     */
    public class Bean{
        public String ad_id;
        public String banner;
        public String link;
        public String title;
        public String description;
        public String position;
    }

    /**
     * Loads every banner off the main thread only to find the smallest width/height ratio, so the
     * tallest banner fits. For example, 720x240 (3.0) and 640x320 (2.0) give 2.0. The returned
     * array is always null; the ratio found is kept in mRatio and applied in onPostExecute.
     */
    class AdsLoadTask extends AsyncTask<Void, Void, Bitmap[]> {
        // Copied on the UI thread when the task is created, so later list changes do not affect it.
        private final ArrayList<Bean> mItems = new ArrayList<Bean>(mPage.dataArray);
        /**
         * Stays at Double.MAX_VALUE if no banner loads, and then leaves w_h as it is in
         * onPostExecute.
         */
        private double mRatio = Double.MAX_VALUE;

        @Override
        protected Bitmap[] doInBackground(Void... arg) {
            Double w_h_bmp = Double.MAX_VALUE;
            for ( int i = 0; i < mItems.size(); i++) {
                final Bean data = mItems.get(i);
                // The requested width is the dimension resource, or the main activity's display
                // width when one exists; instantiateItem uses the same rule, so both ask for the
                // same URL.
                int photoW = (int)MusicApplication.shareInstance().getResources().getDimension(R.dimen.photo_banner_size_normal);
                if (MainActivity.instance != null) {
                    photoW = MainActivity.instance.getWindowManager().getDefaultDisplay().getWidth();
                }
                String uri = PFInterface.imageAttachmentUrl(data.banner, new PFInterface.Size(photoW, 0));
                Bitmap bitmap = imageLoader.loadImageSync(uri.toString(), options);
                if (null != bitmap) {
                    // Banners that fail to load are skipped and do not affect the minimum.
                    w_h_bmp = Math.min(w_h_bmp, bitmap.getWidth() / (bitmap.getHeight() * 1.0));
                }
            }

            mRatio = w_h_bmp;

            return null;
        }

        @Override
        protected void onPostExecute(final Bitmap[] bitmap) {
            // Only the first known ratio is kept: once w_h holds a value from the response or from
            // an earlier task, later measurements are ignored.
            if (w_h == Double.MAX_VALUE) {
                w_h = mRatio;
            }
            // Runs even for an empty list, so an empty result leaves no pages and the view stays
            // hidden.
            mAdapter.notifyDataSetChanged();

            if (mPage.dataArray.size() > 0)
            {
                // The indicator and auto-scroll are wired only for two or more ads, so a single
                // banner stays still.
                if (mPage.dataArray.size() > 1) {
                    defaultIndicator.setViewPager(defaultViewpager);
                    defaultViewpager.startAutoScroll();
                    defaultIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                        @Override
                        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                        }

                        @Override
                        public void onPageSelected(int position) {

                        }

                        @Override
    public void onPageScrollStateChanged(int state) {
                                // Feeds checkCanDoRefresh with the pager's current drag state.
                                PFAdvertiseView.this.state = state;
                        }
                    });
                }
                defaultIndicator.setVisibility(VISIBLE);
                setVisibility(VISIBLE);
                mAdapter.notifyDataSetChanged();

                if (listener != null) {
                    listener.onAdvertiseLoadSuccess();
                }
            }
        }
    }

    class SamplePagerAdapter extends PagerAdapter {
        /**
         * Counts how many existing pages still have to report POSITION_NONE after a data change.
         */
        private int mChildCount = 0;
        @Override
        public void notifyDataSetChanged() {
            mChildCount = getCount();
            super.notifyDataSetChanged();
        }
        @Override
        public int getItemPosition(Object object) {
            // Each existing page answers POSITION_NONE once, so the pager destroys and rebuilds it
            // instead of keeping stale banners. With 3 ads the counter goes 3, 2, 1, 0; after
            // that, the default POSITION_UNCHANGED applies.
            if ( mChildCount > 0) {
                mChildCount--;
                return POSITION_NONE;
            }
            return super.getItemPosition(object);
        }

        @Override
        public int getCount() {
            return mPage.dataArray.size();
        }

        @Override
        public View instantiateItem(ViewGroup view, final int position) {
            // Builds one page: the inflated item, a button that opens the ad's link through
            // DefaultRequestHandler, and the banner image, which loads asynchronously into the
            // ImageView.
            final Bean data = mPage.dataArray.get(position);

            View imageLayout = LayoutInflater.from(mContext).inflate(R.layout.advertise_item, view, false);
            ImageView imageView = (ImageView) imageLayout.findViewById(R.id.banner);
            Button btn = (Button) imageLayout.findViewById(R.id.btn1);
            btn.setOnClickListener( new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Log.d(TAG, "click at: " + position);
                    DefaultRequestHandler.webViewUrlPressed(data.link, mContext);
                }
            });

            int photoW = (int)MusicApplication.shareInstance().getResources().getDimension(R.dimen.photo_banner_size_normal);
            if (MainActivity.instance != null) {
                photoW = MainActivity.instance.getWindowManager().getDefaultDisplay().getWidth();
            }
            String uri = PFInterface.imageAttachmentUrl(data.banner, new PFInterface.Size(photoW, 0));
            imageLoader.displayImage(uri, imageView, options);

            ((AutoScrollViewPager) view).addView(imageLayout, 0);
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
    }

    private AutoScrollViewPager defaultViewpager;
    private final CircleIndicator defaultIndicator;
    protected ImageLoader imageLoader = ImageLoader.getInstance();
    private DisplayImageOptions options;
    /**
     * Width divided by height of this view, with Double.MAX_VALUE meaning unknown. It is set from
     * the response's width and height or by AdsLoadTask.
     */
    private double w_h = Double.MAX_VALUE;
    /**
     * Its dataArray is the list that the adapter, the tasks and the cache calls all share.
     */
    private PFPage<Bean> mPage;
    private SamplePagerAdapter mAdapter;
    private final Context mContext;
    private AdvertiseLoadListener listener;
    /**
     * Set by the explore loaders; a fresh response is written to the cache only when it is true.
     */
    private boolean isExplore;

    /**
     * Last scroll state reported by the indicator's listener; it starts at 0, which is
     * ViewPager.SCROLL_STATE_IDLE.
     */
    private int state;
    public PFAdvertiseView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;

        mPage = new PFPage<Bean>();

        // The image loader is a process-wide singleton, initialised once by whichever instance
        // gets here first.
        if (!imageLoader.isInited()) {
            imageLoader.init(ImageLoaderConfiguration.createDefault(MusicApplication.shareInstance()));
        }
        // RGB_565 uses 2 bytes per pixel instead of 4, and EXACTLY scales each decoded image to
        // the target view size.
        options = new DisplayImageOptions.Builder().resetViewBeforeLoading().cacheOnDisc()
                .imageScaleType(ImageScaleType.EXACTLY)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        inflate(mContext, R.layout.common_advertise_layout, this);
        defaultViewpager = (AutoScrollViewPager) findViewById(R.id.viewpager_default);
        defaultIndicator = (CircleIndicator) findViewById(R.id.indicator_default);

        mAdapter = new SamplePagerAdapter();
        defaultViewpager.setAdapter(mAdapter);
        // Once startAutoScroll is called, the pager advances every 5000 ms and wraps from the last
        // page to the first.
        defaultViewpager.setCycle(true);
        defaultViewpager.setInterval(5000);
        setLayoutTransition(null);
    }

    /**
     * Returns false while the user is dragging the banners, so a caller can hold back its own
     * gesture handling.
     */
    public boolean checkCanDoRefresh() {
        return state !=  ViewPager.SCROLL_STATE_DRAGGING;
    }

    /**
     * Removes ads in place whose link is not clickable. Walking from the end keeps indexes valid:
     * with [a, b, c] and b rejected, i=1 removes b, and i=0 still points at a.
     */
    private void filtMenu(ArrayList<Bean> list) {
        for (int i = list.size()-1; i >= 0; i--) {
            Bean menu = list.get(i);
            if (!DefaultRequestHandler.isClickAble(menu.link, mContext)) {
                list.remove(i);
            }
        }
    }

    @Override
    public void onRequestSuccess(final RoboSpiceInstance request, final String json, final String requestCacheKey) {
        // The response is handled on the UI thread, whichever screen hosts this view.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    final JSONObject body = new JSONObject(json);
                    // optInt gives 0 when errorCode is missing, so a body without that key counts
                    // as success.
                    final int errorCode = body.optInt("errorCode");
                    if (errorCode == 0) {
                        if (request.getTag().equalsIgnoreCase("freshRequestTag")) {
                            Log.i(TAG, "size = " + json);
                            // A positive width and height set w_h before the task starts, so
                            // AdsLoadTask will not replace it. For example, 750 and 250 give 3.0.
                            if (body.has("width") && body.has("height")) {
                                double width = body.optDouble("width");
                                double height = body.optDouble("height");
                                if (width > 0 && height > 0) {
                                    w_h = width / height;
                                }
                            }

                            // isNull is true for a missing key or JSON null, so such a response
                            // leaves the current list and visibility unchanged and calls no
                            // listener.
                            if (!body.isNull("ads")) {
                                Gson gson = new Gson();
                                ArrayList<Bean> list = gson.fromJson(body.optJSONArray("ads").toString(),
                                        new TypeToken<List<Bean>>() {
                                        }.getType());

                                // Filtering first means rejected ads never get pages and are never
                                // cached.
                                filtMenu(list);

                                loadPostAds(list);

                                if (isExplore) {
                                    // Saved after loadPostAds, because loadPostAds is what puts
                                    // this list into mPage.dataArray.
                                    mPage.saveCache(TAG);
                                }
                            }
                        }
                    } else {
                        onRequestFailed(request, requestCacheKey);
                        Log.i(TAG, "errorDetail");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    onRequestFailed(request, requestCacheKey);
                }
            }
        });
    }

    @Override
    public void onRequestFailed(RoboSpiceInstance request, String requestCacheKey) {
        if (listener != null) {
            listener.onAdvertiseLoadFailed();
        }
    }

    public PFAdvertiseView(Context context) {
        this(context, null);
    }

    public PFAdvertiseView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Forces the height to width / w_h; for example, 1080 px at 3.0 gives 360 px, and while w_h is
     * still MAX_VALUE the height is 0. On a changed layout the layout params are also updated, so
     * the next measure pass agrees.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int w;
        int h;
        w = r -l;
        h = (int) (w / w_h);
        if (changed) {
            getLayoutParams().height =  h;
            layout(l, t, r, t + h);
            super.onLayout(changed, l, t, r, t + h);
        }
        else {
            super.onLayout(changed, l, t, r, t + h);
        }
    }

    /**
     * Keeps the parent's measurement until a ratio is known, then measures the height as width /
     * w_h.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = (int) (w / w_h);
        if (w_h != Double.MAX_VALUE) {
            w = MeasureSpec.getSize(widthMeasureSpec);
            h = (int) (w / w_h);
            setMeasuredDimension(w, h);
        }
    }

    public void loadStoreAds() {
        // Stays hidden until AdsLoadTask finishes with at least one ad.
        setVisibility(GONE);
        loadStoreAdsFromNet();
    }

    public void loadStoreAdsCache() {
    }

    public void loadExploreAds(String cityCode) {
        isExplore = true;
        setVisibility(GONE);
        loadContacts(cityCode);
    }

    /**
     * Restores the cached ads into mPage and shows them without a request. loadPostAds receives
     * the same list object that mPage already holds.
     */
    public void loadExploreCache() {
        isExplore = true;
        mPage.loadCache(new TypeToken<ArrayList<Bean>>(){}.getType(), TAG);
        setVisibility(GONE);
        loadPostAds(mPage.dataArray);
    }

    /**
     * Shows one given ad. The current list is cleared in place rather than replaced.
     */
    public void loadPostAds(Bean post) {
        setVisibility(GONE);
        mPage.dataArray.clear();
        mPage.dataArray.add(post);
        mPage.step(0);
        new AdsLoadTask().execute();
    }

    // 预读异步
    public void loadPostAds(ArrayList<Bean> list) {
        // The caller's list becomes mPage's list without a copy. The immediate
        // notifyDataSetChanged shows the new pages before the ratio task finishes.
        mPage.dataArray = list;
        mPage.step(0);
        mAdapter.notifyDataSetChanged();
        new AdsLoadTask().execute();
    }

    private void loadStoreAdsFromNet() {
        String url = PFInterface.adsStoreUrl();
        RoboSpiceManager.getInstance().startGetRequest(null, url, 74, "freshRequestTag",  0, this);
    }

    private void loadContacts(String cityCode) {
        String url = PFInterface.adsExploreUrl();
        // The city parameter is added only when both the city code and the parameter name from
        // AccountInfoManager are non-empty.
        if (cityCode != null && !cityCode.isEmpty() && cityCode.length() > 0) {
            if (AccountInfoManager.sharedManager().getCityVarCode().length() > 0) {
                url += "?"+AccountInfoManager.sharedManager().getCityVarCode()+"=" + cityCode;
            }
        }
        RoboSpiceManager.getInstance().startGetRequest(null, url, 74, "freshRequestTag",  0, this);
    }


    private void loadContacts(int postId) {
        String url =  PFInterface.adsPostUrl(postId);
        RoboSpiceManager.getInstance().startGetRequest(null, url, 74, "freshRequestTag",  0, this);
    }

    public void setListener(AdvertiseLoadListener listener) {
        this.listener = listener;
    }
}
