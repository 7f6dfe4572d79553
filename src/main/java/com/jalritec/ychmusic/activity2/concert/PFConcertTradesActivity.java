/*
 * Lists the logged-in user's concert orders in pull-to-refresh lists. The activity reads a teacher
 * flag from its launch intent. With the flag, a tabbed pager holds one list fragment for each
 * endpoint in apis; without it, a single fragment for the trade endpoint goes into a plain
 * container. Each fragment fetches pages of JSON from the platform server and uses Gson to parse
 * them into one of two paged lists, chosen by its position argument, which its adapter then
 * renders. A broadcast about new concert orders resets the pages and reloads, and tapping a row
 * opens the matching detail screen.
 */
package com.jalritec.ychmusic.activity2.concert;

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
import android.text.TextUtils;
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
import com.jalritec.common.PFConcertStatus;
import com.jalritec.common.PFGoodsOrderStatus;
import com.jalritec.common.PFHeader;
import com.jalritec.common.PFPage;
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

public class PFConcertTradesActivity extends BaseActivity implements PFHeader.PFHeaderListener {

    /**
     * Key of the boolean extra: createActivity writes it and onCreate reads it back.
     */
    private static final String INTENT_PARAM_ISTEACHER = "INTENT_PARAM_ISTEACHER";
    /**
     * Request code passed when a row opens a detail screen from a fragment.
     */
    private static int ORDER_CHANGED = 0x01;
    private static int ORDER_PAYED = 0x02;


    private PFHeader mHeaderLayout;
    /**
     * Endpoint prefixes end in '?' so loadContacts can append query parameters directly. The array
     * index is also the fragment's position argument and the tab index: 0 lists concerts and 1
     * lists concert trades.
     */
    final String[] apis = new String[]{
            "/concert/records?",
            "/concert_trade/records?",

    };

    /**
     * One slot per tab, filled lazily by GoodsAdapter.getItem; sizing it from apis gives every tab
     * index a slot.
     */
    private StudentFragment[] mStudentFragment = new StudentFragment[apis.length];
    private boolean isTeacher = false;

    private static final String TAG = "PFGoodsOrderActivity";


    /**
     * Builds the launch intent; passing true selects the two-tab layout.
     */
    public static Intent createActivity(Context context, boolean isTeacher) {
        Intent intent = new Intent(context, PFConcertTradesActivity.class);
        intent.putExtra(INTENT_PARAM_ISTEACHER, isTeacher);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pfconcert_trades);
        Intent intent = getIntent();
        // When the extra is absent the field keeps false, so the single-list layout is used.
        if (intent.hasExtra(INTENT_PARAM_ISTEACHER)) {
            isTeacher = intent.getBooleanExtra(INTENT_PARAM_ISTEACHER, false);
        }


        // initViews must run after isTeacher is read, because it picks the layout from that flag.
        initViews();
        initEvents();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void initViews() {
        mHeaderLayout = (PFHeader) findViewById(R.id.chatlist_header);
        mHeaderLayout.getmRightBtn().setVisibility(View.GONE);
        mHeaderLayout.setDefaultTitle("约演订单", "");
        mHeaderLayout.setListener(this);

        // Teacher layout: the adapter is set before setViewPager because the indicator builds its
        // tabs from the pager's adapter.
        if (isTeacher) {
            FragmentPagerAdapter adapter = new GoodsAdapter(getSupportFragmentManager());
            ViewPager pager = (ViewPager) findViewById(R.id.pager);
            pager.setAdapter(adapter);

            TabPageIndicator indicator = (TabPageIndicator) findViewById(R.id.indicator);
            indicator.setViewPager(pager);
        } else {
            findViewById(R.id.pager).setVisibility(View.GONE);
            findViewById(R.id.indicator).setVisibility(View.GONE);
            findViewById(R.id.container).setVisibility(View.VISIBLE);
            // After the activity is re-created, the fragment manager restores the earlier fragment
            // in the container, so a new one is added only when none is present; otherwise two
            // lists would stack.
            if (getSupportFragmentManager().findFragmentById(R.id.container) == null) {
                // Position 1 makes the fragment use the trade list, the trade row layout and the
                // trade detail screen.
                getSupportFragmentManager().beginTransaction().add(R.id.container, StudentFragment.newInstance(apis[1], 1)).commit();
            }
        }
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
     * One paged order list. init reads the endpoint and position arguments, initViews and
     * initEvents wire the list, and a delayed refresh triggers loadContacts. The network callbacks
     * then fill the page for this position and refresh the adapter.
     */
    public static class StudentFragment extends BaseFragment implements AdapterView.OnItemClickListener, PullToRefreshBase.OnRefreshListener2<ListView>, RoboSpiceInterface {
        private static final String TAG = "StudentFragment";
        private PullToRefreshListView mListView;
        private int position;
        private View mEmpty;
        private OrderAdapter mAdapter;
        private boolean inited = false;
        private OrderReceiver mOrderReceiver;
        /**
         * mPage holds trades (position 1) and mPage2 holds concerts (position 0). A fragment reads
         * only the one for its position, but the order receiver resets both.
         */
        private PFPage<PFConcertTradeDetailsActivity.Bean> mPage = new PFPage<>();
        private PFPage<PFConcertDetailActivity.Bean> mPage2 = new PFPage<>();
        private String apiUrl;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_pforder, container, false);
            return rootView;
        }

        @Override
        protected void initViews() {
            mListView = (PullToRefreshListView) findViewById(R.id.chatlist_listview);
            // BOTH enables pull-down, which reloads from the first page, and pull-up, which
            // fetches the next page.
            mListView.setMode(PullToRefreshBase.Mode.BOTH);
            mEmpty = findViewById(R.id.chatlist_emptyview);
        }

        @Override
        protected void initEvents() {
            mAdapter = new OrderAdapter();
            mListView.setAdapter(mAdapter);
            mListView.getRefreshableView().setOnItemClickListener(StudentFragment.this);
            mListView.setOnRefreshListener(StudentFragment.this);

            // This delayed call starts the first load through onPullDownToRefresh.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Only shows the refresh indicator.
                    mListView.setRefreshing();
                    // the served PullToRefresh does not call the refresh listener from setRefreshing
                    onPullDownToRefresh(mListView);
                }
            }, AppConstants.LIST_DELAY_LOAD_TIME);
            inited = true;
        }

        /**
         * Builds a GET URL from the base URL, the apiUrl prefix, the logged-in user id, and the
         * page + 1, size and time values of the list for this position. When page is 0 the URL
         * asks for page=1, and onRequestSuccess then replaces the list instead of appending to it.
         */
        private void loadContacts() {
            if (position == 0) {
                String reqUrl = String.format("%s%suserId=%d&page=%d&size=%d&time=%d",
                        AppConstants.PLATFORM_SERVER_BASE_URL, apiUrl,
                        AccountInfoManager.sharedManager().loginUserId(),
                        mPage2.page + 1,
                        mPage2.size,
                        mPage2.time);

                // Both branches use the tag "freshRequestTag", which onRequestSuccess requires
                // before it parses anything; putNetworkTask keeps the request with the fragment.
                putNetworkTask(RoboSpiceManager.getInstance().startGetRequest(getActivity(), reqUrl, 74, "freshRequestTag", 0, this));

            } else {
                String reqUrl = String.format("%s%suserId=%d&page=%d&size=%d&time=%d",
                        AppConstants.PLATFORM_SERVER_BASE_URL, apiUrl,
                        AccountInfoManager.sharedManager().loginUserId(),
                        mPage.page + 1,
                        mPage.size,
                        mPage.time);

                putNetworkTask(RoboSpiceManager.getInstance().startGetRequest(getActivity(), reqUrl, 74, "freshRequestTag", 0, this));
            }


        }

        @Override
        protected void init() {
            // The arguments come from newInstance; without them apiUrl stays null and position
            // stays 0.
            if (getArguments() != null) {
                apiUrl = getArguments().getString("apiUrl");
                position = getArguments().getInt("position");
            }
            // The receiver is registered on the host activity here and unregistered in onDestroy.
            // The two calls must stay paired: unregistering a receiver that was never registered
            // throws IllegalArgumentException.
            mOrderReceiver = new OrderReceiver();
            getActivity().registerReceiver(mOrderReceiver, new IntentFilter("NOTIFICATION_CONCERT_ORDER_ADD"));
        }

        class OrderReceiver extends BroadcastReceiver {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Both pages are reset without checking position; loadContacts then fetches only
                // the list that matches this fragment.
                mPage.fresh();
                mPage2.fresh();
                loadContacts();
            }
        }

        @Override
        public void onDestroy() {
            getActivity().unregisterReceiver(mOrderReceiver);
            super.onDestroy();
        }

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int index, long id) {
            // The tap index is reduced by one because the pull-to-refresh list view places a
            // header row before the adapter rows. For example, index 1 is the first order.
            if (position == 1) {
                PFConcertTradeDetailsActivity.Bean item = mPage.dataArray.get(index - 1);
                getActivity().startActivityFromFragment(this, PFConcertTradeDetailsActivity.createActivity(getActivity(), item), ORDER_CHANGED);
            } else {
                PFConcertDetailActivity.Bean item = mPage2.dataArray.get(index - 1);
                getActivity().startActivityFromFragment(this, PFConcertTeacherDetailActivity.createIntent(getActivity(), item), ORDER_CHANGED);

            }

        }

        @Override
        public void onPullDownToRefresh(PullToRefreshBase refreshView) {
            // Pull-down resets only this position's page, so the next request starts again at the
            // first page and replaces the data.
            if (position == 1) {
                mPage.fresh();
            } else {
                mPage2.fresh();
            }
            loadContacts();
        }

        /**
         * Pull-up keeps the page state, so the request asks for page + 1 and the result is
         * appended.
         */
        @Override
        public void onPullUpToRefresh(PullToRefreshBase refreshView) {
            loadContacts();
        }

        @Override
        public void onRequestSuccess(RoboSpiceInstance request, String result, String requestUrl) {
            // Parses the response into the list for this position, then stops the refresh
            // indicator and toggles the empty view. The pre-cache early returns skip those final
            // two steps.
            try {
                JSONObject jObj = new JSONObject(result);
                // optInt yields 0 when errorCode is missing, so a response without the field
                // counts as success.
                int errorCode = jObj.optInt("errorCode");
                if (errorCode == 0) {
                    if (request.getTag().equalsIgnoreCase("freshRequestTag")) {
                        Gson gson = new Gson();
                        if (position == 1) {
                            if (!jObj.isNull("concertTrades")) {
                                List<PFConcertTradeDetailsActivity.Bean> list = gson.fromJson(jObj.optJSONArray("concertTrades").toString(), new TypeToken<List<PFConcertTradeDetailsActivity.Bean>>() {
                                }.getType());
                                // A cached copy is shown only while nothing has been loaded yet.
                                // It leaves page and time untouched and returns before
                                // onRefreshComplete, so the indicator keeps running until the
                                // network response arrives.
                                if (request.isPreCache()) {
                                    if (!mPage.isEmpty())
                                        return;
                                    // The cast relies on Gson building an ArrayList for a List
                                    // type token, which is its default.
                                    mPage.dataArray = (ArrayList<PFConcertTradeDetailsActivity.Bean>) list;
                                    mAdapter.notifyDataSetChanged();
                                    mEmpty.setVisibility(mAdapter.getCount() == 0 ? View.VISIBLE : View.GONE);
                                    return;
                                }
                                // Page 0 means a first load: the parsed list replaces the data.
                                // Any later page is appended.
                                if (mPage.page == 0) {
                                    mPage.dataArray = (ArrayList<PFConcertTradeDetailsActivity.Bean>) list;
                                } else {
                                    mPage.dataArray.addAll(list);
                                }
                                // The cursor advances only on a non-empty page, using the server's
                                // time. After an empty page, the next pull-up asks for the same
                                // page again.
                                if (list.size() > 0) {
                                    mPage.step(jObj.optLong("time"));
                                }
                            }
                        } else if (position == 0) {
                            // Same handling as the trade branch, applied to the concerts array and
                            // mPage2.
                            if (!jObj.isNull("concerts")) {
                                List<PFConcertDetailActivity.Bean> list = gson.fromJson(jObj.optJSONArray("concerts").toString(), new TypeToken<List<PFConcertDetailActivity.Bean>>() {
                                }.getType());

                                if (request.isPreCache()) {
                                    if (!mPage2.isEmpty())
                                        return;
                                    mPage2.dataArray = (ArrayList<PFConcertDetailActivity.Bean>) list;
                                    mAdapter.notifyDataSetChanged();
                                    mEmpty.setVisibility(mAdapter.getCount() == 0 ? View.VISIBLE : View.GONE);
                                    return;
                                }
                                if (mPage2.page == 0) {
                                    mPage2.dataArray = (ArrayList<PFConcertDetailActivity.Bean>) list;
                                } else {
                                    mPage2.dataArray.addAll(list);
                                }
                                if (list.size() > 0) {
                                    mPage2.step(jObj.optLong("time"));
                                }
                            }
                        }

                        mAdapter.notifyDataSetChanged();

                    }
                } else {
                    // A non-zero errorCode leaves the lists unchanged and is only logged.
                    Log.i(TAG, "errorDetail");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Reached after success, after a non-zero error code and after a JSON error alike, so
            // the indicator stops in every case except the pre-cache returns.
            mListView.onRefreshComplete();
            mEmpty.setVisibility(mAdapter.getCount() == 0 ? View.VISIBLE : View.GONE);
        }

        @Override
        public void onRequestFailed(RoboSpiceInstance request, String requestUrl) {
            // On failure the data is kept; the indicator stops and the empty view shows only when
            // no rows are held.
            mListView.onRefreshComplete();
            if (request.getTag().equalsIgnoreCase("freshRequestTag")) {
                mEmpty.setVisibility(mAdapter.getCount() == 0 ? View.VISIBLE : View.GONE);
            }
            mEmpty.setVisibility(mAdapter.getCount() == 0 ? View.VISIBLE : View.GONE);
        }

        /**
         * Fragment arguments survive re-creation, which is why the endpoint and position travel
         * here instead of through constructor fields.
         */
        public static StudentFragment newInstance(String url, int position) {
            StudentFragment f = new StudentFragment();
            Bundle b = new Bundle();
            b.putInt("position", position);
            b.putString("apiUrl", url);
            f.setArguments(b);
            return f;
        }

        private boolean isTeacher() {
            return apiUrl.equalsIgnoreCase("/course_trade/records?teacherId=");
        }


        /**
         * Reads rows straight from the page list for this position. getItem returns null and every
         * id is 0, so onItemClick looks the rows up in the page lists itself.
         */
        private class OrderAdapter extends BaseAdapter {


            LayoutInflater mInflater;

            public OrderAdapter() {
                mInflater = LayoutInflater.from(getActivity()
                        .getApplicationContext());
            }

            @Override
            public int getCount() {

                // The fixed position picks the list for the count; the same choice in getView
                // keeps count and rows in step.
                return position == 1 ? mPage.dataArray.size() : mPage2.dataArray.size();
            }

            @Override
            public Object getItem(int row) {
                return null;
            }

            @Override
            public long getItemId(int row) {
                return 0;
            }

            @Override
            public View getView(int row, View convertView, ViewGroup parent) {
                if (position == 1) {
                    OrderItemHolder holder = null;
                    // A fresh row is inflated when there is nothing to recycle or the recycled
                    // view carries no holder. A fragment's position never changes, so it only ever
                    // recycles rows of its own layout.
                    if (convertView == null || convertView.getTag() == null) {
                        convertView = mInflater.inflate(R.layout.list_item_concert_order,
                                null);
                        holder = new OrderItemHolder();

                        convertView.setTag(holder);
                    } else {
                        holder = (OrderItemHolder) convertView.getTag();
                    }
                    // The holder's views are looked up again on every bind, recycled rows
                    // included.
                    holder.photo = (InstrumentedDraweeView) convertView.findViewById(R.id.photo);
                    holder.name = (TextView) convertView.findViewById(R.id.name);
                    holder.num = (TextView) convertView.findViewById(R.id.num);
                    holder.price = (TextView) convertView.findViewById(R.id.price);
                    holder.status = (TextView) convertView.findViewById(R.id.status);
                    holder.button = (Button) convertView.findViewById(R.id.button);

                    Gson gson = new Gson();
                    PFConcertTradeDetailsActivity.Bean item = mPage.dataArray.get(row);

                    holder.name.setText(item.concert.title);
                    holder.num.setText("购买数量: " + item.quantity);
                    holder.price.setText("总价: " + item.total_fee);
                    // The label comes from PFGoodsOrderStatus. For PAID, the text is replaced with
                    // a fixed label and the color is set to red.
                    holder.status.setText(PFGoodsOrderStatus.ValueOf(item.status).toString());
                    if (PFGoodsOrderStatus.ValueOf(item.status) == PFGoodsOrderStatus.PAID) {
                        holder.status.setText("已付款");
                        holder.status.setTextColor(getResources().getColor(R.color.state_red));
                    }
                    // The button shows the concert's own status, with the label and background
                    // taken from PFConcertStatus.
                    holder.button.setText(PFConcertStatus.ValueOf(item.concert.status).toString());
                    holder.button.setBackgroundResource(PFConcertStatus.ValueOf(item.concert.status).getBackgroundRes());

                    InstrumentedDraweeView photo = holder.photo;
                    // The image is requested at the normal photo dimension in both width and
                    // height. Integer.valueOf needs icon to be a decimal integer string and throws
                    // NumberFormatException otherwise.
                    int defaultAvatarSize = (int) getResources().getDimension(R.dimen.photo_vactor_size_normal);
                    String url = PFInterface.imageAttachmentUrl(Integer.valueOf(item.concert.icon), new PFInterface.Size(defaultAvatarSize, defaultAvatarSize));
                    ImageRequest request = ImageRequestBuilder.newBuilderWithSource(Uri.parse(url)).build();
                    // Passing the old controller lets Fresco reuse it when a recycled row gets a
                    // new image. The view's listener is kept for its instrumentation.
                    DraweeController controller = Fresco.newDraweeControllerBuilder()
                            .setImageRequest(request)
                            .setOldController(photo.getController())
                            .setControllerListener(photo.getListener())
                            .setAutoPlayAnimations(true)
                            .build();
                    photo.setController(controller);

                } else {
                    OrderItemHolder2 holder = null;
                    if (convertView == null || convertView.getTag() == null) {
                        convertView = mInflater.inflate(R.layout.list_item_concert_order_teacher,
                                null);
                        holder = new OrderItemHolder2();

                        convertView.setTag(holder);
                    } else {
                        holder = (OrderItemHolder2) convertView.getTag();
                    }
                    holder.photo = (InstrumentedDraweeView) convertView.findViewById(R.id.photo);
                    holder.name = (TextView) convertView.findViewById(R.id.name);
                    holder.time = (TextView) convertView.findViewById(R.id.time);
                    holder.place = (TextView) convertView.findViewById(R.id.place);
                    holder.status = (Button) convertView.findViewById(R.id.status);


                    Gson gson = new Gson();
                    PFConcertDetailActivity.Bean item = mPage2.dataArray.get(row);
                    holder.name.setText(item.title);
                    holder.time.setText(item.show_time);
                    holder.place.setText(item.location);
                    // Visibility is reset first because a recycled row may have had its button
                    // hidden on an earlier bind.
                    holder.status.setVisibility(View.VISIBLE);
                    if (!TextUtils.isEmpty(item.status)) {
                        holder.status.setText(PFConcertStatus.ValueOf(item.status).toString());
                        holder.status.setBackgroundResource(PFConcertStatus.ValueOf(item.status).getBackgroundRes());
                    } else {
                        // INVISIBLE rather than GONE keeps the button's space, so rows stay
                        // aligned when a concert has no status.
                        holder.status.setVisibility(View.INVISIBLE);
                    }

                    InstrumentedDraweeView photo = holder.photo;
                    int defaultAvatarSize = (int) getResources().getDimension(R.dimen.photo_vactor_size_normal);
                    // Same image path as trade rows, but the icon comes from the concert bean
                    // itself; the same integer-string requirement applies.
                    String url = PFInterface.imageAttachmentUrl(Integer.valueOf(item.icon), new PFInterface.Size(defaultAvatarSize, defaultAvatarSize));
                    ImageRequest request = ImageRequestBuilder.newBuilderWithSource(Uri.parse(url)).build();
                    DraweeController controller = Fresco.newDraweeControllerBuilder()
                            .setImageRequest(request)
                            .setOldController(photo.getController())
                            .setControllerListener(photo.getListener())
                            .setAutoPlayAnimations(true)
                            .build();
                    photo.setController(controller);
                }

                return convertView;
            }
        }

        /**
         * View references for a trade row in list_item_concert_order.
         */
        public static class OrderItemHolder {
            public InstrumentedDraweeView photo;
            public TextView name;
            public TextView num;
            public TextView price;
            public TextView status;
            public Button button;
        }

        /**
         * View references for a concert row in list_item_concert_order_teacher; here status is a
         * button.
         */
        public static class OrderItemHolder2 {
            public InstrumentedDraweeView photo;
            public TextView time;
            public TextView name;
            public TextView place;
            public Button status;
        }
    }


    /**
     * Supplies the teacher tabs: one StudentFragment per endpoint, created once and then served
     * from mStudentFragment.
     */
    class GoodsAdapter extends FragmentPagerAdapter {
        /**
         * Tab titles are indexed by tab position, so the array needs at least apis.length entries.
         */
        String[] titles = getResources().getStringArray(R.array.ordertitle);

        public GoodsAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            String url = apis[position];
            // Creates the fragment only on the first request for a tab, so later calls return the
            // same instance with its loaded pages.
            if (mStudentFragment[position] == null) {
                mStudentFragment[position] = StudentFragment.newInstance(url, position);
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
     * Parcelable wrapper around a list of concert beans.
     */
    public static class Bean implements Parcelable {
        public ArrayList<PFConcertDetailActivity.Bean> concerts;

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The list is written as a typed list, and the Parcel constructor reads it back with
            // the concert bean's CREATOR; the two must stay in the same order and form.
            dest.writeTypedList(concerts);
        }

        public Bean() {
        }

        protected Bean(Parcel in) {
            // Rebuilds the list with PFConcertDetailActivity.Bean.CREATOR, mirroring
            // writeToParcel.
            this.concerts = in.createTypedArrayList(PFConcertDetailActivity.Bean.CREATOR);
        }

        /**
         * Used by Android to rebuild Bean instances and arrays of them from a Parcel.
         */
        public static final Parcelable.Creator<Bean> CREATOR = new Parcelable.Creator<Bean>() {
            public Bean createFromParcel(Parcel source) {
                return new Bean(source);
            }

            public Bean[] newArray(int size) {
                return new Bean[size];
            }
        };
    }
}
