/*
 * Shows one concert's header (image, title, time, place, status) above a pull-to-refresh list of
 * its ticket trades, and opens the concert or a buyer's profile when a row is tapped. onCreate
 * settles the concert id, initViews builds the header and the adapter, and initEvents starts the
 * first load after a delay. Each load sends two GET requests: the trades page, whose reply goes to
 * the activity's own onRequestSuccess and fills mPage, and the concert itself, whose reply goes to
 * an anonymous callback that rewrites the header. mPage is the shared state: the adapter and the
 * click handler read its dataArray, and the two pull handlers decide whether it restarts or
 * continues.
 */
package com.jalritec.ychmusic.activity2.concert;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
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
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.fresco.sample.instrumentation.InstrumentedDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jalritec.api.PFInterface;
import com.jalritec.common.PFConcertStatus;
import com.jalritec.common.PFHeader;
import com.jalritec.common.PFPage;
import com.jalritec.config.AppConstants;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.PersonalInfoActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own callback for the trades request, the header's button listener, the
 * list's refresh listener and the item-click listener.
 */
public class PFConcertTeacherDetailActivity extends BaseActivity implements RoboSpiceInterface, PFHeader.PFHeaderListener, PullToRefreshBase.OnRefreshListener2<ListView>, AdapterView.OnItemClickListener {
    private final static String TAG = "PFConcertTeacherDetailActivity";
    /**
     * Null when the activity was started with only a cid, until the concert request answers;
     * refreshConcert does nothing while it is null.
     */
    private PFConcertDetailActivity.Bean concertData;

    /**
     * The bean's id must be a numeric string, because onCreate parses it into cid with
     * Integer.valueOf.
     */
    public static Intent createIntent(Context context, PFConcertDetailActivity.Bean model) {
        Intent intent = new Intent(context, PFConcertTeacherDetailActivity.class);
        intent.putExtra("data", model);
        return intent;
    }

    /**
     * With only an id, the header stays blank until the concert request in loadUsers returns.
     */
    public static Intent createIntent(Context context, int cid) {
        Intent intent = new Intent(context, PFConcertTeacherDetailActivity.class);
        intent.putExtra("cid", cid);
        return intent;
    }

    /**
     * Stays 0 when neither extra is present, and 0 is then sent in both request URLs.
     */
    private int cid = 0;
    private PFHeader mHeaderLayout;
    private PullToRefreshListView mList = null;
    private SupportUsersAdapter mAdapter = null;
    private View headerView = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // "data" is checked first, so if both extras are set, the bean wins and "cid" is ignored.
        if (intent.hasExtra("data")) {
            concertData = intent.getParcelableExtra("data");
            cid = Integer.valueOf(concertData.id);
        } else if (intent.hasExtra("cid")) {
            cid = intent.getIntExtra("cid", 0);
        }

        setContentView(R.layout.activity_comcert_teacher_detail);
        initViews();
        initEvents();
    }

    /**
     * Holds the page counter, page size, time cursor and dataArray that request building, response
     * merging, the adapter and the click mapping all share.
     */
    private PFPage mPage = null;

    @Override
    protected void initViews() {
        mPage = new PFPage<Trades>();
        mHeaderLayout = (PFHeader) findViewById(R.id.chatlist_header);
        mHeaderLayout.getmRightBtn().setVisibility(View.GONE);
        mHeaderLayout.setDefaultTitle("订单详情", "");
        mHeaderLayout.setListener(this);

        mList = (PullToRefreshListView) findViewById(R.id.chatlist_listview);
        mList.setOnRefreshListener(this);
        mAdapter = new SupportUsersAdapter();
        mList.setAdapter(mAdapter);
        // BOTH allows pull-down, which restarts from the first page, and pull-up, which asks for
        // the next page.
        mList.setMode(PullToRefreshBase.Mode.BOTH);

        // The header is filled before it is added to the list; with no bean yet, refreshConcert
        // leaves it empty here.
        headerView = getLayoutInflater().inflate(R.layout.header_concert_teacher_detail, null);
        refreshConcert();
        mList.getRefreshableView().addHeaderView(headerView);
        mList.setOnItemClickListener(this);

    }

    @Override
    protected void initEvents() {
        // The first load is delayed by LIST_DELAY_LOAD_TIME and then runs the pull-down path by
        // hand, so it resets mPage like a user refresh.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mList.setRefreshing();
                // the served PullToRefresh does not call the refresh listener from setRefreshing
                onPullDownToRefresh(mList);
            }
        },AppConstants.LIST_DELAY_LOAD_TIME);

    }

    @Override
    public void onLeftClicked() {
        finish();
    }

    @Override
    public void onRightClicked() {

    }

    /**
     * Handles only the trades reply; the concert reply goes to the anonymous callback in
     * loadUsers. A missing errorCode reads as 0 through optInt, so it counts as success.
     */
    @Override
    public void onRequestSuccess(RoboSpiceInstance instance, String json, String curTS) {
        Log.i("PFConcertTeacherDetailActivity", "msg = " + json);
        try {
            JSONObject obj = new JSONObject(json);
            int errorCode = obj.optInt("errorCode");
            if (errorCode == 0) {
                Gson gson = new Gson();
                if (!obj.isNull("trades")) {
                    ArrayList<Trades> trades = gson.fromJson(obj.optJSONArray("trades").toString(), new TypeToken<List<Trades>>() {
                    }.getType());

                    // A pre-cached reply only fills an empty list, and it returns before
                    // onRefreshComplete, so the indicator keeps spinning until the network reply
                    // arrives.
                    if(instance.isPreCache()){
                        if(mPage.isEmpty()){
                            mPage.dataArray = trades;
                            mAdapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    // Page 0 replaces the list and any later page appends to it; the request asked
                    // for page + 1, so page 0 fetched page 1.
                    if(mPage.page == 0){
                        mPage.dataArray = trades;
                    }else{
                        mPage.dataArray.addAll(trades);
                    }

                    // The page only advances when rows came back, so after an empty page the next
                    // pull-up asks for the same page again with the same time cursor.
                    if(trades.size() > 0) {
                        mPage.step(obj.optLong("time"));
                    }
                }
                // Even a reply without "trades" is cached and redrawn, under the key
                // "PFConcertTeacherDetailActivity".
                mPage.saveCache(PFConcertTeacherDetailActivity.class.getSimpleName());
                mAdapter.notifyDataSetChanged();
            } else {
                Log.i("PFConcertTeacherDetailActivity", "errorDetail");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Reached after a success, a non-zero errorCode or a JSON parse error; only the pre-cache
        // return skips it.
        mList.onRefreshComplete();
    }

    @Override
    public void onRequestFailed(RoboSpiceInstance instance, String json) {
        // A failed trades request only stops the indicator and leaves the rows already shown in
        // place.
        mList.onRefreshComplete();
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        // mPage is reset before the request is built, so the URL and the page-0 replace in
        // onRequestSuccess both see the restarted state.
        mPage.fresh();
        loadUsers();
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        // No reset here, so the request continues from mPage.page + 1 with the stored time cursor.
        loadUsers();
    }

    /**
     * Redraws the header from concertData; it is called once in initViews and again after each
     * concert reply. icon must be a numeric string, and status must map through
     * PFConcertStatus.ValueOf, for both text and background.
     */
    private void refreshConcert() {
        if (concertData != null) {
            InstrumentedDraweeView mPhoto = (InstrumentedDraweeView) headerView.findViewById(R.id.photo);
            int photoW = (int)getResources().getDimension(R.dimen.photo_vactor_size_normal);
            String strUrl = PFInterface.imageAttachmentUrl(Integer.valueOf(concertData.icon), new PFInterface.Size(photoW, photoW));
            ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(Uri.parse(strUrl)).build();
            // Passing the old controller lets Fresco reuse it when the header image is reloaded.
            PipelineDraweeControllerBuilder controllerBuilder = Fresco.newDraweeControllerBuilder().setImageRequest(imageRequest).setOldController(mPhoto.getController());
            DraweeController controller = controllerBuilder.setControllerListener(mPhoto.getListener()).setAutoPlayAnimations(true).build();
            mPhoto.setController(controller);

            ((TextView) headerView.findViewById(R.id.name)).setText(concertData.title);
            ((TextView) headerView.findViewById(R.id.time)).setText(concertData.show_time);
            ((TextView) headerView.findViewById(R.id.place)).setText(concertData.location);
            ((Button) headerView.findViewById(R.id.status)).setText(PFConcertStatus.ValueOf(concertData.status).toString());
            ((Button) headerView.findViewById(R.id.status)).setBackgroundResource(PFConcertStatus.ValueOf(concertData.status).getBackgroundRes());
        }
    }

    private void loadUsers() {
        // Both requests use the tag "freshRequestTag" and are registered with putNetworkTask; only
        // the first reports to the activity's own callbacks.
        String url = PFInterface.concertTrades2Url(cid, mPage.page + 1, mPage.size, mPage.time);
        RoboSpiceInstance roboSpiceInstance =
                RoboSpiceManager.getInstance().startGetRequest(this, url, 74, "freshRequestTag", 0, this);
        putNetworkTask(roboSpiceInstance);
        url = PFInterface.concertUrl(cid);
        roboSpiceInstance =
                RoboSpiceManager.getInstance().startGetRequest(this, url, 74, "freshRequestTag", 0, new RoboSpiceInterface() {
                            @Override
                            public void onRequestSuccess(final RoboSpiceInstance instance, final String msg, final String curTS) {
                                // The reply handling is posted to the UI thread because it writes
                                // to the header views.
                                PFConcertTeacherDetailActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Log.i(TAG, "size = " + curTS);
                                        Log.i(TAG, "size = " + msg);
                                        dismissLoadingDialog();
                                        try {
                                            JSONObject obj = new JSONObject(msg);
                                            int errorCode = obj.optInt("errorCode");
                                            if (errorCode == 0) {
                                                // The concert body is applied only when the reply's
                                                // tag matches the tag this request was started with.
                                                if (instance.getTag().equalsIgnoreCase("freshRequestTag")) {
                                                    Gson gson = new Gson();

                                                    if (!obj.isNull("concert")) {
                                                        // The parsed bean replaces concertData, so later
                                                        // header refreshes use the server's copy instead of
                                                        // the one passed in the intent.
                                                        concertData = gson.fromJson(obj.optJSONObject("concert").toString(), PFConcertDetailActivity.Bean.class);
                                                        refreshConcert();
                                                        ((TextView) headerView.findViewById(R.id.support_num)).setText("报名的人(" + concertData.support_num + ")");
                                                    }
                                                }
                                            } else {
                                                // Inside this anonymous callback the unqualified
                                                // call resolves to its own empty onRequestFailed
                                                // below, not the activity's, so the list indicator
                                                // is not stopped here.
                                                onRequestFailed(instance, curTS);
                                                Log.i("PFConcertTeacherDetailActivity", "errorDetail");
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                            }

                            @Override
                            public void onRequestFailed(RoboSpiceInstance instance, String curTS) {

                            }
                        }
                );
        putNetworkTask(roboSpiceInstance);

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Log.i("PFConcertTeacherDetailActivity", "Item Click " + position);
        // Position 0 is the pull-to-refresh header, 1 the concert header, trades start at 2
        if(position == 1){
            // Position 1 is the concert header, which opens the concert by cid, set from the
            // intent.
            startActivity(PFConcertDetailActivity.createActivity(this,cid));
        } else if(position > 1) {
            // The two header rows shift the trades down by two; for example, position 3 reads
            // dataArray index 1.
            Trades trade = (Trades)mPage.dataArray.get(position - 2);
            // Trades that carry only a gift user open nothing, because the profile needs user_id
            // and a nickname.
            if (trade.user != null) {
                startActivity(PersonalInfoActivity.createActivity(this, Integer.valueOf(trade.user_id), trade.user.nickname));
            }
        }

    }

    /**
     * Caches the row views on the convertView tag so reused rows skip inflating.
     */
    class SupportUserHolder {
        InstrumentedDraweeView photo;
        TextView status;
        TextView name;
        TextView num;
        TextView numChild;
    }

    /**
     * Gson fills these fields by matching the JSON key names, so renaming a field breaks parsing;
     * quantities arrive as strings.
     */
    class Trades {
        public String checkin;
        public String id;
        public User user;
        public PFConcertTradeDetailsActivity.GiftUser giftUser;
        public String quantity;
        public String quantity_child;

        public boolean isChildEnable() {
            // An empty value or a value of 0 or less hides the child-ticket label; "2" shows it. A
            // non-numeric value makes Integer.valueOf throw.
            return !TextUtils.isEmpty(quantity_child) && Integer.valueOf(quantity_child) > 0;
        }

        public String user_id;
    }

    /**
     * Buyer profile parsed from a trade's "user" object; nickname and portrait feed the row, and
     * nickname feeds the profile screen.
     */
    class User {
        public String birthday;
        public String gender;
        public String id;
        public String portrait;
        public String nickname;
        public String is_teacher;
    }

    /**
     * The row count comes straight from mPage.dataArray; getItem and getItemId return placeholders
     * because onItemClick reads mPage itself.
     */
    private class SupportUsersAdapter extends BaseAdapter {
        LayoutInflater mInflater = LayoutInflater.from(getApplicationContext());

        public SupportUsersAdapter() {
        }

        public int getCount() {
            return mPage.dataArray.size();
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }

        public View getView(int position, View convertView, ViewGroup parent) {

            SupportUserHolder holder;
            // A recycled view without a holder tag is inflated fresh instead of being reused.
            if (convertView != null && convertView.getTag() != null) {
                holder = (SupportUserHolder) convertView.getTag();
            } else {
                convertView = mInflater.inflate(R.layout.layout_support_user_item, null);
                holder = new SupportUserHolder();
                convertView.setTag(holder);
            }
            // The views are looked up again on every bind, even when the holder is reused.
            holder.photo = (InstrumentedDraweeView) convertView.findViewById(R.id.photo);
            holder.name = (TextView) convertView.findViewById(R.id.name);
            holder.num = (TextView) convertView.findViewById(R.id.num);
            holder.numChild = (TextView) convertView.findViewById(R.id.num_child);
            holder.status = (TextView) convertView.findViewById(R.id.checkin);
            Trades information = (Trades) mPage.dataArray.get(position);

            if (information.user != null) {
                holder.name.setText(information.user.nickname);
            } else {
                // Rows without a user fall back to giftUser for the name, and again for the
                // portrait below.
                holder.name.setText(information.giftUser.getName());
            }
            holder.num.setText("门票: " + information.quantity);
            boolean childIsenable = information.isChildEnable();
            if (childIsenable) {
                holder.numChild.setText("儿童票: " + information.quantity_child);
            } else {
                holder.numChild.setText("");
            }
            // Only the exact value "0" (in any case) shows the gray not-checked-in state; any
            // other value shows the green checked-in state.
            if (information.checkin.equalsIgnoreCase("0")) {
                holder.status.setText("未签到");
                holder.status.setBackgroundResource(R.drawable.shape_status_gray_bg);
            } else {
                holder.status.setText("已签到");
                holder.status.setBackgroundResource(R.drawable.shape_status_green_bg);
            }
            InstrumentedDraweeView mPhoto = holder.photo;
            // The portrait is requested at the same square size as the header photo.
            int photoW = (int) getResources().getDimension(R.dimen.photo_vactor_size_normal);
            String strUrl;
            if(information.user != null) {
                strUrl = PFInterface.imageAttachmentUrl(information.user.portrait, new PFInterface.Size(photoW, photoW));
            }else{
                strUrl = PFInterface.imageAttachmentUrl(information.giftUser.getPortrait(), new PFInterface.Size(photoW, photoW));
            }
            ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(Uri.parse(strUrl)).build();
            PipelineDraweeControllerBuilder controllerBuilder = Fresco.newDraweeControllerBuilder().setImageRequest(imageRequest).setOldController(mPhoto.getController());
            DraweeController controller = controllerBuilder.setControllerListener(mPhoto.getListener()).setAutoPlayAnimations(true).build();
            mPhoto.setController(controller);

            return convertView;
        }
    }
}
