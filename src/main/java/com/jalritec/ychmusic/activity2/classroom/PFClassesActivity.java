/*
 * Shows a pull-to-refresh list of classes loaded page by page from a server, with an optional
 * topic banner above the list. An outer PtrFrameLayout handles pull-down refresh and the inner
 * PullToRefreshListView handles pull-up paging, and both go through loadContacts. Responses fill
 * the shared mPage, which the adapter reads for row count and row data and onItemClick reads to
 * open the detail screen. A "topic" object in a response builds the banner header once, and that
 * header shifts the item positions that onItemClick has to correct for.
 */
package com.jalritec.ychmusic.activity2.classroom;

import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.facebook.fresco.sample.instrumentation.InstrumentedDraweeView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jalritec.api.PFInterface;
import com.jalritec.common.PFClassicRefreshHeader;
import com.jalritec.common.PFDateFormat;
import com.jalritec.common.PFHeader;
import com.jalritec.common.PFNumberFormat;
import com.jalritec.common.PFPage;
import com.jalritec.model.CoverTopicBean;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.util.DensityUtil;
import com.jalritec.util.PFFrescoUtils;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;

import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.kobjects.htmlview.DefaultRequestHandler;

/**
 * Acts as its own header, item-click, paging and request listener, so all network callbacks return
 * to this class.
 */
public class PFClassesActivity extends BaseActivity implements AdapterView.OnItemClickListener, PFHeader.PFHeaderListener
        , PullToRefreshBase.OnRefreshListener2, RoboSpiceInterface {

    private static final String TAG = "PFClassesActivity";

    private PFHeader mHeaderLayout;
    private PullToRefreshListView mListView;
    /**
     * Holds the loaded rows and the paging cursor (page, size, time) that loadContacts sends and
     * onRequestSuccess advances.
     */
    private PFPage<PFClassDetailActivity.Bean> mPage;
    private View mEmpty;
    private PFClassesActivity.ClassesAdapter mAdapter;
    private PtrFrameLayout ptrFrameLayout;
    /**
     * Stays null until a response contains "topic"; freshTopic does nothing while it is null.
     */
    private CoverTopicBean topicBean;
    /**
     * Once set, this marks that the banner is a list header, and onItemClick changes its position
     * offset from 1 to 2.
     */
    private View topicLayout;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pfclasses);

        // mPage is created before initEvents, because the adapter built there reads
        // mPage.dataArray for its count.
        mPage = new PFPage<>();

        initViews();
        initEvents();
    }

    @Override
    protected void initEvents() {
        mHeaderLayout.setDefaultTitle("微课", "");
        mAdapter = new PFClassesActivity.ClassesAdapter();
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);
        mListView.setOnRefreshListener(this);
        mHeaderLayout.setListener(this);


        // Pull-down refresh goes through this frame rather than through the list's own pull-down,
        // whose callback is empty.
        ptrFrameLayout.setPtrHandler(new PtrHandler() {

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // Refresh starts only when the inner ListView cannot scroll further up, so a pull
                // in the middle of the list scrolls it instead.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, mListView.getRefreshableView(), header);
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // The page is reset before loading, so the response is treated as a first page and
                // replaces the rows instead of being appended.
                mPage.fresh();
                loadContacts();

            }
        });

        // After a 300 ms delay the frame runs autoRefresh, which calls onRefreshBegin and loads
        // the first page without a user gesture.
        ptrFrameLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                ptrFrameLayout.autoRefresh(true);
            }
        }, 300);
    }


    @Override
    protected void initViews() {
        mHeaderLayout = (PFHeader) findViewById(R.id.activity_header);
        mListView = (PullToRefreshListView) findViewById(R.id.chatlist_listview);

        // header layout
        ptrFrameLayout = (PtrFrameLayout) findViewById(R.id.store_house_ptr_frame);
        PFClassicRefreshHeader header = new PFClassicRefreshHeader(this);
        ptrFrameLayout.setHeaderView(header);
        ptrFrameLayout.addPtrUIHandler(header);

        mEmpty = findViewById(R.id.chatlist_emptyview);
    }

    /**
     * Builds the banner only the first time a topic arrives; a later topic replaces topicBean but
     * leaves the shown header unchanged.
     */
    private void freshTopic() {
        if (topicBean == null)
            return;
        if (topicLayout == null) {

            topicLayout = (LayoutInflater.from(PFClassesActivity.this).inflate(R.layout.layout2lepiano_topic, null));// layout2lepiano_topic
            AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
            topicLayout.setLayoutParams(layoutParams);

            // the adapter is detached while the header view is added
            mListView.setAdapter(null);
            mListView.getRefreshableView().addHeaderView(topicLayout);
            mListView.setAdapter(mAdapter);
            topicLayout.setVisibility(View.VISIBLE);


            TextView title_text = (TextView) topicLayout.findViewById(R.id.text_show);
            TextView sub_title_text = (TextView) topicLayout.findViewById(R.id.text_show_sub);
            InstrumentedDraweeView coverImage = (InstrumentedDraweeView) topicLayout.findViewById(R.id.cover);
            coverImage.getLayoutParams().width = this.getWindow().getWindowManager().getDefaultDisplay().getWidth();
            // The cover keeps a 64:21 aspect ratio across the screen width, so a 1080 px wide
            // display gives a height of (int)(1080 × 21/64) = 354 px.
            coverImage.getLayoutParams().height = (int) (((float) coverImage.getLayoutParams().width) * (21f / 64f));
            title_text.setText(topicBean.getTitle());
            sub_title_text.setText(topicBean.getDetail());
            PFFrescoUtils.loadImageBannerWithAttachmentId(topicBean.getCover(), coverImage, this);
            coverImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The click reads topicBean at click time, so it follows the latest parsed
                    // topic even though the header text was set only once.
                    DefaultRequestHandler.webViewUrlPressed(topicBean.getLink(), PFClassesActivity.this);
                }
            });
        }
    }

    @Override
    public void onLeftClicked() {
        onBackPressed();
    }

    @Override
    public void onRightClicked() {

    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions count the list's leading header rows, so one row is skipped without the banner
        // and two with it; for example, position 2 with the banner maps to dataArray index 0.
        // Negative results are header taps and are ignored.
        int index = position -(topicLayout==null?1:2);
        if (index < 0)
            return;
        startActivity(PFClassDetailActivity.createActivity(this, mPage.dataArray.get(index)));
    }


    /**
     * Rows come directly from mPage.dataArray by position; getItem and getItemId are placeholders,
     * and clicks resolve rows through onItemClick instead.
     */
    private class ClassesAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mPage.dataArray.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {

            PFClassesActivity.ViewHolder vh;
            if (view == null || view.getTag() == null) {

                view = LayoutInflater.from(PFClassesActivity.this).inflate(R.layout.class_list, null);
                vh = new PFClassesActivity.ViewHolder();
                vh.status = (TextView) view.findViewById(R.id.status);
                vh.name_text = (TextView) view.findViewById(R.id.title);
                vh.price_text = (TextView) view.findViewById(R.id.price);
                vh.time_text = (TextView) view.findViewById(R.id.time);
                vh.photo = (InstrumentedDraweeView) view.findViewById(R.id.photo);
            } else {
                vh = (PFClassesActivity.ViewHolder) view.getTag();
            }

            PFClassDetailActivity.Bean bean = mPage.dataArray.get(position);

            PFFrescoUtils.loadImageBannerWithAttachmentId(bean.icon, vh.photo, PFClassesActivity.this);

            vh.name_text.setText(bean.title);
            vh.time_text.setText("开课时间:" + PFDateFormat.getMineTime(bean.show_time));

            vh.status.setVisibility(View.GONE);
            // The price must parse as a double. Its formatted text is split at the decimal point,
            // so that "12.50" gives ["12", "50"].
            String[] prices = PFNumberFormat.getPrice(Double.valueOf(bean.price)).split("\\.");
            // Falls back to the raw price string only if the split gives no pieces.
            String price = prices.length > 0 ? prices[0] : bean.price;
            // This integer-only line is the default; it is overwritten below when a fractional
            // part exists, so "12.50" shows a large "12", then ".50" and then 元.
            vh.price_text.setText(Html.fromHtml("<big><font color='" + getResources().getColor(R.color.price) + "'>" + String.format("%s", price) + "</font></big>元"));
            if (prices.length > 1) {
                vh.price_text.setText(Html.fromHtml("<big><font color='" + getResources().getColor(R.color.price) + "'>" + (prices[0]) + "</font></big>" +
                        "<font color='" + getResources().getColor(R.color.price) + "'>." + prices[1] + "</font>元"));
            }

            return view;
        }
    }

    /**
     * Caches the row's child views so a recycled row can skip findViewById.
     */
    private static class ViewHolder {
        InstrumentedDraweeView photo;
        TextView name_text;
        TextView status;
        TextView price_text;
        TextView time_text;
    }

    /**
     * Left empty because pull-down refresh is handled by ptrFrameLayout; pull-up below loads the
     * next page.
     */
    @Override
    public void onPullDownToRefresh(PullToRefreshBase refreshView) {

    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase refreshView) {
        loadContacts();
    }


    /**
     * Always asks for page + 1 with the current page size and the time cursor saved by the last
     * non-empty page. The tag must match the one checked in onRequestSuccess.
     */
    private void loadContacts() {

        String getUrl = PFInterface.exploreWeikesUrl(mPage.page + 1, mPage.size, mPage.time);
        putNetworkTask(RoboSpiceManager.getInstance().startGetRequest(this, getUrl,
                74, "freshRequestTag", 0, this));

    }

    @Override
    public void onRequestSuccess(RoboSpiceInstance request, String result, String url) {

        try {
            final JSONObject json = new JSONObject(result);
            int errorCode = json.optInt("errorCode");
            if (errorCode == 0) {

                // Only responses tagged as list loads are parsed; other tags still reach the
                // refresh-complete and empty-view steps below.
                if (request.getTag().equalsIgnoreCase("freshRequestTag")) {

                    Gson gson = new Gson();
                    if (!json.isNull("weikes")) {
                        ArrayList<PFClassDetailActivity.Bean> items = gson.fromJson(
                                json.optJSONArray("weikes").toString(),
                                new TypeToken<List<PFClassDetailActivity.Bean>>() {
                                }.getType()
                        );

                        // A pre-cached result fills the list only while nothing is loaded, so it
                        // never overwrites fresh network rows and never moves the paging cursor.
                        if (request.isPreCache()) {
                            if (mPage.isEmpty())
                                mPage.dataArray = items;
                        } else {
                            // Page 0 means a fresh load that replaces the rows; any later page is
                            // appended.
                            if (mPage.page == 0) {
                                mPage.dataArray = items;
                            } else {
                                mPage.dataArray.addAll(items);
                            }

                            // The cursor moves only when rows came back, so an empty page leaves
                            // page and time unchanged and the next pull-up asks for the same page
                            // again.
                            if (items.size() > 0) {
                                mPage.step(json.optLong("time"));
                            }
                        }
                    }

                    if (!json.isNull("topic")) {
                        //parse topic bean
                        topicBean = gson.fromJson(json.optJSONObject("topic").toString(), CoverTopicBean.class);
                        //load topic
                        freshTopic();
                    }


                    // Runs after the rows and the banner change, so the list redraws with the
                    // banner header offsets in place.
                    mAdapter.notifyDataSetChanged();
                }


            } else {
                Log.i(TAG, "errorDetail");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Pre-cache callbacks leave the refresh spinners running because the network result for
        // the same request is still expected to end them.
        if (!request.isPreCache()) {
            mListView.onRefreshComplete();
            ptrFrameLayout.refreshComplete();
        }

        // This runs even after a JSON error, so the empty view always matches the current row
        // count.
        mEmpty.setVisibility(mAdapter.getCount() == 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onRequestFailed(RoboSpiceInstance request, String url) {
        // Both spinners are stopped on failure so that a failed pull does not leave the list stuck
        // in its refreshing state.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mListView.onRefreshComplete();
                ptrFrameLayout.refreshComplete();
                Log.i(TAG, "errorDetail");
                mEmpty.setVisibility(mAdapter.getCount() == 0 ? View.VISIBLE : View.GONE);
            }
        });
    }

}
