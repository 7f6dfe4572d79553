/*
 * Shows the logged-in user's cash-withdrawal records in a list that pulls down to reload and pulls
 * up to load more. A pull or the delayed first load builds a paged URL from mPage and starts a GET
 * request. The reply comes back through onRequestSuccess or onRequestFailed, is moved to the UI
 * thread, and is parsed with Gson into Bean rows. Those rows replace or extend mPage.dataArray,
 * which HistoryAdapter reads directly. The empty view is then shown or hidden from the adapter's
 * count.
 */
package com.jalritec.ychmusic.activity2;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.api.PFInterface;
import com.jalritec.common.PFDateFormat;
import com.jalritec.common.PFEncashStatus;
import com.jalritec.common.PFHeader;
import com.jalritec.common.PFPage;
import com.jalritec.config.AppConstants;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PFEnchashmentHistoryActivity extends BaseActivity implements AdapterView.OnItemClickListener,
        PFHeader.PFHeaderListener, PullToRefreshBase.OnRefreshListener2, RoboSpiceInterface {
    private static final String TAG = "PFEnchashmentHistoryActivity";

    /* header */
    private PFHeader mHeaderLayout;
    private PullToRefreshListView mListView;
    private HistoryAdapter mAdapter;
    private View mEmpty;

    /**
     * Shared paging state: loadContacts reads page, size and time from it, onRequestSuccess fills
     * dataArray and advances it, and the adapter renders dataArray.
     */
    private PFPage<Bean> mPage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_pfenchashmenthistory);

        mPage = new PFPage<Bean>();

        initViews();
        initEvents();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // mAdapter already exists here because onCreate runs initEvents before the first resume.
        mAdapter.notifyDataSetChanged();
    }

    @Override
    protected void initViews() {
        mHeaderLayout = (PFHeader) findViewById(R.id.chatlist_header);
        // The right header button is hidden, so onRightClicked is left empty.
        mHeaderLayout.getmRightBtn().setVisibility(View.GONE);
        mHeaderLayout.setDefaultTitle("提现记录", "");
        mHeaderLayout.setListener(this);

        mListView = (PullToRefreshListView) findViewById(R.id.chatlist_listview);
        // BOTH lets a pull-down reload from the start and a pull-up fetch the next page.
        mListView.setMode(PullToRefreshBase.Mode.BOTH);

        mEmpty = findViewById(R.id.chatlist_emptyview);
    }

    @Override
    protected void initEvents() {
        mAdapter = new HistoryAdapter();
        mListView.setAdapter(mAdapter);
        mListView.getRefreshableView().setOnItemClickListener(this);

        mListView.setOnRefreshListener(this);

        // Start the first load after a short delay
        Handler handler = new Handler();
        // The wait is AppConstants.LIST_DELAY_LOAD_TIME in milliseconds; setRefreshing only shows
        // the spinner.
        handler.postDelayed(new Runnable() {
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
        // fresh() runs before the request so the URL is built from the reset state; pull-up skips
        // it and keeps the current page to fetch the next one.
        mPage.fresh();
        loadContacts();
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase refreshView) {
        loadContacts();
    }

    private void loadContacts() {
        // The server's pages count from 1 while mPage.page counts from 0, hence page + 1.
        // mPage.time is passed along so later pages line up with the first.
        String url = PFInterface.cashRecordsUrl(AccountInfoManager.sharedManager().loginUserId(), mPage.page + 1, mPage.size, mPage.time);
        // The tag "freshRequestTag" is what onRequestSuccess checks before it touches the list.
        putNetworkTask(RoboSpiceManager.getInstance().startGetRequest(this, url, 74, "freshRequestTag", 0, this));
    }

    @Override
    public void onRequestSuccess(final RoboSpiceInstance request, final String msg, final String url) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "size = " + url);
                Log.i(TAG, "size = " + msg);

                try {
                    JSONObject jobj = new JSONObject(msg);
                    // optInt returns 0 when errorCode is absent, so a reply without it counts as a
                    // success.
                    int errorCode = jobj.optInt("errorCode");

                    if (errorCode == 0) {
                        if (request.getTag().equalsIgnoreCase("freshRequestTag")) {
                            Gson gson = new Gson();

                            // A missing or null cashRecords leaves the list as it is, but the
                            // adapter is still notified.
                            if (!jobj.isNull("cashRecords")) {
                                ArrayList<Bean> beanList = gson.fromJson(
                                        jobj.optJSONArray("cashRecords").toString(), new TypeToken<List<Bean>>() {
                                        }.getType());

                                // Cached data only fills an empty page
                                if (request.isPreCache()) {
                                    if (mPage.isEmpty()) {
                                        mPage.dataArray = beanList;
                                        mAdapter.notifyDataSetChanged();

                                        mEmpty.setVisibility(mAdapter.getCount() == 0 ? View.VISIBLE : View.GONE);
                                    }
                                    // This return leaves the run method early, so
                                    // onRefreshComplete is not called for a cached reply and the
                                    // spinner stays until the network reply arrives.
                                    return;
                                }

                                // Page 0 means a fresh load, so the reply replaces the list; any
                                // later page is appended.
                                if (mPage.page == 0) {
                                    mPage.dataArray = beanList;
                                } else {
                                    mPage.dataArray.addAll(beanList);
                                }
                                // The page only advances on a non-empty reply, so pulling up past
                                // the end asks for the same page again. The server's time is
                                // stored with it.
                                if (beanList.size() > 0) {
                                    mPage.step(jobj.optLong("time"));
                                }
                            }
                            mAdapter.notifyDataSetChanged();
                        }
                    } else {
                        // A non-zero errorCode leaves the list unchanged; the refresh still ends
                        // below.
                        Log.i(TAG, "errorDetail");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Reached after success, an error code or a JSON parse failure, so the pull
                // indicator always stops except on the cached path.
                mListView.onRefreshComplete();

                mEmpty.setVisibility(mAdapter.getCount() == 0 ? View.VISIBLE : View.GONE);
            }
        });
    }

    @Override
    public void onRequestFailed(final RoboSpiceInstance request, String errorDetail) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mListView.onRefreshComplete();
                Log.i(TAG, "errorDetail");

                // Both checks set the same visibility, so after any failure the empty view shows
                // only when no rows are loaded.
                if (request.getTag().equalsIgnoreCase("freshRequestTag")) {
                    mEmpty.setVisibility(mAdapter.getCount() == 0 ? View.VISIBLE : View.GONE);
                }

                mEmpty.setVisibility(mAdapter.getCount() != 0 ? View.GONE : View.VISIBLE);
            }
        });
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

    /**
     * Renders mPage.dataArray directly, so any change to that list must be followed by
     * notifyDataSetChanged.
     */
    class HistoryAdapter extends BaseAdapter {
        LayoutInflater mInflater;

        public HistoryAdapter() {
            mInflater = LayoutInflater.from(getApplicationContext());
        }

        @Override
        public int getCount() {
            return mPage.dataArray.size();
        }

        @Override
        public Object getItem(int arg0) {
            return null;
        }

        @Override
        public long getItemId(int arg0) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            SettingItemHolder holder = null;
            Bean bean = mPage.dataArray.get(position);
            // A recycled row is reused only if it carries a holder tag; otherwise a new row is
            // inflated and its holder is filled once.
            if (convertView == null || convertView.getTag() == null) {
                convertView = mInflater.inflate(R.layout.list_item_enchashment, null);
                holder = new SettingItemHolder();
                convertView.setTag(holder);

                holder.title = (TextView) convertView.findViewById(R.id.title);
                holder.time = (TextView) convertView.findViewById(R.id.apply_time);
                holder.content = (TextView) convertView.findViewById(R.id.content);
                holder.tips = (TextView) convertView.findViewById(R.id.tips);
                holder.nickname = (TextView) convertView.findViewById(R.id.nickname);
            } else {
                holder = (SettingItemHolder) convertView.getTag();
            }
            holder.title.setText("支付宝 " + getCompleteAccount(bean.alipay_account));

            // Groups by thousands and always shows two decimals. For example, rmb "1234.5" becomes
            // "1,234.50元". rmb must parse as a number.
            DecimalFormat mDecimalFormat = new DecimalFormat("#,###,###,###,###.##");
            mDecimalFormat.setMinimumFractionDigits(2);
            String rmb = mDecimalFormat.format(Double.valueOf(bean.rmb)) + "元";

            holder.content.setText(rmb);
            holder.content.getPaint().setFakeBoldText(true);

            // A remarkable status shows the reviewer's remark in red, or a blank line if there is
            // none. Any other status shows its own text in green.
            if (PFEncashStatus.valueOf(bean.status).isRemarkable()) {
                if (!TextUtils.isEmpty(bean.review_remark)) {
                    holder.tips.setText(bean.review_remark);
                } else {
                    holder.tips.setText("");
                }
                holder.tips.setTextColor(getResources().getColor(R.color.state_red));
            } else {
                holder.tips.setText(PFEncashStatus.valueOf(bean.status).toString());
                holder.tips.setTextColor(getResources().getColor(R.color.state_green));
            }

            // Applying status, time and nickname on every call keeps recycled rows from showing
            // stale values.
            holder.time.setText(PFDateFormat.getTime(bean.create_time));
            holder.nickname.setText(bean.alipay_name);

            return convertView;
        }

        // Masks the middle of an account, keeping the first 6 and last 2 characters
        public String getHideAccount(String acocunt) {
            if (TextUtils.isEmpty(acocunt)) {
                return "";
            }

            // Only accounts longer than 8 characters are masked. For example, "abcdefghij" becomes
            // "abcdef***ij", while an account of 8 characters or fewer is returned unchanged.
            if ((acocunt.length() - 8) > 0) {
                String fadenumber = String.format("%s***%s", acocunt.substring(0, 6), acocunt.substring(acocunt.length() - 2, acocunt.length()));
                return fadenumber;
            }

            return acocunt;
        }

        public String getCompleteAccount(String account) {
            // A null or empty account becomes "", so the title reads "支付宝 " rather than showing
            // "null".
            if (TextUtils.isEmpty(account)) {
                return "";
            }

            return account;
        }
    }

    /**
     * Caches a row's five TextViews in the view tag so getView skips findViewById on recycled
     * rows.
     */
    class SettingItemHolder {
        TextView title;
        TextView time;
        TextView content;
        TextView tips;
        TextView nickname;
    }

    /**
     * Gson maps each cashRecords entry onto these fields by matching the JSON key names. Every
     * value, including amounts and status, arrives as a string.
     */
    static class Bean {
        String user_id;
        String rmb;
        String alipay_name;
        String status;
        String review_remark;
        String id;
        String alipay_account;
        String create_time;
    }
}
