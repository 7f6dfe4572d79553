/*
 * Lists the user's balance changes in a pull-to-refresh list, one page per request. The first load
 * starts after a delay in initEvents. Pulling down calls mPage.fresh before loadTrades, while
 * pulling up calls loadTrades directly, and both requests use the tag freshRequestTag.
 * onRequestSuccess parses the list under tradesKey into Bean entries, replaces or appends them in
 * mPage, and steps mPage with the reply's time. title, tradesUrl, tradesKey and unit are the hooks
 * a subclass overrides to show another bill through the same code.
 */
package com.jalritec.ychmusic.activity2;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.api.PFInterface;
import com.jalritec.common.PFDateFormat;
import com.jalritec.common.PFHeader;
import com.jalritec.common.PFPage;
import com.jalritec.config.AppConstants;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The balance bill: every change of the user's balance (/cash/trades). Pull down reloads from the first page, and pull up appends the next page.
 * PFCoinTradesActivity is the same bill for coins.
 */
public class PFChashTradesActivity extends BaseActivity implements AdapterView.OnItemClickListener,
        PFHeader.PFHeaderListener, PullToRefreshBase.OnRefreshListener2, RoboSpiceInterface {

    private PFHeader mHeaderLayout;
    private PullToRefreshListView mListView;
    private TradesAdapter mAdapter;
    private View mEmpty;

    /**
     * Holds the loaded entries together with the page, size and time that loadTrades puts into the
     * url. TradesAdapter reads its dataArray directly.
     */
    private PFPage<Bean> mPage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pf_chash_trades);
        mPage = new PFPage<Bean>();
        initViews();
        initEvents();
    }

    @Override
    protected void initViews() {
        mHeaderLayout = (PFHeader) findViewById(R.id.chash_trades_header);
        mHeaderLayout.getmRightBtn().setVisibility(View.GONE);
        mHeaderLayout.setDefaultTitle(title(), "");
        mHeaderLayout.setListener(this);

        mListView = (PullToRefreshListView) findViewById(R.id.chash_trades_list);
        // BOTH turns on pull-down, which reloads, and pull-up, which asks for the next page.
        mListView.setMode(PullToRefreshBase.Mode.BOTH);
        mEmpty = findViewById(R.id.chash_trades_empty);
    }

    @Override
    protected void initEvents() {
        mAdapter = new TradesAdapter();
        mListView.setAdapter(mAdapter);
        mListView.getRefreshableView().setOnItemClickListener(this);
        mListView.setOnRefreshListener(this);

        // The first load waits AppConstants.LIST_DELAY_LOAD_TIME milliseconds, then shows the
        // spinner and takes the pull-down path.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mListView.setRefreshing();
                // the served PullToRefresh does not call the refresh listener from setRefreshing
                onPullDownToRefresh(mListView);
            }
        }, AppConstants.LIST_DELAY_LOAD_TIME.intValue());
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase refreshView) {
        // fresh runs before loadTrades, so the url is built from the refreshed paging state.
        mPage.fresh();
        loadTrades();
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase refreshView) {
        loadTrades();
    }

    protected String title() {
        return "余额账单";
    }

    /**
     * Builds the request url from the user, page, size and time. A subclass returns another
     * endpoint's url with the same parameters.
     */
    protected String tradesUrl(int userId, int page, int size, long time) {
        return PFInterface.cashTradeUrl(userId, page, size, time);
    }

    /** The reply's key of the list. */
    protected String tradesKey() {
        return "cashTrades";
    }

    protected String unit() {
        return "元";
    }

    private void loadTrades() {
        // Asks for the page after mPage.page; for example, while mPage.page is 0 it requests page
        // 1. mPage.size and mPage.time go along with it.
        String url = tradesUrl(AccountInfoManager.sharedManager().loginUserId(), mPage.page + 1, mPage.size, mPage.time);
        putNetworkTask(RoboSpiceManager.getInstance().startGetRequest(this, url, 74, "freshRequestTag", 0, this));
    }

    @Override
    public void onRequestSuccess(RoboSpiceInstance request, String msg, String url) {
        try {
            JSONObject jobj = new JSONObject(msg);
            if (jobj.optInt("errorCode") == 0) {
                // Only a reply under freshRequestTag that carries the list changes the data. A
                // reply without the list still ends the refresh below.
                if (request.getTag().equalsIgnoreCase("freshRequestTag") && !jobj.isNull(tradesKey())) {
                    ArrayList<Bean> beanList = new Gson().fromJson(jobj.optJSONArray(tradesKey()).toString(),
                            new TypeToken<List<Bean>>() {
                            }.getType());
                    // Cached data only fills an empty page; the spinner stays until the network
                    // reply arrives.
                    if (request.isPreCache()) {
                        if (mPage.isEmpty()) {
                            mPage.dataArray = beanList;
                            mAdapter.notifyDataSetChanged();
                            mEmpty.setVisibility(mAdapter.getCount() == 0 ? View.VISIBLE : View.GONE);
                        }
                        return;
                    }
                    // While mPage.page is 0 the reply replaces the whole list as a reload.
                    // Otherwise it is appended as the next page.
                    if (mPage.page == 0) {
                        mPage.dataArray = beanList;
                    } else {
                        mPage.dataArray.addAll(beanList);
                    }
                    // An empty page does not step mPage, so the next pull-up asks for the same
                    // page again.
                    if (beanList.size() > 0) {
                        mPage.step(jobj.optLong("time"));
                    }
                }
                mAdapter.notifyDataSetChanged();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Every network reply that reaches this point stops the spinner, whatever its errorCode.
        // The empty view then shows only when no entries are held.
        mListView.onRefreshComplete();
        mEmpty.setVisibility(mAdapter.getCount() == 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onRequestFailed(RoboSpiceInstance request, String url) {
        // A failed request keeps the entries already shown.
        mListView.onRefreshComplete();
        mEmpty.setVisibility(mAdapter.getCount() == 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
    }

    @Override
    public void onLeftClicked() {
        finish();
    }

    @Override
    public void onRightClicked() {
    }

    class TradesAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mPage.dataArray.size();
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
            TradeHolder holder;
            if (convertView == null || convertView.getTag() == null) {
                convertView = LayoutInflater.from(PFChashTradesActivity.this).inflate(R.layout.list_item_pf_money_trade, null);
                holder = new TradeHolder();
                holder.title = (TextView) convertView.findViewById(R.id.money_trade_title);
                holder.time = (TextView) convertView.findViewById(R.id.money_trade_time);
                holder.amount = (TextView) convertView.findViewById(R.id.money_trade_amount);
                convertView.setTag(holder);
            } else {
                holder = (TradeHolder) convertView.getTag();
            }
            Bean bean = mPage.dataArray.get(position);
            holder.title.setText(bean.title);
            holder.time.setText(PFDateFormat.getTime(bean.create_time));
            // Income is positive and spending negative; income gets an explicit "+".
            String amount = bean.amount == null ? "0" : bean.amount;
            holder.amount.setText((amount.startsWith("-") ? amount : "+" + amount) + unit());
            holder.amount.setTextColor(getResources().getColor(amount.startsWith("-") ? R.color.state_green : R.color.state_red));
            return convertView;
        }
    }

    class TradeHolder {
        TextView title;
        TextView time;
        TextView amount;
    }

    /**
     * One entry of the list: the signed amount (rmb, or coin in the coin bill), title what it was
     * for.
     */
    static class Bean {
        /**
         * Gson fills amount from either the rmb key or the coin key, so the coin bill can use this
         * same Bean.
         */
        @SerializedName(value = "rmb", alternate = "coin")
        String amount;
        String title;
        String create_time;
    }
}
