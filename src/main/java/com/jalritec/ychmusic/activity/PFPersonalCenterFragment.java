/*
 * Shows the signed-in user's personal center as a pull-to-refresh list made of a profile row, a
 * balance row with order buttons, and icon rows that open further screens. A pull, the deferred
 * refresh posted from init, or a login broadcast puts in the member adapter, reloads account data
 * and requests the gift and teacher summaries. A successful teacher summary then swaps in the
 * teacher adapter and the teacher click listener. Both adapters and both click listeners read the
 * shared isshowConcert flag to map list positions to array indices. The broadcast receivers
 * registered in init only redraw or reload the list, and onDestroy unregisters each of them.
 */
package com.jalritec.ychmusic.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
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
import com.jalritec.common.PFHeader;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.ychmusic.BaseFragment;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity2.PFGoodsOrderActivity;
import com.jalritec.ychmusic.activity2.PFInviteActivity;
import com.jalritec.ychmusic.activity2.PFMoneyActivity;
import com.jalritec.ychmusic.activity2.PFOfficialApplyActivity;
import com.jalritec.ychmusic.activity2.PFOrderActivity;
import com.jalritec.ychmusic.activity2.classroom.PFWeikeTradesActivity;
import com.jalritec.ychmusic.activity2.concert.PFConcertTradesActivity;
import com.jalritec.ychmusic.activity2.record.PFWorksActivity;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the member list's item click listener, the pull-to-refresh listener, and the click
 * listener for the four order buttons on the balance row, so one instance handles all three event
 * sources.
 */
public class PFPersonalCenterFragment extends BaseFragment implements AdapterView.OnItemClickListener, PullToRefreshBase.OnRefreshListener<ListView>, View.OnClickListener{
    private PFHeader mHeaderLayout;
    private PullToRefreshListView mListView;
    private BaseAdapter mAdapter;
    /**
     * Set to true only when a teacher summary response holds a teacher, and reset to false on
     * every refresh or login; onClick passes its value at click time to three of the trade
     * screens.
     */
    private boolean isTeacher;
    /**
     * Holds the teacher object parsed from the latest successful teacher summary.
     */
    private PersonalInfoActivity.Teacher teacher;
    /**
     * Replaced as a whole by each successful gift summary response.
     */
    private ArrayList<PersonalInfoActivity.FlowerBean> gifts;
    /**
     * When false, both adapters show one row fewer and shift icon rows by one index, and the click
     * listeners shift the same way; every assignment in this class sets it to true.
     */
    private boolean isshowConcert = true;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment machinery attaches the returned view itself;
        // container only supplies layout parameters.
        return inflater.inflate(R.layout.activity_personalcenter, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initAdapter calls setAdapter on mListView, which initViews assigns, so initViews must
        // have run before this point or this line fails with a null list.
        initAdapter();
    }

    @Override
    protected void initViews() {
        // Both header buttons are hidden, so the header shows only the title.
        mHeaderLayout = (PFHeader) getView().findViewById(R.id.chatlist_header);
        mHeaderLayout.getmLeftBtn().setVisibility(View.GONE);
        mHeaderLayout.getmRightBtn().setVisibility(View.GONE);
        mHeaderLayout.setDefaultTitle("个人中心", "");
        mListView = (PullToRefreshListView)getView().findViewById(R.id.chatlist_listview);
    }

    @Override
    protected void initEvents() {
        // The member listener is set on the inner ListView here; the later adapter swaps set it
        // through mListView instead.
        mListView.getRefreshableView().setOnItemClickListener(this);
        mListView.setOnRefreshListener(this);
    }

    @Override
    protected void init() {
        // The refresh spinner is stopped only by PropertyReveiver, on the property-loaded
        // broadcast.
        AccountInfoManager.sharedManager().reloadUserProperty();
        // One receiver covers two actions, location loaded and system config loaded, because both
        // lead to the same redraw.
        mLocationReceiver = new LocationReceiver();
        IntentFilter dlf = new IntentFilter();
        dlf.addAction("NOTIFICATION_DEVICE_LOCATION_LOADED");
        dlf.addAction("NOTIFICATION_SYS_CONFIG_LOADED");
        getActivity().registerReceiver(mLocationReceiver, dlf);
        // Each receiver created here, and the one created at field initialisation, is unregistered
        // in onDestroy, so a receiver added here needs a matching removal there.
        mReveiver = new PropertyReveiver();
        IntentFilter rf = new IntentFilter("NOTIFICATION_PROPERTY_SUC");
        getActivity().registerReceiver(mReveiver, rf);

        mLoginReceiver = new LoginReceiver();
        IntentFilter lf = new IntentFilter("NOTIFICATION_USER_LOG_IN");
        getActivity().registerReceiver(mLoginReceiver, lf);

        mTeacherReceiver = new TeacherReceiver();
        IntentFilter tf = new IntentFilter("NOTIFICATION_COURSE_MODIFY");
        getActivity().registerReceiver(mTeacherReceiver, tf);

        getActivity().registerReceiver(locationChangeReceiver, new IntentFilter("NOTIFICATION_LOCATION_CHANGE"));

        // A zero delay still defers the first refresh to a later pass of the main-thread message
        // loop, after init has returned.
        new Handler().postDelayed(new Runnable(){
            @Override
            public void run() {
                mListView.setRefreshing();
                // the served PullToRefresh does not call the refresh listener from setRefreshing
                onRefresh(mListView);
            }

        }, 0);

    }


    /**
     * Requests the teacher summary for the logged-in user and, if it names a teacher, switches the
     * list to the teacher layout; it never switches back to the member layout.
     */
    private void loadTeahSumary(){
        String requestUrl = PFInterface.teacherSummary(AccountInfoManager.sharedManager().loginUserId());
        // The request is handed to putNetworkTask, and its numeric and tag arguments are passed
        // through unchanged to RoboSpiceManager.
        this.putNetworkTask(RoboSpiceManager.getInstance().startGetRequest(this.getActivity(), requestUrl, 74,
                "loadRequestTag", 0, new RoboSpiceInterface() {
                    @Override
                    public void onRequestSuccess(RoboSpiceInstance request, String responseContent,String requestUrl) {
                        try {
                            JSONObject objRequest = new JSONObject(responseContent);
                            // optInt returns 0 when the key is missing or not a number, so a
                            // response without errorCode also takes the success branch.
                            int errorCode = objRequest.optInt("errorCode");
                            if (errorCode == 0) {
                                // isNull is true both for a missing key and for JSON null, and in
                                // either case the current adapter and isTeacher stay as they are.
                                if(!objRequest.isNull("teacher")){
                                    isTeacher = true;
                                    Gson gson = new Gson();
                                    teacher = gson.fromJson((objRequest.optJSONObject("teacher").toString()), new TypeToken<PersonalInfoActivity.Teacher>() {}.getType());
                                    // A new adapter is built on each success, so it loads the
                                    // teacher string and icon arrays afresh and reads
                                    // isshowConcert whenever the list asks for a count.
                                    mAdapter = new TeacherAdapter();
                                    mListView.setAdapter(mAdapter);
                                    mListView.setOnItemClickListener(teachItemClickListener);
                                }
                            }
                        } catch (JSONException e) {
                            // Malformed JSON is only logged, which leaves the list on whatever
                            // adapter it had.
                            e.printStackTrace();
                        }
                    }

                    // A failed request leaves the current adapter in place; on a refresh that is
                    // the member layout.
                    @Override
                    public void onRequestFailed(RoboSpiceInstance request, String url) {

                    }

                }));
    }
    /**
     * Loads the gift summary and starts the teacher summary request right after it, so both
     * requests run at the same time.
     */
    private void loadContacts() {
        // Sets the flag before any response arrives, so the adapters count and index rows with it
        // set.
        isshowConcert = true;

        String requestUrl = PFInterface.giftSummaryUrl(AccountInfoManager.sharedManager().loginUserId());
        this.putNetworkTask(RoboSpiceManager.getInstance().startGetRequest(this.getActivity(), requestUrl, 74,
                "loadRequestTag", 0, new RoboSpiceInterface() {
                    @Override
                    public void onRequestSuccess(RoboSpiceInstance request, String responseContent,String requestUrl) {
                        try {
                            JSONObject objRequest = new JSONObject(responseContent);
                            int errorCode = objRequest.optInt("errorCode");
                            if (errorCode == 0) {
                                Gson gson = new Gson();
                                if(!objRequest.isNull("gifts")){
                                    // notifyDataSetChanged goes to whichever adapter mAdapter
                                    // holds when this response lands, which is the teacher adapter
                                    // if the teacher summary answered first.
                                    gifts = gson.fromJson((objRequest.optJSONArray("gifts").toString()), new TypeToken<ArrayList<PersonalInfoActivity.FlowerBean>>() {}.getType());
                                    mAdapter.notifyDataSetChanged();
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onRequestFailed(RoboSpiceInstance request, String url) {
                    }

                }));
        // The teacher summary request does not wait for the gift response, so the two callbacks
        // can arrive in either order.
        loadTeahSumary();//加载老师资料
    }

    @Override
    public void onClick(View v) {
        // Handles the four order buttons that both adapters wire on the balance row; any other
        // view id is ignored.
        int id = v.getId();
        if(id == R.id.btn_concert){
            // Concert, micro-lesson and lesson orders receive isTeacher, while the goods order
            // screen starts without it.
            startActivity(new Intent(PFConcertTradesActivity.createActivity(getActivity(),isTeacher)));
        }else if(id == R.id.btn_weike){
            startActivity(new Intent(PFWeikeTradesActivity.createActivity(getActivity(),isTeacher)));
        }else if(id == R.id.btn_lesson){
            startActivity(PFOrderActivity.createActivity(getActivity(),isTeacher));
        }else if(id == R.id.btn_goods){
            startActivity(new Intent(getActivity(),PFGoodsOrderActivity.class));
        }
    }

    class LocationReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Resets the flag and redraws, so getCount and every row's index are computed again.
            isshowConcert = true;
            mAdapter.notifyDataSetChanged();//刷新
        }
    }

    private  class LocationChangeReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
            // Reacts to the location-change broadcast in the same way as LocationReceiver.
            isshowConcert = true;
            mAdapter.notifyDataSetChanged();//刷新
        }
    }

    class PropertyReveiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // This is the only place the pull-to-refresh spinner is stopped, so a refresh ends
            // when the property-loaded broadcast arrives.
            mAdapter.notifyDataSetChanged();
            mListView.onRefreshComplete();
        }
    }
    LocationReceiver mLocationReceiver;
    public PropertyReveiver mReveiver;
    private LoginReceiver mLoginReceiver;
    private TeacherReceiver mTeacherReceiver;
    /**
     * Created when the fragment is constructed, unlike the other receivers, which init creates.
     */
    private LocationChangeReceiver locationChangeReceiver = new LocationChangeReceiver();
    class LoginReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Follows the same steps as onRefresh except that the user profile is not reloaded and
            // the spinner is not started.
            isTeacher = false;
            mAdapter = new PersonAdapter();
            mListView.setAdapter(mAdapter);
            mListView.setOnItemClickListener(PFPersonalCenterFragment.this);
            AccountInfoManager.sharedManager().reloadUserProperty();
            loadContacts();
        }
    }

    class TeacherReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
            // Reloads only the teacher summary: the adapter is swapped when the response holds a
            // teacher and otherwise stays as it is.
            loadTeahSumary();
        }
    }
    @Override
    public void onDestroy() {
        // Unregistering a receiver that is not registered throws IllegalArgumentException, so this
        // list must match the registrations in init exactly.
        getActivity().unregisterReceiver(mReveiver);
        getActivity().unregisterReceiver(mLoginReceiver);
        getActivity().unregisterReceiver(mTeacherReceiver);
        getActivity().unregisterReceiver(mLocationReceiver);
        getActivity().unregisterReceiver(locationChangeReceiver);
        super.onDestroy();
    }

    /**
     * Puts in the member adapter before any data is loaded, so the list has rows to show while the
     * first refresh runs.
     */
    private void initAdapter() {
        mAdapter = new PersonAdapter();
        mListView.setAdapter(mAdapter);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Member clicks: positions from the listener are one above the adapter row, so the switch
        // works on p - 1, and the property row (row 1) has no case because its buttons handle
        // their own taps.
        Intent it =null;
        int p = position;
        // The first two rows never shift; when isshowConcert is false, later rows shift up by one
        // so they keep the same case numbers. For example, with the flag true a tap at position 4
        // gives p = 4 and case 3, the invite screen.
        if(isshowConcert || position - 1 <= 1){
            p =  position;
        }else{
            p = position + 1;
        }
        switch (p - 1) {
            case 0:
                it = PersonalInfoActivity.createActivity(getActivity(),AccountInfoManager.sharedManager().loginUserId(), AccountInfoManager.sharedManager().loginUserNickname());
                break;
            case 2://作品管理
                it = new Intent(PFWorksActivity.createActivity(getActivity(), AccountInfoManager.sharedManager().loginUserId(), AccountInfoManager.sharedManager().loginUserNickname()));
                break;
            case 3://我的邀请
                it = new Intent(getActivity(), PFInviteActivity.class);
                break;
            case 4:
                it = new Intent(getActivity(), PFOfficialApplyActivity.class);
                break;
            case 5:
                it = new Intent(getActivity(), PFSettingActivity.class);
                break;
        }
        // Rows without a case, such as the balance row, start nothing.
        if (it != null) {
            startActivity(it);
        }
    }

    @Override
    public void onRefresh(PullToRefreshBase<ListView> refreshView) {
        // A pull resets the teacher flag with the member layout, as a new login does, and reloads
        // property, profile, gifts and the teacher summary, which brings the teacher layout back.
        isTeacher = false;
        mAdapter = new PersonAdapter();
        mListView.setAdapter(mAdapter);
        // Sets the member click listener back, replacing the teacher listener that an earlier
        // teacher summary may have installed.
        mListView.setOnItemClickListener(PFPersonalCenterFragment.this);
        AccountInfoManager.sharedManager().reloadUserProperty();
        AccountInfoManager.sharedManager().reloadUserProfile();
        loadContacts();
    }

    /**
     * Teacher click mapping: it matches the member mapping but inserts lesson management at row 2,
     * which moves works, invite, official apply and settings down by one.
     */
    private AdapterView.OnItemClickListener teachItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            Intent it = null;

            int p = position;
            // The shift works as in the member listener: positions up to 2 stay, and later ones
            // move by one when the flag is false.
            if(isshowConcert || position - 1 <= 1){
                p =  position;
            }else{
                p = position + 1;
            }
            // For example, a tap at position 4 with the flag true gives case 3, works management,
            // where the member list would open the invite screen.
            switch (p - 1){
                case 0:
                    it = PersonalInfoActivity.createActivity(getActivity(),AccountInfoManager.sharedManager().loginUserId(),AccountInfoManager.sharedManager().loginUserNickname());
                    break;
                case 2://课程管理
                    it = new Intent(getActivity(), PFLessonManageActivity.class);
                    break;
                case 3://作品管理
                    it = new Intent(PFWorksActivity.createActivity(getActivity(),AccountInfoManager.sharedManager().loginUserId(), AccountInfoManager.sharedManager().loginUserNickname()));
                    break;
                case 4://我的邀请
                    it = new Intent(getActivity(), PFInviteActivity.class);
                    break;
                case 5:
                    it = new Intent(getActivity(),PFOfficialApplyActivity.class);
                    break;
                case 6:
                    it = new Intent(getActivity(), PFSettingActivity.class);
                    break;
            }

            if(it != null){
                startActivity(it);
            }

        }
    };

    /**
     * Member row adapter: row 0 is the profile, row 1 the balance row, and each later row shows an
     * icon and a title taken from the member arrays.
     */
    class PersonAdapter extends BaseAdapter{
        /**
         * These fields are filled at construction through getResources and getActivity, so the
         * adapter can only be built while the fragment is attached to its activity.
         */
        String[] itemsString = getResources().getStringArray(R.array.personal_item_string);
        TypedArray itemIcon = getResources().obtainTypedArray(R.array.personal_item_icon);
        LayoutInflater mInflater = LayoutInflater.from(getActivity());
        @Override
        public int getCount() {
            // The row count follows the string array: with 7 titles the list shows 7 rows, or 6
            // when isshowConcert is false.
            return itemsString.length + (isshowConcert ? 0 : -1);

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
        public int getViewTypeCount() {
            // Three view types, for the profile, balance and icon rows, match the values
            // getItemViewType returns, which lets the ListView recycle rows by type.
            return 3;
        }

        @Override
        public int getItemViewType(int position) {
            // Positions 0 and 1 map to their own types and every other position to type 2, so
            // position 3 gives type 2.
            if(position < 0){
                return 2;
            }
            if(position > 1){
                return 2;
            }
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            PropertyHolder propertyHolder = null;
            PersonItemHolder holder = null;
            IconItemHolder iconItemHolder = null;
            int type = getItemViewType(position);
            // The type uses the raw position while p, the index into the arrays and switch cases,
            // moves up by one when the flag is false.
            int p = position;
            if(isshowConcert){
                p =  position;
            }else{
                p = position + 1;
            }
            // A recycled view with no tag is inflated again like a new one, so the holder casts
            // below only see tags set here.
            if (convertView == null || convertView.getTag() == null) {
                switch (type){
                    case 0:
                        convertView = mInflater.inflate(R.layout.list_item_personal, null);
                        holder = new PersonItemHolder();
                        convertView.setTag(holder);
                        holder.photo = (InstrumentedDraweeView) convertView.findViewById(R.id.photo);
                        holder.title = (TextView) convertView.findViewById(R.id.title);
                        holder.subTitle = (TextView) convertView.findViewById(R.id.subtitle);
                        break;
                    case 1:
                        convertView = mInflater.inflate(R.layout.list_person_property, null);
                        propertyHolder = new PropertyHolder();
                        propertyHolder.moneyButton = (RelativeLayout) convertView.findViewById(R.id.money_button);
                        propertyHolder.coinButton = (RelativeLayout) convertView.findViewById(R.id.coin_button);
                        propertyHolder.leftCoin = (TextView) convertView.findViewById(R.id.left_coin);
                        propertyHolder.leftMoney = (TextView)convertView.findViewById(R.id.left_money);
                        propertyHolder.goods = convertView.findViewById(R.id.btn_goods);
                        propertyHolder.concert = convertView.findViewById(R.id.btn_concert);
                        propertyHolder.weike = convertView.findViewById(R.id.btn_weike);
                        propertyHolder.lesson = convertView.findViewById(R.id.btn_lesson);
                        convertView.setTag(propertyHolder);
                        break;
                    default:
                        convertView = mInflater.inflate(R.layout.list_iconitem_personal, null);
                        iconItemHolder = new IconItemHolder();
                        convertView.setTag(iconItemHolder);
                        iconItemHolder.title = (TextView) convertView.findViewById(R.id.title);
                        iconItemHolder.subTitle = (TextView) convertView.findViewById(R.id.subtitle);
                        iconItemHolder.icon = (ImageView) convertView.findViewById(R.id.photo);
                        break;
                }
            } else {
                // The cast relies on the ListView passing back only views of the same type, which
                // holds because getViewTypeCount and getItemViewType agree.
                if(type == 0){
                    holder = (PersonItemHolder) convertView.getTag();
                }else if(type == 1){
                    propertyHolder = (PropertyHolder) convertView.getTag();
                }else{
                    iconItemHolder = (IconItemHolder) convertView.getTag();
                }
            }
            if(type == 0){
                // Style and text are set on every bind because the row may be reused.
                holder.title.setTypeface(Typeface.DEFAULT_BOLD);
                holder.title.setTextColor(getResources().getColor(R.color.black_deep));
                holder.title.setText(AccountInfoManager.sharedManager().loginUserNickname());

                holder.photo.setVisibility(View.VISIBLE);
                InstrumentedDraweeView draweeView = holder.photo;
                // The portrait request is built only when the view has no controller yet, so a
                // reused view keeps the image it loaded first.
                if (draweeView.getController() == null) {
                    int emotionSize = (int) getResources().getDimension(R.dimen.photo_vactor_size_normal);
                    ImageRequest request = ImageRequestBuilder
                            .newBuilderWithSource(Uri.parse(PFInterface.imageAttachmentUrl(AccountInfoManager.sharedManager().loginUserPortrait(), new PFInterface.Size(emotionSize, emotionSize))))
                            .build();
                    DraweeController Controller = Fresco.newDraweeControllerBuilder()
                            .setImageRequest(request)
                            .setOldController(draweeView.getController())
                            .setControllerListener(draweeView.getListener())
                            .setAutoPlayAnimations(true)
                            .build();
                    draweeView.setController(Controller);
                }
                // Stores p under a key equal to the view's id; keyed tags need a resource id,
                // which the layout id is.
                draweeView.setTag(draweeView.getId(), p);
            }else if(type == 1){
                // The listeners are set again on each bind, so a reused balance row always opens
                // the current fragment's screens.
                propertyHolder.moneyButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivity(new Intent(PFPersonalCenterFragment.this.getActivity(),PFMoneyActivity.class));
                    }
                });
                propertyHolder.coinButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivity(new Intent(PFPersonalCenterFragment.this.getActivity(),PFInsertCoinActivity.class));
                    }
                });
                propertyHolder.lesson.setOnClickListener(PFPersonalCenterFragment.this);
                propertyHolder.concert.setOnClickListener(PFPersonalCenterFragment.this);
                propertyHolder.weike.setOnClickListener(PFPersonalCenterFragment.this);
                propertyHolder.goods.setOnClickListener(PFPersonalCenterFragment.this);
                propertyHolder.leftCoin.setText(String.valueOf(AccountInfoManager.sharedManager().userPropertyCoin()));
                // The balance is shown with two decimals, so 12.5 becomes "12.50" followed by the
                // yuan sign.
                String rmbStr = String.format("%.2f", AccountInfoManager.sharedManager().userPropertyRMB());
                propertyHolder.leftMoney.setText(rmbStr + "元");
            }else{
                // Title and icon both come from index p, so each array must have more entries than
                // the largest p this adapter can reach.
                iconItemHolder.title.setText(itemsString[p]);
                // The subtitle is hidden by a transparent colour by default, and only the rows
                // named in the switch below make it visible again.
                iconItemHolder.subTitle.setTextColor(Color.TRANSPARENT);
                iconItemHolder.title.setTypeface(Typeface.DEFAULT);
                iconItemHolder.title.setTextColor(getResources().getColor(R.color.black_deep));
                if(iconItemHolder.icon != null){
                    iconItemHolder.icon.setImageDrawable(itemIcon.getDrawable(p));
                }
                switch (p){
                    case 5:
                        iconItemHolder.subTitle.setTextColor(getResources().getColor(R.color.black_light));
                        String string_set = "手机绑定";
                        String phoneNum = AccountInfoManager.sharedManager().loginUserPhoneNum();
                        // An empty or null phone number shows the phone-binding prompt, while a
                        // bound number leaves the subtitle blank.
                        if(!TextUtils.isEmpty(phoneNum)){
                            string_set = "";
                        }
                        iconItemHolder.subTitle.setText(string_set);
                        break;
                    case 4:
                        iconItemHolder.subTitle.setTextColor(getResources().getColor(R.color.black_light));
                        String string_official = "老师认证、申请演出";
                        iconItemHolder.subTitle.setText(string_official);
                        break;
                }

                // These rows get a top gap the height of an empty cell; the first icon row gets it
                // only when the flag is true.
                if ((p == 2 && isshowConcert) || p == 6) {
                    convertView.setPadding(0, (int)getResources().getDimension(R.dimen.list_empty_cell), 0, 0);
                } else {
                    // The padding is reset because a reused view may still carry the gap from
                    // another row.
                    convertView.setPadding(0, 0, 0, 0);
                }
            }

            return convertView;
        }
    }

    /**
     * Holds the views of the profile row so that a reused view needs no further lookups.
     */
    class PersonItemHolder {
        TextView title;
        TextView subTitle;
        InstrumentedDraweeView photo;
    }

    /**
     * Holds the balance labels and the six tappable areas of the balance row; the four order
     * buttons are sent to the fragment's onClick.
     */
    class PropertyHolder{
        RelativeLayout moneyButton;
        RelativeLayout coinButton;
        View goods;
        View concert;
        View weike;
        View lesson;
        TextView leftCoin;
        TextView leftMoney;
    }

    /**
     * Holds the views of an icon row; icon may be null, which is why getView checks it before
     * setting a drawable.
     */
    class IconItemHolder{
        TextView title;
        TextView subTitle;
        ImageView icon;
    }

    /**
     * Teacher row adapter: it works like the member adapter but reads the teacher arrays, so the
     * indices for settings, official apply and the second gap are one higher.
     */
    class TeacherAdapter extends BaseAdapter {
        String[] itemsString = getResources().getStringArray(R.array.teacher_item_string);
        TypedArray itemIcon = getResources().obtainTypedArray(R.array.teacher_item_icon);
        LayoutInflater mInflater = LayoutInflater.from(getActivity());

        @Override
        public int getCount() {
            // The row count follows the same rule as the member adapter, here applied to the
            // length of the teacher string array.
            return itemsString.length + (isshowConcert ? 0 : -1);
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
        public int getViewTypeCount() {
            return 3;
        }

        @Override
        public int getItemViewType(int position) {
            // Positions 0 and 1 map to their own types and every other position to type 2, as in
            // the member adapter.
            if(position < 0){
                return 2;
            }
            if(position > 1){
                return 2;
            }
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            PropertyHolder propertyHolder = null;
            PersonItemHolder holder = null;
            IconItemHolder iconItemHolder = null;
            int type = getItemViewType(position);
            // The same shift as in the member adapter: with the flag false, position 2 reads index
            // 3.
            int p = isshowConcert ? position : position + 1;
            // A recycled view with no tag is inflated again, so the holder casts below only see
            // tags set here.
            if (convertView == null || convertView.getTag() == null) {
                switch (type){
                    case 0:
                        convertView = mInflater.inflate(R.layout.list_item_personal, null);
                        holder = new PersonItemHolder();
                        convertView.setTag(holder);
                        holder.photo = (InstrumentedDraweeView) convertView.findViewById(R.id.photo);
                        holder.title = (TextView) convertView.findViewById(R.id.title);
                        holder.subTitle = (TextView) convertView.findViewById(R.id.subtitle);
                        break;
                    case 1:
                        convertView = mInflater.inflate(R.layout.list_person_property, null);
                        propertyHolder = new PropertyHolder();
                        propertyHolder.moneyButton = (RelativeLayout) convertView.findViewById(R.id.money_button);
                        propertyHolder.coinButton = (RelativeLayout) convertView.findViewById(R.id.coin_button);
                        propertyHolder.leftCoin = (TextView) convertView.findViewById(R.id.left_coin);
                        propertyHolder.leftMoney = (TextView)convertView.findViewById(R.id.left_money);
                        propertyHolder.goods = convertView.findViewById(R.id.btn_goods);
                        propertyHolder.concert = convertView.findViewById(R.id.btn_concert);
                        propertyHolder.weike = convertView.findViewById(R.id.btn_weike);
                        propertyHolder.lesson = convertView.findViewById(R.id.btn_lesson);
                        convertView.setTag(propertyHolder);
                        break;
                    default:
                        convertView = mInflater.inflate(R.layout.list_iconitem_personal, null);
                        iconItemHolder = new IconItemHolder();
                        convertView.setTag(iconItemHolder);
                        iconItemHolder.title = (TextView) convertView.findViewById(R.id.title);
                        iconItemHolder.subTitle = (TextView) convertView.findViewById(R.id.subtitle);
                        iconItemHolder.icon = (ImageView) convertView.findViewById(R.id.photo);
                        break;
                }
            } else {
                if(type == 0){
                    holder = (PersonItemHolder) convertView.getTag();
                }else if(type == 1){
                    propertyHolder = (PropertyHolder) convertView.getTag();
                }else{
                    iconItemHolder = (IconItemHolder) convertView.getTag();
                }
            }
            if(type == 0){
                holder.title.setTypeface(Typeface.DEFAULT_BOLD);
                holder.title.setTextColor(getResources().getColor(R.color.black_deep));
                holder.title.setText(AccountInfoManager.sharedManager().loginUserNickname());

                holder.photo.setVisibility(View.VISIBLE);
                InstrumentedDraweeView draweeView = holder.photo;
                // As in the member adapter, the portrait is loaded only for a view that has no
                // controller yet.
                if (draweeView.getController() == null) {
                    int emotionSize = (int) getResources().getDimension(R.dimen.photo_vactor_size_normal);
                    ImageRequest request = ImageRequestBuilder
                            .newBuilderWithSource(Uri.parse(PFInterface.imageAttachmentUrl(AccountInfoManager.sharedManager().loginUserPortrait(), new PFInterface.Size(emotionSize, emotionSize))))
                            .build();
                    DraweeController Controller = Fresco.newDraweeControllerBuilder()
                            .setImageRequest(request)
                            .setOldController(draweeView.getController())
                            .setControllerListener(draweeView.getListener())
                            .setAutoPlayAnimations(true)
                            .build();
                    draweeView.setController(Controller);
                }
                draweeView.setTag(draweeView.getId(), p);
            }else if(type == 1){
                propertyHolder.moneyButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivity(new Intent(PFPersonalCenterFragment.this.getActivity(),PFMoneyActivity.class));
                    }
                });
                propertyHolder.coinButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivity(new Intent(PFPersonalCenterFragment.this.getActivity(),PFInsertCoinActivity.class));
                    }
                });
                propertyHolder.lesson.setOnClickListener(PFPersonalCenterFragment.this);
                propertyHolder.concert.setOnClickListener(PFPersonalCenterFragment.this);
                propertyHolder.weike.setOnClickListener(PFPersonalCenterFragment.this);
                propertyHolder.goods.setOnClickListener(PFPersonalCenterFragment.this);
                // The coin count is printed as is, and the balance again with two decimals and the
                // yuan sign.
                propertyHolder.leftCoin.setText(String.valueOf(AccountInfoManager.sharedManager().userPropertyCoin()));
                String rmbStr = String.format("%.2f", AccountInfoManager.sharedManager().userPropertyRMB());
                propertyHolder.leftMoney.setText(rmbStr + "元");
            }else{
                iconItemHolder.title.setText(itemsString[p]);
                // The subtitle stays transparent except on the settings and official apply rows.
                iconItemHolder.subTitle.setTextColor(Color.TRANSPARENT);
                iconItemHolder.title.setTypeface(Typeface.DEFAULT);
                iconItemHolder.title.setTextColor(getResources().getColor(R.color.black_deep));
                if(iconItemHolder.icon != null){
                    iconItemHolder.icon.setImageDrawable(itemIcon.getDrawable(p));
                }
                // In the teacher arrays, 6 is the settings row that shows the phone-binding prompt
                // and 5 is the official apply row, each one higher than in the member adapter.
                switch (p){
                    case 6:
                        iconItemHolder.subTitle.setTextColor(getResources().getColor(R.color.black_light));
                        String string_set = "手机绑定";
                        String phoneNum = AccountInfoManager.sharedManager().loginUserPhoneNum();
                        if(!TextUtils.isEmpty(phoneNum)){
                            string_set = "";
                        }
                        iconItemHolder.subTitle.setText(string_set);
                        break;
                    case 5:
                        iconItemHolder.subTitle.setTextColor(getResources().getColor(R.color.black_light));
                        String string_official = "老师认证、申请演出";
                        iconItemHolder.subTitle.setText(string_official);
                        break;
                }
                // The gaps sit at index 2 when the flag is true and at index 7, so the second gap
                // is one index later than in the member list.
                if ((p == 2 && isshowConcert) || p == 7) {
                    convertView.setPadding(0, (int)getResources().getDimension(R.dimen.list_empty_cell), 0, 0);
                } else {
                    // The padding is reset because a reused view may still carry the gap from
                    // another row.
                    convertView.setPadding(0, 0, 0, 0);
                }
            }

            return convertView;
        }
    }

}
