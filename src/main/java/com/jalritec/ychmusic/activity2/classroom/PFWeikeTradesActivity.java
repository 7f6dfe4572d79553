/*
 * Lists the logged-in user's weike orders in a pull-to-refresh list and, for a teacher, offers a
 * tab with the weikes that teacher gives. Each tab keeps its own PFPage, and showWeikes picks
 * which page the adapter, loadList and clicks use. A pull down resets the current page and loads
 * again, and a pull up asks for the next page. Replies come back tagged freshRequestTag for orders
 * and loadRequestTag for weikes; they fill the matching page and redraw the list and its empty
 * view. Tapping a row opens the weike's detail.
 */
package com.jalritec.ychmusic.activity2.classroom;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.facebook.fresco.sample.instrumentation.InstrumentedDraweeView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.api.PFInterface;
import com.jalritec.common.PFDateFormat;
import com.jalritec.common.PFGoodsOrderStatus;
import com.jalritec.common.PFHeader;
import com.jalritec.common.PFPage;
import com.jalritec.config.AppConstants;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.util.PFFrescoUtils;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user's weike orders (/weike/trades, keyed by the user's id). A teacher also gets a second
 * tab with the weikes he gives (/weike/records, keyed by the teacher as visitor). Rows open the
 * weike's detail.
 */
public class PFWeikeTradesActivity extends BaseActivity implements PFHeader.PFHeaderListener, AdapterView.OnItemClickListener,
        PullToRefreshBase.OnRefreshListener2<ListView>, RoboSpiceInterface {

    /**
     * Extra key shared by createActivity and onCreate; a missing extra means not a teacher.
     */
    private static final String INTENT_PARAM_ISTEACHER = "INTENT_PARAM_ISTEACHER";

    /**
     * Only decides whether the tab bar is shown; which list is used is decided by showWeikes.
     */
    private boolean isTeacher = false;
    /** false: the user's orders; true: the teacher's weikes. */
    private boolean showWeikes = false;

    private PFHeader mHeaderLayout;
    private RadioGroup tabs;
    private PullToRefreshListView mListView;
    private View mEmpty;
    private TradesAdapter mAdapter;

    /**
     * Each tab keeps its rows and paging apart, so switching tabs shows the other list at once
     * while it refreshes.
     */
    private PFPage<Trade> mTradePage = new PFPage<Trade>();
    private PFPage<PFClassDetailActivity.Bean> mWeikePage = new PFPage<PFClassDetailActivity.Bean>();

    public static Intent createActivity(Context context, boolean isTeacher) {
        Intent intent = new Intent(context, PFWeikeTradesActivity.class);
        intent.putExtra(INTENT_PARAM_ISTEACHER, isTeacher);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isTeacher = getIntent().getBooleanExtra(INTENT_PARAM_ISTEACHER, false);
        setContentView(R.layout.activity_pf_weike_trades);
        initViews();
        initEvents();
    }

    @Override
    protected void initViews() {
        mHeaderLayout = (PFHeader) findViewById(R.id.weike_trades_header);
        mHeaderLayout.getmRightBtn().setVisibility(View.GONE);
        mHeaderLayout.setDefaultTitle("微课订单", "");
        mHeaderLayout.setListener(this);

        tabs = (RadioGroup) findViewById(R.id.weike_trades_tabs);
        // Without the tab bar showWeikes can never turn true, so non-teachers only see their
        // orders.
        tabs.setVisibility(isTeacher ? View.VISIBLE : View.GONE);

        mListView = (PullToRefreshListView) findViewById(R.id.weike_trades_list);
        // BOTH lets the list be pulled down to reload and pulled up for the next page.
        mListView.setMode(PullToRefreshBase.Mode.BOTH);
        mEmpty = findViewById(R.id.weike_trades_empty);
    }

    @Override
    protected void initEvents() {
        mAdapter = new TradesAdapter();
        mListView.setAdapter(mAdapter);
        mListView.getRefreshableView().setOnItemClickListener(this);
        mListView.setOnRefreshListener(this);
        tabs.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Any other checked id means the orders tab.
                showWeikes = checkedId == R.id.weike_trades_tab_weikes;
                mAdapter.notifyDataSetChanged();
                mListView.setRefreshing();
                // the served PullToRefresh does not call the refresh listener from setRefreshing
                onPullDownToRefresh(mListView);
            }
        });

        // The first load is postponed by LIST_DELAY_LOAD_TIME instead of running directly in
        // initEvents.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mListView.setRefreshing();
                // the served PullToRefresh does not call the refresh listener from setRefreshing
                onPullDownToRefresh(mListView);
            }
        }, AppConstants.LIST_DELAY_LOAD_TIME);
    }

    private void loadList() {
        // The same logged-in id keys both lists: as the buyer for orders and as the visitor for
        // records.
        int userId = AccountInfoManager.sharedManager().loginUserId();
        String url;
        if (showWeikes) {
            // Asks for the page after the last one loaded, page + 1, with the page's size and
            // time.
            url = PFInterface.weikeRecordsUrl(mWeikePage.page + 1, mWeikePage.size, mWeikePage.time, userId);
        } else {
            url = PFInterface.weikeTrades2Url(userId, mTradePage.page + 1, mTradePage.size, mTradePage.time);
        }
        // The tag, not the URL, tells onRequestSuccess which page the reply belongs to.
        putNetworkTask(RoboSpiceManager.getInstance().startGetRequest(this, url, 74, showWeikes ? "loadRequestTag" : "freshRequestTag", 0, this));
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        if (showWeikes) {
            // Only the visible tab's page is reset; the other tab keeps its rows.
            mWeikePage.fresh();
        } else {
            mTradePage.fresh();
        }
        loadList();
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        // No reset here, so loadList asks for page + 1 and the reply is appended.
        loadList();
    }

    @Override
    public void onRequestSuccess(RoboSpiceInstance request, String result, String url) {
        try {
            JSONObject json = new JSONObject(result);
            if (json.optInt("errorCode") == 0) {
                Gson gson = new Gson();
                // A missing "weikeTrades" leaves the page untouched, but the list is still redrawn
                // below.
                if (request.getTag().equalsIgnoreCase("freshRequestTag") && !json.isNull("weikeTrades")) {
                    ArrayList<Trade> list = gson.fromJson(json.optJSONArray("weikeTrades").toString(),
                            new TypeToken<List<Trade>>() {
                            }.getType());
                    // A cached reply only fills an empty page and returns before
                    // onRefreshComplete, so the refresh indicator waits for the network reply.
                    if (request.isPreCache()) {
                        if (mTradePage.isEmpty()) {
                            mTradePage.dataArray = list;
                            freshList();
                        }
                        return;
                    }
                    // At page 0 the reply replaces the rows; at any later page it is appended to
                    // them.
                    if (mTradePage.page == 0) {
                        mTradePage.dataArray = list;
                    } else {
                        mTradePage.dataArray.addAll(list);
                    }
                    // The page and time only advance when the reply had rows, so after an empty
                    // reply the next pull up asks for the same page again.
                    if (list.size() > 0) {
                        mTradePage.step(json.optLong("time"));
                    }
                } else if (request.getTag().equalsIgnoreCase("loadRequestTag") && !json.isNull("weikes")) {
                    ArrayList<PFClassDetailActivity.Bean> list = gson.fromJson(json.optJSONArray("weikes").toString(),
                            new TypeToken<List<PFClassDetailActivity.Bean>>() {
                            }.getType());
                    if (request.isPreCache()) {
                        if (mWeikePage.isEmpty()) {
                            mWeikePage.dataArray = list;
                            freshList();
                        }
                        return;
                    }
                    if (mWeikePage.page == 0) {
                        mWeikePage.dataArray = list;
                    } else {
                        mWeikePage.dataArray.addAll(list);
                    }
                    if (list.size() > 0) {
                        mWeikePage.step(json.optLong("time"));
                    }
                }
            } else if (!request.isPreCache()) {
                // A failing network reply shows errorDetail; cached failures stay silent.
                showCustomToast(json.optString("errorDetail"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Ends the pull indicator and redraws after every network reply, whether it succeeded,
        // failed or could not be parsed.
        mListView.onRefreshComplete();
        freshList();
    }

    @Override
    public void onRequestFailed(RoboSpiceInstance request, String url) {
        mListView.onRefreshComplete();
        freshList();
    }

    private void freshList() {
        mAdapter.notifyDataSetChanged();
        // The empty view follows the row count of the visible tab.
        mEmpty.setVisibility(mAdapter.getCount() == 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The refreshable list carries a header row at position 0.
        int index = position - 1;
        // Taps on the header, and on any row beyond the data such as a footer, are ignored.
        if (index < 0 || index >= mAdapter.getCount()) {
            return;
        }
        // An order row opens the weike stored under its "concert" key.
        PFClassDetailActivity.Bean weike = showWeikes ? mWeikePage.dataArray.get(index) : mTradePage.dataArray.get(index).concert;
        if (weike != null) {
            startActivity(PFClassDetailActivity.createActivity(this, weike));
        }
    }

    @Override
    public void onLeftClicked() {
        finish();
    }

    @Override
    public void onRightClicked() {
    }

    private class TradesAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Must read the same page as getView, or the list's count and its rows would disagree.
            return showWeikes ? mWeikePage.dataArray.size() : mTradePage.dataArray.size();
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
            Holder holder;
            if (convertView == null || convertView.getTag() == null) {
                convertView = LayoutInflater.from(PFWeikeTradesActivity.this).inflate(R.layout.list_item_pf_weike_trade, null);
                holder = new Holder();
                holder.photo = (InstrumentedDraweeView) convertView.findViewById(R.id.weike_trade_photo);
                holder.title = (TextView) convertView.findViewById(R.id.weike_trade_title);
                holder.detail = (TextView) convertView.findViewById(R.id.weike_trade_detail);
                holder.status = (TextView) convertView.findViewById(R.id.weike_trade_status);
                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }

            PFClassDetailActivity.Bean weike;
            if (showWeikes) {
                weike = mWeikePage.dataArray.get(position);
                // The teacher's weike rows show the start time and unit price; order rows show
                // quantity, total and status.
                holder.detail.setText("开课时间: " + PFDateFormat.getMineTime(weike.show_time));
                holder.status.setText(weike.price + "元");
            } else {
                Trade trade = mTradePage.dataArray.get(position);
                weike = trade.concert;
                holder.detail.setText("数量: " + trade.quantity + "   总价: " + trade.total_fee + "元");
                // The status label comes from PFGoodsOrderStatus for the order's status string.
                holder.status.setText(PFGoodsOrderStatus.ValueOf(trade.status).toString());
            }
            holder.title.setText(weike != null ? weike.title : "");
            if (weike != null && weike.icon != null) {
                PFFrescoUtils.loadImageIconWithAttachmentId(weike.icon, holder.photo, PFWeikeTradesActivity.this);
            } else {
                // Clears the image on a recycled row whose weike has no icon, so an old picture
                // does not linger.
                holder.photo.setImageURI((Uri) null);
            }
            return convertView;
        }
    }

    private static class Holder {
        InstrumentedDraweeView photo;
        TextView title;
        TextView detail;
        TextView status;
    }

    /**
     * A weike order under "weikeTrades"; the weike itself comes under "concert", as in the order
     * reply of the sign-up screen.
     */
    static class Trade {
        /**
         * Gson fills these by key name; quantity and total_fee are shown as text without being
         * parsed.
         */
        String id;
        String quantity;
        String total_fee;
        String status;
        PFClassDetailActivity.Bean concert;
    }
}
