/*
 * Shows a pull-to-refresh list of app categories fetched from the server, with an optional topic
 * banner as the list header. onCreate first fills mPage from its cache, then sets up the views and
 * the refresh frame, and a refresh 300 ms later starts the first request. A successful response
 * replaces mPage.dataArray and topicBean, saves the cache and redraws the list. Every row binds
 * its own horizontal or vertical RecyclerView, and both adapters read mPage.dataArray by position
 * at bind time. Tapping an entry opens an installed package or loads a URL in WebViewActivity.
 */
package com.jalritec.ychmusic.activity2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.fresco.sample.instrumentation.InstrumentedDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jalritec.api.PFInterface;
import com.jalritec.common.DividerItemDecoration;
import com.jalritec.common.FullyLinearLayoutManager;
import com.jalritec.common.PFAdvertiseView;
import com.jalritec.common.PFClassicRefreshHeader;
import com.jalritec.common.PFHeader;
import com.jalritec.common.PFPage;
import com.jalritec.model.CoverTopicBean;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.util.DensityUtil;
import com.jalritec.util.PFFrescoUtils;
import com.jalritec.util.PFPackageUtils;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.WebViewActivity;
import com.niceapp.lib.tagview.widget.TagListView;

import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.kobjects.htmlview.DefaultRequestHandler;

public class PFLexuqinMarketActivity extends BaseActivity implements PFHeader.PFHeaderListener, RoboSpiceInterface, PFAdvertiseView.AdvertiseLoadListener {

    private static final String TAG = "PFLexuqinMarketActivity";
    /**
     * Set only from the "topic" object of a successful response; freshTopic builds the header from
     * it.
     */
    private CoverTopicBean topicBean;
    /**
     * Stays null until the first topic arrives, and then keeps the inflated header, so the banner
     * is added to the list at most once.
     */
    private View topicLayout;
    private PFHeader mHeaderLayout;
    private ListView mListView;
    private PtrFrameLayout ptrFrameLayout;
    /**
     * Holds the category list that both adapters index into; a successful response replaces
     * dataArray as a whole and writes it to the cache under TAG.
     */
    private PFPage<CateGoryBean> mPage;
    private View mEmpty;
    private CateGoryAdapter mAdapter;


    /**
     * Registered in onCreate and unregistered in onDestroy, so its lifetime matches the
     * activity's.
     */
    private PianoRestartReceiver pianoRestartReceiver;
    class PianoRestartReceiver extends BroadcastReceiver {
        Handler handler = new Handler();

        public PianoRestartReceiver() {}

        public void onReceive(Context context, Intent intent) {
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pflexuqin_market);

        // The cache is loaded before initEvents creates the adapter, so categories saved on a
        // previous visit show at once, before any network reply.
        mPage = new PFPage<CateGoryBean>();

        // The cache key is TAG, the same key onRequestSuccess passes to saveCache, so this reads
        // back the last saved list.
        mPage.loadCache( new TypeToken<ArrayList<CateGoryBean>>(){}.getType(), TAG);

        initViews();
        initEvents();
        pianoRestartReceiver = new PianoRestartReceiver();
        registerReceiver(pianoRestartReceiver, new IntentFilter("NOTIFICATION_PIANO_START"));

    }

    @Override
    protected void onDestroy() {
        // Pairs with the registerReceiver call in onCreate and runs before super.onDestroy.
        unregisterReceiver(pianoRestartReceiver);
        super.onDestroy();
    }

    @Override
    protected void initViews() {
        mHeaderLayout = (PFHeader) findViewById(R.id.activity_header);
        mHeaderLayout.getmRightBtn().setVisibility(View.GONE);
        // Hides the right header button and sets a fixed title; the left button goes back through
        // onLeftClicked.
        mHeaderLayout.setDefaultTitle("乐学琴专区", "");

        mListView = (ListView)findViewById(R.id.chatlist_listview);

        //下拉刷新
        ptrFrameLayout = (PtrFrameLayout) findViewById(R.id.store_house_ptr_frame);
        PFClassicRefreshHeader header = new PFClassicRefreshHeader(this);
        // The same header object is both the view and a UI handler, so it can follow the pull
        // progress and redraw itself.
        ptrFrameLayout.setHeaderView(header);
        ptrFrameLayout.addPtrUIHandler(header);
        // Horizontal drags are not taken as pulls, so the horizontal rows inside the list can
        // still be scrolled sideways.
        ptrFrameLayout.disableWhenHorizontalMove(true);
        mEmpty = findViewById(R.id.chatlist_emptyview);

        freshTopic();

        AbsListView.LayoutParams topParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, DensityUtil.dip2px(this, AbsListView.LayoutParams.WRAP_CONTENT));
    }

    private void freshTopic() {
        // Builds the header only when a topic is known and no header exists yet; later topics do
        // not rebuild or update it.
        if(topicBean != null && topicLayout == null) {
            topicLayout = LayoutInflater.from(this).inflate(R.layout.layout2lepiano_topic, null);
            AbsListView.LayoutParams topParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
            topicLayout.setLayoutParams(topParams);

            mListView.addHeaderView(topicLayout);
            topicLayout.setVisibility(View.VISIBLE);

            TextView title = (TextView)topicLayout.findViewById(R.id.text_show);
            TextView description = (TextView)topicLayout.findViewById(R.id.text_show_sub);
            InstrumentedDraweeView photo = (InstrumentedDraweeView) topicLayout.findViewById(R.id.cover);

            // The banner fills the display width, and its height keeps a 64:21 ratio. For example,
            // a width of 1080 gives 1080 * 21 / 64.0 = 354.375, which is cast to 354 px.
            photo.getLayoutParams().width = getWindow().getWindowManager().getDefaultDisplay().getWidth();
            photo.getLayoutParams().height= (int)(photo.getLayoutParams().width * 21/64.0f);

            title.setText(topicBean.getTitle());
            description.setText(topicBean.getDetail());

            PFFrescoUtils.loadImageBannerWithAttachmentId(topicBean.getCover(), photo, this);

            // The click reads topicBean when the tap happens, so it uses the link of the topic
            // current at that moment.
            photo.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DefaultRequestHandler.webViewUrlPressed(topicBean.getLink(), PFLexuqinMarketActivity.this);
                }
            });
        }
    }


    @Override
    protected void initEvents() {
        mAdapter = new CateGoryAdapter();
        mListView.setAdapter(mAdapter);
        mHeaderLayout.setListener(this);

        // Pulling is allowed only when the list can't scroll further up, and each refresh resets
        // the page and then sends one request.
        ptrFrameLayout.setPtrHandler( new PtrHandler() {
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, mListView, header);
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // mPage is reset before the request is sent, so the result counts as a fresh first
                // load.
                mPage.fresh();
                loadContacts();
            }
        });
        // autoRefresh runs onRefreshBegin itself, so this delayed call starts the first request
        // after the layout has had 300 ms to settle.
        ptrFrameLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                ptrFrameLayout.autoRefresh(true);
            }
        }, 300);

    }

    /**
     * Sends a GET to the platform endpoint for "android". The tag "freshRequestTag" is what
     * onRequestSuccess checks before it touches the page, and putNetworkTask registers the task
     * with the base activity.
     */
    private void loadContacts() {
        String url = PFInterface.lxqtUrl("android");
        putNetworkTask(RoboSpiceManager.getInstance().startGetRequest(this, url, 74, "freshRequestTag", 0, this));
    }

    public void onLeftClicked() {
        onBackPressed();
    }

    public void onRightClicked() {
    }


    @Override
    public void onRequestSuccess(RoboSpiceInstance request, String resultStr, String cacheStr) {
        Log.i(TAG, "size = " + cacheStr);
        Log.i(TAG, "size = " + resultStr);
        try {
            JSONObject jsonObject = new JSONObject(resultStr);
            int errorCode = jsonObject.optInt("errorCode");
            if(errorCode == 0) {
                if(request.getTag().equalsIgnoreCase("freshRequestTag")) {
                    Gson gson = new Gson();
                    if(!jsonObject.isNull("categories")) {
                        // Gson maps each element onto CateGoryBean and its nested AppBean list by
                        // field name, for example "download_url" onto download_url.
                        ArrayList<CateGoryBean> categories = gson.fromJson(jsonObject.optJSONArray("categories").toString(), new TypeToken<List<CateGoryBean>>(){}.getType());
                        mPage.dataArray = categories;
                    }
                    if(!jsonObject.isNull("topic")) {
                        topicBean = gson.fromJson(jsonObject.optJSONObject("topic").toString(), CoverTopicBean.class);
                        freshTopic();
                    }

                    // The cache is saved even when neither key was present, so it always holds the
                    // list as it stands after this reply.
                    mPage.saveCache(TAG);
                    mAdapter.notifyDataSetChanged();

                    // A pre-cache delivery returns here, before the refresh indicator is ended and
                    // the empty view is updated.
                    if (request.isPreCache()) {
                        return;
                    }
                }
            } else {
                Log.i(TAG, "errorDetail");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Reached for error codes, other tags and JSON errors alike, so the spinner stops and the
        // empty view appears whenever the adapter has no rows.
        ptrFrameLayout.refreshComplete();
        mEmpty.setVisibility(mAdapter.getCount() == 0 ?  View.VISIBLE : View.GONE);
    }

    public void onRequestFailed(RoboSpiceInstance request, String error ) {
        // The UI updates are posted to the main thread because they touch views.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ptrFrameLayout.refreshComplete();
                mEmpty.setVisibility(mAdapter.getCount() == 0 ?  View.VISIBLE : View.GONE);
                showCustomToast("网络请求失败，请稍后重试");
            }
        });
    }

    @Override
    public void onAdvertiseLoadSuccess() {
        // Redraws the rows and requests a new layout on the main thread after an advertisement
        // finishes loading.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mAdapter.notifyDataSetChanged();
                mListView.requestLayout();
            }
        });

    }

    @Override
    public void onAdvertiseLoadFailed() {

    }

    /**
     * One entry inside a category, filled by Gson. When type is "native", url is used as a package
     * name; otherwise url is a web address.
     */
    public static class AppBean {
        private String id;
        private String name;
        private String icon;
        private String cover;
        private String description;
        private String type;
        private String url;
        private String download_url;
        private String tag;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getIcon() {
            return icon;
        }

        public void setIcon(String icon) {
            this.icon = icon;
        }

        public String getCover() {
            return cover;
        }

        public void setCover(String cover) {
            this.cover = cover;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getTag() {
            return "NEW 音乐";
        }

        public void setTag(String tag) {
            this.tag = tag;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public String getDownload_url() {
            return download_url;
        }

        public void setDownload_url(String download_url) {
            this.download_url = download_url;
        }
    }

    /**
     * One category row. When style is "landscape_cover" (compared without regard to case), its
     * apps are shown as a horizontal strip of covers; any other value, including none, gives a
     * vertical list with dividers.
     */
    public static class CateGoryBean {
        private String id;
        private String name;
        private String style;
        private ArrayList<AppBean> apps;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getStyle() {
            return style;
        }

        public void setStyle(String style) {
            this.style = style;
        }

        public ArrayList<AppBean> getApps() {
            return apps;
        }

        public void setApps(ArrayList<AppBean> apps) {
            this.apps = apps;
        }
    }

    /**
     * Cached in the row view's tag so a recycled row skips inflating and the findViewById lookups.
     */
    private static class CateGoryHolder {
        TextView name;
        RecyclerView recyclerView;
    }

    private class CateGoryAdapter extends BaseAdapter {
        /**
         * Created on first use and shared by every vertical row, so one decoration object serves
         * all of them.
         */
        RecyclerView.ItemDecoration decor = null;

        public int getCount() {
            // A null list counts as zero rows, so the adapter can be attached before any data is
            // loaded.
            return mPage.dataArray!=null ?mPage.dataArray.size() : 0;
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }

        public View getView(final int position, View convertView, ViewGroup viewGroup) {
            CateGoryHolder holder;
            // A view without a holder tag is inflated again, so only views this adapter created
            // are reused.
            if(convertView == null || convertView.getTag() == null ) {
                holder = new CateGoryHolder();
                convertView = LayoutInflater.from(PFLexuqinMarketActivity.this).inflate(R.layout.layout_category_list, null);
                holder.name = (TextView)convertView.findViewById(R.id.cateGoryName);
                holder.recyclerView = (RecyclerView)convertView.findViewById(R.id.recyclerView);

                convertView.setTag(holder);
            }
            else {
                holder = (CateGoryHolder)convertView.getTag();
            }
            CateGoryBean cateGory = mPage.dataArray.get(position);
            holder.name.setText(cateGory.getName());

            // A new layout manager and a new CoverAdapter are made on every binding, so a recycled
            // row takes on the orientation and data of its new position.
            LinearLayoutManager mLayoutManager = new FullyLinearLayoutManager(PFLexuqinMarketActivity.this);
            if(!TextUtils.isEmpty(cateGory.getStyle()) && cateGory.getStyle().equalsIgnoreCase("landscape_cover")) {
                mLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);


                // The adapter stores only the row position; it reads the category from mPage each
                // time it binds.
                RecyclerView.Adapter adapter = new CoverAdapter(position);
                holder.recyclerView.setAdapter(adapter);
            }
            else {
                mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);

                if(decor == null) {
                    decor = new DividerItemDecoration(PFLexuqinMarketActivity.this, LinearLayoutManager.VERTICAL);
                }


                RecyclerView.Adapter adapter = new CoverAdapter(position);
                holder.recyclerView.setAdapter(adapter);
                // Removing first keeps a recycled row from holding the decoration twice, so every
                // vertical binding ends up with exactly one.
                holder.recyclerView.removeItemDecoration(decor);
                holder.recyclerView.addItemDecoration(decor);


            }
            // The layout manager is set after the adapter, and each row gets a new item animator.
            holder.recyclerView.setLayoutManager(mLayoutManager);
            holder.recyclerView.setItemAnimator(new DefaultItemAnimator());
            return convertView;
        }
    }

    /**
     * Binds the apps of the category at index. Its view type, item count and data are all read
     * again from mPage.dataArray whenever they are needed.
     */
    private class CoverAdapter extends RecyclerView.Adapter<AppHolder> {

        private int index = 0;
        final int TypeDefault = 0;
        final int TypeCover = 1;
        public CoverAdapter(int index) {
            this.index = index;
        }


        @Override
        public int getItemViewType(final int i) {
            CateGoryBean data = mPage.dataArray.get(index);
            LinearLayoutManager mLayoutManager = new FullyLinearLayoutManager(PFLexuqinMarketActivity.this);
            if(!TextUtils.isEmpty(data.getStyle()) && data.getStyle().equalsIgnoreCase("landscape_cover")) {
                return TypeCover;
            }
            return TypeDefault;
        }

        // Create new views (invoked by the layout manager)
        @Override
        public AppHolder onCreateViewHolder(final ViewGroup viewGroup,  final int viewType) {
            AppHolder viewHolder = null;
            // The cover layout fills only photo and button; name, description and tag stay null,
            // and the cover branch of onBindViewHolder touches only photo.
            if(viewType == TypeCover) {
                final View view = LayoutInflater.from(PFLexuqinMarketActivity.this).inflate(
                        R.layout.layout_app_item_cover, viewGroup, false);
                viewHolder = new AppHolder(view);
                viewHolder.photo = (InstrumentedDraweeView) view.findViewById(R.id.app_cover);
                viewHolder.button = (TextView)view.findViewById(R.id.appButton);
            }
            else {
                // create a new view
                final View view = LayoutInflater.from(PFLexuqinMarketActivity.this).inflate(
                        R.layout.layout_app_item, viewGroup, false);
                viewHolder = new AppHolder(view);
                viewHolder.name = (TextView) view.findViewById(R.id.appName);
                viewHolder.photo = (InstrumentedDraweeView) view.findViewById(R.id.app_icon);
                viewHolder.button = (TextView)view.findViewById(R.id.appButton);
                viewHolder.description = (TextView)view.findViewById(R.id.appDescription);
                viewHolder.tag = (TagListView) view.findViewWithTag(R.id.appTag);
            }
            return viewHolder;
        }

        // Replace the contents of a view (invoked by the layout manager)
        @Override
        public void onBindViewHolder(final AppHolder holder, final int i) {
            // The click listener captures this bean, so a tap acts on the entry bound here even
            // after the holder is rebound.
            final AppBean bean = mPage.dataArray.get(index).getApps().get(i);
            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A native entry opens its package when it is installed, and otherwise shows
                    // download_url in a web view. Any other entry shows url in a web view. An
                    // empty target does nothing.
                    if (bean.getType().equals("native")) {
                        boolean installed = PFPackageUtils.isPkgInstalled(PFLexuqinMarketActivity.this, bean.getUrl());
                        if(installed ) {
                            if(!TextUtils.isEmpty(bean.getUrl())) {
                                PFPackageUtils.openPackage(PFLexuqinMarketActivity.this, bean.getUrl());
                            }
                        }
                        else {
                            if(!TextUtils.isEmpty(bean.getDownload_url())) {
                                startActivity(WebViewActivity.createActivity(PFLexuqinMarketActivity.this, bean.getDownload_url()));
                            }
                        }
                    } else {
                        if (!TextUtils.isEmpty(bean.getUrl())) {
                            startActivity(WebViewActivity.createActivity(PFLexuqinMarketActivity.this, bean.getUrl()));
                        }
                    }
                }
            };

            // Branches on the same type that chose the layout in onCreateViewHolder, so the fields
            // used here are the ones that layout filled.
            int type = getItemViewType(i);
            if(type == TypeCover) {
                // The image URL is built from the cover id and the view's current size. The old
                // controller is passed in so Fresco can reuse it, and the view's own listener is
                // attached.
                String url = PFInterface.imageAttachmentUrl(bean.getCover(), new PFInterface.Size(holder.photo.getWidth(), holder.photo.getHeight()));
                ImageRequest imageRequest = ImageRequestBuilder
                        .newBuilderWithSource(Uri.parse(url))
                        .build();
                PipelineDraweeControllerBuilder builder1 = Fresco.newDraweeControllerBuilder()
                        .setImageRequest(imageRequest)
                        .setOldController(holder.photo.getController());
                DraweeController controller = builder1
                        .setControllerListener(holder.photo.getListener())
                        .setAutoPlayAnimations(true)
                        .build();

                holder.photo.setController(controller);
                // In cover mode the whole image is the tap target, while the default layout uses
                // the button.
                holder.photo.setOnClickListener(onClickListener);
            }
            else {
                holder.name.setText(bean.getName());

                // Same controller setup as the cover branch, but it loads the icon id into the
                // smaller image.
                String url = PFInterface.imageAttachmentUrl(bean.getIcon(), new PFInterface.Size(holder.photo.getWidth(), holder.photo.getHeight()));
                ImageRequest imageRequest = ImageRequestBuilder
                        .newBuilderWithSource(Uri.parse(url))
                        .build();
                PipelineDraweeControllerBuilder builder1 = Fresco.newDraweeControllerBuilder()
                        .setImageRequest(imageRequest)
                        .setOldController(holder.photo.getController());
                DraweeController controller = builder1
                        .setControllerListener(holder.photo.getListener())
                        .setAutoPlayAnimations(true)
                        .build();
                holder.photo.setController(controller);
                if(!TextUtils.isEmpty(bean.getTag())) {

                }


                if(!TextUtils.isEmpty(bean.getDescription())) {
                    holder.description.setText(bean.getDescription());
                }

                holder.button.setOnClickListener(onClickListener);
                // The label and background match what a tap will do: a native package that isn't
                // installed shows the download style, and an installed package or a web entry
                // shows the enter style.
                if (bean.getType().equals("native")) {
                    boolean installed = PFPackageUtils.isPkgInstalled(PFLexuqinMarketActivity.this, bean.getUrl());
                    if(installed ) {
                        holder.button.setText("马上进入");
                        holder.button.setBackgroundResource(R.drawable.app_button_jinru_bg);
                    }
                    else {

                        holder.button.setText("立即下载");
                        holder.button.setBackgroundResource(R.drawable.app_button_bg);
                    }
                } else {
                    holder.button.setText("马上进入");
                    holder.button.setBackgroundResource(R.drawable.app_button_jinru_bg);
                }
            }
        }

        @Override
        public int getItemCount() {
            // Read from the current data on every call, so a replaced list changes the count the
            // next time the row is laid out.
            return mPage.dataArray.get(index).getApps().size();
        }

    }

    /**
     * The holder fields are filled according to the view type; in a cover holder only photo and
     * button are set.
     */
    private static class AppHolder extends RecyclerView.ViewHolder {
        TextView button;
        TextView name;
        TextView description;
        InstrumentedDraweeView photo;
        TagListView tag;

        public AppHolder(View itemView) {
            super(itemView);
        }

    }
}
