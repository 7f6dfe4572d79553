/*
 * Shows the signed-in user's goods orders in three swipeable tabs, each a StudentFragment that
 * loads paged trade records from one entry of apis. The activity connects a FragmentPagerAdapter
 * to a ViewPager and a tab indicator. Each fragment builds a GET URL, parses the itemTrades JSON
 * array into OrderBean objects with Gson, and shows them in a pull-to-refresh list. The static
 * needRefresh array is shared by all tabs: a broadcast or an OK result from the detail or pay
 * screen sets every flag, and each fragment reloads and clears its own flag when initEvents runs.
 */
package com.jalritec.ychmusic.activity2;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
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
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.api.PFInterface;
import com.jalritec.common.PFGoodsOrderStatus;
import com.jalritec.common.PFHeader;
import com.jalritec.common.PFPage;
import com.jalritec.common.PFSystemTime;
import com.jalritec.config.AppConstants;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.BaseFragment;
import com.jalritec.ychmusic.R;
import com.viewpagerindicator.TabPageIndicator;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PFGoodsOrderActivity extends BaseActivity implements PFHeader.PFHeaderListener {

    private static final String TAG = "PFGoodsOrderActivity";

    /**
     * One flag per tab, indexed by fragment position, so its length must match apis. It is static,
     * so every fragment sees the same array; OrderReceiver and onActivityResult set it, and
     * initEvents clears it.
     */
    public static boolean[] needRefresh = new boolean[3];

    /**
     * Request codes passed to startActivityFromFragment; onActivityResult handles both codes the
     * same way.
     */
    private static int ORDER_CHANGED = 1;
    private static int ORDER_PAYED = 2;

    /**
     * Static handle to the live activity; it is set in onCreate and reset to null in onDestroy.
     */
    public static PFGoodsOrderActivity instance = null;

    private PFHeader mHeaderLayout;
    /**
     * Path prefixes, one per tab, each ending in "?" or "&" so loadContacts can append query
     * parameters directly. The index is the tab position, and also indexes titles and needRefresh.
     */
    final String[] apis = {
            "/item_trade/records?", "/item_trade/records?status=ORDER&",
            "/item_trade/records?status=FINISHED&",
    };

    /**
     * Per-tab fragment cache, filled lazily by GoodsAdapter.getItem.
     */
    private StudentFragment[] mStudentFragment = new StudentFragment[apis.length];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        instance = this;
        setContentView(R.layout.activity_goodsorder);

        initViews();
        initEvents();
    }

    @Override
    protected void onDestroy() {
        instance = null;
        super.onDestroy();
    }

    @Override
    protected void initViews() {
        mHeaderLayout = (PFHeader)findViewById(R.id.chatlist_header);
        // The right header button is hidden, matching the empty onRightClicked.
        mHeaderLayout.getmRightBtn().setVisibility(View.GONE);
        mHeaderLayout.setDefaultTitle("商品订单", "");
        mHeaderLayout.setListener(this);

        FragmentPagerAdapter adapter = new GoodsAdapter(getSupportFragmentManager());

        ViewPager pager = (ViewPager)findViewById(R.id.pager);
        pager.setAdapter(adapter);

        TabPageIndicator indicator = (TabPageIndicator)findViewById(R.id.indicator);
        indicator.setViewPager(pager);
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

    /**
     * Supplies one StudentFragment per apis entry and takes the tab labels from a string-array
     * resource.
     */
    class GoodsAdapter extends FragmentPagerAdapter {

        /**
         * getPageTitle indexes this array by tab position, so the resource needs at least
         * apis.length entries.
         */
        String[] titles = getResources().getStringArray(R.array.goodsordertitle);

        public GoodsAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            String url = apis[position];
            // A fragment already built for this tab is reused, so each position keeps one instance
            // with its loaded page.
            if (mStudentFragment[position] == null) {
                mStudentFragment[position] = new StudentFragment(url, position);
            }
            return mStudentFragment[position];
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles[position];
        }

        @Override
        public int getCount() {
            return apis.length;
        }
    }

    /**
     * One trade record as returned by the server. Gson fills the fields by matching JSON keys to
     * field names, and every scalar value, numbers included, is kept as a String.
     */
    public static class OrderBean implements Parcelable {
        String id;
        String item_id;
        String user_id;
        String status;
        String quantity;
        String total_fee;
        String expire;
        String express_company;
        String express_number;
        String received_date;
        String create_time;
        Item item;

        public OrderBean() {
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.id);
            dest.writeString(this.item_id);
            dest.writeString(this.user_id);
            dest.writeString(this.status);
            dest.writeString(this.quantity);
            dest.writeString(this.total_fee);
            dest.writeString(this.expire);
            dest.writeString(this.express_company);
            dest.writeString(this.express_number);
            dest.writeString(this.received_date);
            dest.writeString(this.create_time);
            // item may be null; readParcelable then yields null, which getView and onItemClick
            // both check for.
            dest.writeParcelable(this.item, 0);
        }

        protected OrderBean(Parcel in) {
            this.id = in.readString();
            this.item_id = in.readString();
            this.user_id = in.readString();
            this.status = in.readString();
            this.quantity = in.readString();
            this.total_fee = in.readString();
            this.expire = in.readString();
            this.express_company = in.readString();
            this.express_number = in.readString();
            this.received_date = in.readString();
            this.create_time = in.readString();
            // Item's class loader is passed so the framework can find the Item type when it
            // rebuilds the nested object.
            this.item = in.readParcelable(Item.class.getClassLoader());
        }

        public static final Parcelable.Creator<OrderBean> CREATOR = new Parcelable.Creator<OrderBean>() {
            public OrderBean createFromParcel(Parcel source) {
                return new OrderBean(source);
            }

            public OrderBean[] newArray(int size) {
                return new OrderBean[size];
            }
        };
    }

    /**
     * Product summary nested in an order; getView parses icon as an integer attachment id.
     */
    public static class Item implements Parcelable {
        String title;
        String icon;

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.title);
            dest.writeString(this.icon);
        }

        public Item() {
        }

        protected Item(Parcel in) {
            this.title = in.readString();
            this.icon = in.readString();
        }

        public static final Parcelable.Creator<Item> CREATOR = new Parcelable.Creator<Item>() {
            public Item createFromParcel(Parcel source) {
                return new Item(source);
            }

            public Item[] newArray(int size) {
                return new Item[size];
            }
        };
    }

    /**
     * One tab's order list. It pages through its apiUrl with pull down (restart) and pull up (next
     * page), and it opens the detail or pay screen for a row.
     */
    public static class StudentFragment extends BaseFragment implements AdapterView.OnItemClickListener, PullToRefreshBase.OnRefreshListener2<ListView>, RoboSpiceInterface {

        private static final String TAG = "StudentFragment";

        private PullToRefreshListView mListView;
        private OrderAdapter mAdapter;
        private View mEmpty;
        private OrderReceiver mOrderReceiver;
        private boolean inited = false;

        private String apiUrl;
        /**
         * Holds the loaded rows plus the page counter, page size and time cursor sent with each
         * request.
         */
        private PFPage<OrderBean> mPage;
        private int position;

        /**
         * The no-argument constructor lets the framework recreate the fragment; the URL and
         * position then come back from the arguments.
         */
        public StudentFragment() {
            mPage = new PFPage<>();
        }

        public StudentFragment(String url, int position) {
            this();
            Bundle b = new Bundle();
            b.putString("apiUrl", url);
            b.putInt("position", position);
            // Stored as arguments rather than fields so they survive recreation; onCreateView
            // reads them back.
            setArguments(b);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            apiUrl = getArguments().getString("apiUrl");
            // position indexes needRefresh in initEvents and onResume.
            position = getArguments().getInt("position");
            View rootView;
            rootView = inflater.inflate(R.layout.fragment_pforder, container, false);

            return rootView;
        }

        @Override
        protected void initViews() {
            mListView = (PullToRefreshListView) findViewById(R.id.chatlist_listview);

            // BOTH enables pulling down, which calls onPullDownToRefresh, and pulling up, which
            // calls onPullUpToRefresh.
            mListView.setMode(PullToRefreshBase.Mode.BOTH);

            mEmpty = findViewById(R.id.chatlist_emptyview);
        }

        @Override
        protected void initEvents() {
            // initEvents can run again from onResume and onActivityResult; each run attaches a new
            // adapter over the same mPage.
            mAdapter = new OrderAdapter();

            mListView.setAdapter(mAdapter);
            mListView.getRefreshableView().setOnItemClickListener(this);
            mListView.setOnRefreshListener(this);

            // Empty View
            mEmpty.setVisibility(mAdapter.getCount() == 0 ? View.VISIBLE : View.GONE);

            // 下拉同步
            if (!inited || needRefresh[this.position]) {
                // The first load, or a flagged reload, is deferred by LIST_DELAY_LOAD_TIME
                // milliseconds on the thread that created the Handler.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mListView.setRefreshing();
                        // the served PullToRefresh does not call the refresh listener from setRefreshing
                        onPullDownToRefresh(mListView);
                    }
                }, AppConstants.LIST_DELAY_LOAD_TIME.intValue());

                if (needRefresh[this.position]) {
                    // Negating a true flag leaves it false, so a later onResume does not schedule
                    // the same reload again.
                    needRefresh[this.position] = !needRefresh[this.position];
                }
                // After the first load only a set needRefresh flag triggers another reload.
                inited = true;
            }

        }

        @Override
        public void onResume() {
            super.onResume();

            // Picks up flags set by OrderReceiver or another tab while this fragment was not in
            // front.
            if (needRefresh[this.position]) {
                initEvents();
            }
        }

        private void loadContacts() {
            // mPage.page counts pages already loaded and the server is asked for the next one. For
            // example, with page 0, size 20 and apiUrl "/item_trade/records?status=ORDER&", the
            // path becomes ".../item_trade/records?status=ORDER&userId=5&page=1&size=20&time=..."
            // for user 5.
            String url = String.format("%s%suserId=%d&page=%d&size=%d&time=%d",
                    AppConstants.PLATFORM_SERVER_BASE_URL, apiUrl, AccountInfoManager.sharedManager().loginUserId(), mPage.page + 1, mPage.size, mPage.time);
            // Pull down and pull up both use the tag "freshRequestTag", and onRequestSuccess only
            // handles that tag.
            putNetworkTask(RoboSpiceManager.getInstance().startGetRequest(getActivity(), url, 74, "freshRequestTag", 0, this));
        }

        @Override
        protected void init() {
            mOrderReceiver = new OrderReceiver();

            // Registered on the activity, so onDestroy must unregister it through the same
            // activity.
            getActivity().registerReceiver(mOrderReceiver, new IntentFilter("NOTIFICATION_ORDER_CHANGED"));
        }

        @Override
        public void onDestroy() {
            getActivity().unregisterReceiver(mOrderReceiver);
            super.onDestroy();
        }

        @Override
        public void onItemClick(AdapterView parent, View view, int position, long id) {
            // The refreshable ListView counts its refresh header as row 0, so list position 1 maps
            // to dataArray index 0.
            OrderBean data = mPage.dataArray.get(position - 1);

            // Orders without item data, which getView labels as delisted, do not open the detail
            // screen.
            if (data.item != null) {
                getActivity().startActivityFromFragment(StudentFragment.this, PFGoodsOrderDetailActivity.createIntent(getActivity(), data.id), ORDER_CHANGED);
            }
        }

        // Pull DownRefresh
        @Override
        public void onPullDownToRefresh(PullToRefreshBase refreshView) {
            // Resets the paging state first, so the reply replaces the list instead of being
            // appended to it.
            mPage.fresh();
            loadContacts();
        }

        // Pull UpRefresh
        @Override
        public void onPullUpToRefresh(PullToRefreshBase refreshView) {
            loadContacts();
        }

        @Override
        public void onRequestSuccess(RoboSpiceInstance request, String result, String requestTag) {
            try {
                JSONObject resultObject = new JSONObject(result);
                // optInt gives 0 when errorCode is missing, so a reply without that key counts as
                // success.
                int errorCode = resultObject.optInt("errorCode");

                // 正常的时候
                if (errorCode == 0) {
                    if (request.getTag().equalsIgnoreCase("freshRequestTag")) {
                        Gson gson = new Gson();

                        if (!resultObject.isNull("itemTrades")) {
                            ArrayList<OrderBean> beans = gson.fromJson(resultObject.optJSONArray("itemTrades").toString(), new TypeToken<List<OrderBean>>(){}.getType());

                            // A pre-cached reply only fills a list that is still empty. It returns
                            // before onRefreshComplete, so the spinner keeps running until the
                            // network reply arrives.
                            if (request.isPreCache()) {
                                // 预加载
                                if (mPage.isEmpty()) {
                                    mPage.dataArray = beans;
                                    mAdapter.notifyDataSetChanged();
                                    mEmpty.setVisibility(mAdapter.getCount() == 0 ? View.VISIBLE : View.GONE);
                                }

                                return;
                            }

                            // Page 0 replaces the rows and later pages append. For example, 20
                            // rows already loaded plus a reply with 20 more gives 40 rows.
                            if (mPage.page == 0) {
                                mPage.dataArray = beans;
                            } else {
                                mPage.dataArray.addAll(beans);
                            }

                            // The cursor only advances when rows arrived, so an empty page leaves
                            // it in place and the next pull up asks for the same page again.
                            if (beans.size() > 0) {
                                mPage.step(resultObject.optLong("time"));
                            }
                        } else {
                            // A null itemTrades on the first page empties the list; on later pages
                            // the loaded rows stay.
                            if (mPage.page == 0) {
                                mPage.dataArray.clear();
                            }
                        }

                        mAdapter.notifyDataSetChanged();
                    }

                } else {
                    // 服务器逻辑错误
                    Log.i(TAG, "errorDetail");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Every path except the pre-cache return reaches here; it stops the spinner and shows
            // the empty view when there are no rows.
            mListView.onRefreshComplete();
            mEmpty.setVisibility(mAdapter.getCount() == 0 ? View.VISIBLE : View.GONE);
        }

        @Override
        public void onRequestFailed(RoboSpiceInstance request, String errorMsg) {
            // The refresh indicator is stopped on failure as well, so the list can be pulled
            // again.
            mListView.onRefreshComplete();

            if (request.getTag().equalsIgnoreCase("freshRequestTag")) {
                mEmpty.setVisibility(mAdapter.getCount() == 0 ? View.VISIBLE : View.GONE);
            }
            mEmpty.setVisibility(mAdapter.getCount() == 0 ? View.VISIBLE : View.GONE);
        }

        private boolean isTeacher() {
            return apiUrl.equalsIgnoreCase("/course_trade/records?teacherId=");
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);

            // Both request codes flag all three tabs and call initEvents at once. Because this
            // tab's flag is now set, its reload is scheduled and its flag cleared, while the other
            // tabs reload on their next onResume.
            if (resultCode == Activity.RESULT_OK) {
                if (requestCode == ORDER_CHANGED) {
                    needRefresh[0] = true;
                    needRefresh[1] = true;
                    needRefresh[2] = true;
                    initEvents();
                } else if (requestCode == ORDER_PAYED) {
                    needRefresh[0] = true;
                    needRefresh[1] = true;
                    needRefresh[2] = true;
                    initEvents();
                }
            }
        }

        private class OrderAdapter extends BaseAdapter {
            /**
             * Inflates from the application context.
             */
            LayoutInflater mInflater = LayoutInflater.from(getActivity().getApplicationContext());

            public OrderAdapter() {

            }

            @Override
            public int getCount() {
                // The row count comes straight from mPage.dataArray, the same list that getView
                // and onItemClick read.
                return mPage.dataArray.size();
            }

            @Override
            public Object getItem(int position) {
                // Nothing reads rows through getItem or getItemId; click and render code index
                // mPage.dataArray directly.
                return null;
            }

            @Override
            public long getItemId(int position) {
                return 0;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                OrderItemHolder holder;

                // A view without a holder tag is replaced by a fresh inflation, so only views made
                // here are reused.
                if (convertView == null || convertView.getTag() == null) {
                    convertView = mInflater.inflate(R.layout.list_item_goods_order, null);
                    holder = new OrderItemHolder();
                    convertView.setTag(holder);
                } else {
                    holder = (OrderItemHolder) convertView.getTag();
                }

                // The child views are looked up on every call, recycled rows included.
                holder.photo = (InstrumentedDraweeView) convertView.findViewById(R.id.photo);
                holder.name = (TextView) convertView.findViewById(R.id.name);
                holder.num = (TextView) convertView.findViewById(R.id.num);
                holder.price = (TextView) convertView.findViewById(R.id.price);
                holder.status = (TextView) convertView.findViewById(R.id.status);
                holder.button = (Button) convertView.findViewById(R.id.button);

                final OrderBean data = mPage.dataArray.get(position);

                if (data.item != null && data.item.title != null) {
                    holder.name.setText(data.item.title);
                } else {
                    holder.name.setText("商品已下架");
                }
                holder.num.setText("购买数量: " + data.quantity);
                holder.price.setText("总价: " + data.total_fee);
                // This label can be overwritten below with the expired text for unpaid orders.
                holder.status.setText(PFGoodsOrderStatus.ValueOf(data.status).toString());

                // Only unpaid (ORDER) and shipped (SENT) orders show an action button: pay or
                // confirm receipt.
                if (data.status.equals("ORDER")) {
                    holder.button.setVisibility(View.VISIBLE);
                    holder.button.setText("付款");
                } else if (data.status.equals("SENT")) {
                    holder.button.setVisibility(View.VISIBLE);
                    holder.button.setText("确认收货");
                } else {
                    holder.button.setVisibility(View.GONE);
                }

                if (data.status.equals("ORDER")) {
                    // expire is parsed as a long and compared with sysTimeInterval, so both must
                    // use the same unit. For example, an expire of 1000 against an interval of
                    // 1200 marks the order expired, shows "已过期" and hides the pay button.
                    long intervalTime = PFSystemTime.sysTimeInterval();
                    long expire = Long.valueOf(data.expire);
                    boolean isExpired = (expire < intervalTime);

                    if (isExpired) {
                        holder.status.setText("已过期");
                        holder.status.setTextColor(getResources().getColor(R.color.black_light));
                        holder.button.setVisibility(View.GONE);
                    }
                }

                // The listener captures this row's data. SENT opens the detail screen and any
                // other status opens the pay screen, and both use ORDER_CHANGED so an OK result
                // flags all tabs for reload.
                holder.button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (data.status.equals("SENT")) {
                            getActivity().startActivityFromFragment(StudentFragment.this, PFGoodsOrderDetailActivity.createIntent(getActivity(), data.id), ORDER_CHANGED);
                        } else {
                            getActivity().startActivityFromFragment(StudentFragment.this, PFGoodsOrderPayActivity.createIntent(getActivity(), data.id, false), ORDER_CHANGED);
                        }
                    }
                });

                InstrumentedDraweeView draweeView = holder.photo;
                DraweeController controller;
                // One dimension from resources sets both the width and the height of the requested
                // thumbnail.
                final int photoSize = (int) getResources().getDimension(R.dimen.photo_vactor_size_normal);

                if (data.item != null && data.item.icon != null) {
                    // icon is parsed as an integer attachment id, which the image URL helper turns
                    // into a sized URL.
                    final String normalUrl = PFInterface.imageAttachmentUrl(Integer.valueOf(data.item.icon), new PFInterface.Size(photoSize, photoSize));
                    ImageRequest request = ImageRequestBuilder
                            .newBuilderWithSource(Uri.parse(normalUrl))
                            .build();

                    PipelineDraweeControllerBuilder builder = Fresco.newDraweeControllerBuilder();

                    controller = builder
                            .setImageRequest(request)
                            .setOldController(draweeView.getController())
                            .setControllerListener(draweeView.getListener())
                            .setAutoPlayAnimations(true)
                            .build();

                    draweeView.setController(controller);
                } else {
                    // a recycled row does not keep the previous order's picture
                    draweeView.setController(null);
                }

                return convertView;
            }

        }

        /**
         * Caches a row's child views; it is stored as the row's tag, and the views are looked up
         * again on each bind.
         */
        private class OrderItemHolder {
            public InstrumentedDraweeView photo;
            public TextView name;
            public TextView num;
            public TextView price;
            public TextView status;
            public Button button;
        }

        /**
         * Only flags every tab; the reload happens when a fragment next runs initEvents, for
         * example from onResume.
         */
        class OrderReceiver extends BroadcastReceiver {
            public OrderReceiver() {
            }

            @Override
            public void onReceive(Context context, Intent intent) {
                needRefresh[0] = true;
                needRefresh[1] = true;
                needRefresh[2] = true;
            }
        }
    }
}
