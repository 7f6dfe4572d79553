/*
 * Shows the logged-in account's course trade records as paged pull-to-refresh lists. When launched
 * with the teacher flag, a ViewPager with a tab indicator holds one StudentFragment for each
 * endpoint in apis; otherwise a single StudentFragment for the userId endpoint is placed in a
 * container. Each fragment builds its request URL from its endpoint prefix, the login user id and
 * its PFPage paging state, parses the "courseTrades" JSON array into Bean records with Gson, and
 * puts the "grade" value in a rating header. Broadcasts keep the list current: an order-changed
 * broadcast replaces the matching row, and on the userId endpoint an order-added broadcast reloads
 * the list. Bean, Teacher and CourseBean are Parcelable, so a record can travel in intents and
 * broadcasts.
 */
package com.jalritec.ychmusic.activity2;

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
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RatingBar;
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
import com.jalritec.common.PFDateFormat;
import com.jalritec.common.PFHeader;
import com.jalritec.common.PFOrderStatus;
import com.jalritec.common.PFPage;
import com.jalritec.common.PFSystemTime;
import com.jalritec.config.AppConstants;
import com.jalritec.emoji.EmojiTextView;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.BaseFragment;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.PersonalInfoActivity;
import com.viewpagerindicator.TabPageIndicator;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PFOrderActivity extends BaseActivity implements PFHeader.PFHeaderListener {

    /**
     * Each prefix ends in "=" so the user id can be appended directly. Index 0 is the teacherId
     * endpoint and index 1 the userId endpoint. StudentFragment.isTeacher compares against the
     * exact text of index 0, and the pager's getCount uses apis.length, so editing this array
     * affects both.
     */
    final String[] apis = { "/course_trade/records?teacherId=", "/course_trade/records?userId=" };
    private static final String INTENT_PARAM_ISTEACHER = "INTENT_PARAM_ISTEACHER";
    private PFHeader mHeaderLayout;
    private boolean isTeacher = false;

    /**
     * Builds the launch intent; the flag picks between the two-tab pager layout and the single
     * userId list.
     */
    public static Intent createActivity(Context context, boolean isTeacher) {
        Intent intent = new Intent(context, PFOrderActivity.class);
        intent.putExtra(INTENT_PARAM_ISTEACHER, isTeacher);
        return intent;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pforder);
        Intent intent = getIntent();
        // Without the extra, isTeacher stays false and the single-list layout is used.
        if (intent.hasExtra(INTENT_PARAM_ISTEACHER)) {
            isTeacher = intent.getBooleanExtra(INTENT_PARAM_ISTEACHER, false);
        }
        // initViews must run first, because initEvents sets the listener on the header that
        // initViews looks up.
        initViews();
        initEvents();
    }

    @Override
    protected void initViews() {
        mHeaderLayout = (PFHeader) findViewById(R.id.chatlist_header);
        // The right button is hidden, which matches the empty onRightClicked.
        mHeaderLayout.getmRightBtn().setVisibility(View.GONE);
        mHeaderLayout.setDefaultTitle("课程订单", "");
        // Teacher mode shows one tab per endpoint, so a teacher sees both the teacherId and userId
        // record lists.
        if (isTeacher) {
            GoogleMusicAdapter mGoogleMusicAdapter = new GoogleMusicAdapter(getSupportFragmentManager());
            ViewPager mViewPager = (ViewPager) findViewById(R.id.pager);
            mViewPager.setAdapter(mGoogleMusicAdapter);
            TabPageIndicator mIndicator = (TabPageIndicator) findViewById(R.id.indicator);
            mIndicator.setViewPager(mViewPager);
        }else{
            // The single-list layout hides the pager and its indicator and shows the plain
            // container in their place.
            findViewById(R.id.pager).setVisibility(View.GONE);
            findViewById(R.id.indicator).setVisibility(View.GONE);
            findViewById(R.id.container).setVisibility(View.VISIBLE);
            // a recreated screen has its list back already
            if (getSupportFragmentManager().findFragmentById(R.id.container) == null) {
                // apis[1] is the userId endpoint, so this fragment lists the account's own
                // purchases.
                getSupportFragmentManager().beginTransaction().add(R.id.container, new StudentFragment(apis[1])).commit();
            }
        }
    }

    @Override
    protected void initEvents() {
        mHeaderLayout.setListener(this);
    }

    @Override
    public void onLeftClicked() {
        finish();
    }

    @Override
    public void onRightClicked() {
    }

    /**
     * Supplies one page per entry in apis; the page at a position gets the endpoint at the same
     * position.
     */
    class GoogleMusicAdapter extends FragmentPagerAdapter {
        public GoogleMusicAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return new StudentFragment(apis[position]);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles[position];
        }

        @Override
        public int getCount() {
            return apis.length;
        }

        /**
         * Filled when the adapter is constructed, from the enclosing activity's resources;
         * getPageTitle indexes it by the same position as apis, so R.array.ordertitle needs at
         * least apis.length entries.
         */
        String[] titles = getResources().getStringArray(R.array.ordertitle);

    }

    /**
     * One paged list of trade records for the endpoint held in its arguments. It loads pages with
     * GET requests, answers pull-down by reloading and pull-up by fetching more, and keeps all
     * rows in mPage.dataArray, which the adapter, the click handler and both receivers read.
     */
    public static class StudentFragment extends BaseFragment implements AdapterView.OnItemClickListener,
            PullToRefreshBase.OnRefreshListener2<ListView>, RoboSpiceInterface{

        private static final String TAG = "StudentFragment";
        /**
         * Android recreates fragments through this no-argument constructor; the endpoint then
         * comes back from the arguments bundle rather than from a field.
         */
        public StudentFragment(){
            mPage = new PFPage<Bean>();
        }
        /**
         * The endpoint goes into the arguments under "apiUrl" because, unlike plain fields,
         * arguments survive the fragment being recreated.
         */
        public StudentFragment(String type){
            this();
            Bundle b = new Bundle();
            b.putString("apiUrl", type);
            setArguments(b);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // apiUrl is read here; isTeacher and loadContacts both depend on it.
            apiUrl = getArguments().getString("apiUrl");
            View rootView = inflater.inflate(
                    R.layout.fragment_pforder, container, false);
            return rootView;
        }

        @Override
        protected void init() {
            // Every list listens for order changes, whichever endpoint it shows.
            mOrderReceiver = new OrderReceiver();
            IntentFilter reFilter = new IntentFilter("NOTIFICATION_ORDER_CHANGED");
            getActivity().registerReceiver(mOrderReceiver, reFilter);

            // Only the non-teacher endpoint listens for newly added orders.
            if(!isTeacher()){
                mOrderAddReceiver = new OrderAddReceiver();
                IntentFilter addFilter = new IntentFilter("NOTIFICATION_ORDER_ADD");
                getActivity().registerReceiver(mOrderAddReceiver, addFilter);
            }
        }

        @Override
        public void onDestroy(){
            // Unregistration repeats the isTeacher test from init, so each receiver registered
            // there is removed here; the two conditions must stay the same.
            getActivity().unregisterReceiver(mOrderReceiver);
            if(!isTeacher()){
                getActivity().unregisterReceiver(mOrderAddReceiver);
            }
            super.onDestroy();
        }

        @Override
        protected void initViews() {
            mListView = (PullToRefreshListView) findViewById(R.id.chatlist_listview);
            // BOTH lets a pull down reload from the start and a pull up fetch the next page.
            mListView.setMode(PullToRefreshBase.Mode.BOTH);
            mEmpty = findViewById(R.id.chatlist_emptyview);
            View head = getActivity().getLayoutInflater().inflate(R.layout.rating_head, null);
            AbsListView.LayoutParams params = new AbsListView.LayoutParams(
                    AbsListView.LayoutParams.MATCH_PARENT,
                    AbsListView.LayoutParams.WRAP_CONTENT);
            head.setLayoutParams(params);
            // The header is added as not selectable and sits ahead of the data rows, which is why
            // onItemClick shifts its position.
            mListView.getRefreshableView().addHeaderView(head, null, false);
            mRatingBar = (RatingBar) head.findViewById(R.id.room_ratingbar);
            mTitle = (TextView) head.findViewById(R.id.room_title);
            // The header title depends on the endpoint, using the same isTeacher test as the
            // receivers.
            if(isTeacher()){
                mTitle.setText("教学评星");
            }else{
                mTitle.setText("上课评星");
            }
        }

        @Override
        protected void initEvents() {
            // The adapter reads mPage.dataArray directly, so every change to that list is followed
            // by notifyDataSetChanged.
            mAdapter = new OrderAdapter();
            mListView.setAdapter(mAdapter);
            mListView.getRefreshableView().setOnItemClickListener(this);
            mListView.setOnRefreshListener(this);
            // The first load waits AppConstants.LIST_DELAY_LOAD_TIME, then shows the refresh
            // indicator and starts a pull-down load.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mListView.setRefreshing();
                    // the served PullToRefresh does not call the refresh listener from setRefreshing
                    onPullDownToRefresh(mListView);
                }
            }, AppConstants.LIST_DELAY_LOAD_TIME);
        }

        @Override
        public void onRequestSuccess(RoboSpiceInstance request, String msg, String errorDetail){
            try {
                JSONObject jObj = new JSONObject(msg);
                int errorCode = jObj.optInt("errorCode");
                if (errorCode == 0) { // no error
                    if(request.getTag().equalsIgnoreCase("freshRequestTag")){
                        Gson gson = new Gson();
                        if(!jObj.isNull("courseTrades")){
                            ArrayList<Bean> data = gson.fromJson(jObj.optJSONArray("courseTrades").toString(),
                                    new TypeToken<List<Bean>>() {}.getType());
                            if(request.isPreCache()){
                                // A cached reply never overwrites rows already shown.
                                if(mPage.isEmpty()){
                                    mPage.dataArray = data;
                                }
                            }else{
                                if(mPage.page == 0){
                                    mPage.dataArray = data;
                                }else{
                                    mPage.dataArray.addAll(data);
                                }
                                // step is called with the reply's "time" only when records came
                                // back, so an empty page leaves the paging state as it was for the
                                // next pull-up.
                                if(data.size() > 0){
                                    mPage.step(jObj.optLong("time"));
                                }
                            }
                        }
                        // "grade" is optional; without it the rating bar keeps its last value.
                        if(!jObj.isNull("grade")){
                            mRatingBar.setRating((float) jObj.optDouble("grade"));
                        }
                        mAdapter.notifyDataSetChanged();
                    }
                } else { // server error
                    Log.i(TAG, "errorDetail");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Only a reply whose isPreCache() is false ends the refresh indicator.
            if(!request.isPreCache()){
                mListView.onRefreshComplete();
            }
            // The empty view follows the adapter's row count after every reply, including server
            // errors and parse failures.
            mEmpty.setVisibility(mAdapter.getCount() == 0 ? View.VISIBLE : View.GONE);
        }

        @Override
        public void onRequestFailed(RoboSpiceInstance request, String errorDetail){
            // A failed request still ends the indicator, so the list never stays stuck in the
            // refreshing state.
            mListView.onRefreshComplete();
            if(request.getTag().equalsIgnoreCase("freshRequestTag")){
                mEmpty.setVisibility(mAdapter.getCount() == 0 ? View.VISIBLE : View.GONE);
            }
            mEmpty.setVisibility(mAdapter.getCount() == 0 ? View.VISIBLE : View.GONE);
        }

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view,
                                int i, long l) {
            // skip the pull-to-refresh header and the rating header
            int index = i - 1 - 1;
            Bean order = mPage.dataArray.get(index);
            // The whole Bean is passed as a Parcelable, so the detail screen gets the record
            // without a new request.
            startActivity(PFOrderDetailActivity.createActivity(getActivity(), order));
        }




        private void loadContacts() {
            // For example, with user id 42 on the userId endpoint, page 0, size 20 and time 0,
            // this gives the base URL followed by
            // "/course_trade/records?userId=42&page=1&size=20&time=0"; the page sent is always one
            // past mPage.page.
            String urlString = String.format("%s%s%d&page=%d&size=%d&time=%d", AppConstants.PLATFORM_SERVER_BASE_URL,
                    apiUrl,
                    AccountInfoManager.sharedManager().loginUserId(), mPage.page + 1, mPage.size, mPage.time);
            RoboSpiceInstance instance = RoboSpiceManager.getInstance().startGetRequest(getActivity(),
                    urlString, 74, "freshRequestTag", 0, this);
            putNetworkTask(instance);
        }

        @Override
        public void onPullDownToRefresh(PullToRefreshBase refreshView) {
            // A pull down calls fresh() on the paging state before loading; a pull up below
            // continues from the current state.
            mPage.fresh();
            loadContacts();
        }

        @Override
        public void onPullUpToRefresh(PullToRefreshBase refreshView) {
            loadContacts();
        }

         /**
          * Replaces an already listed record with the Bean from the broadcast. Both extras are
          * needed: an id of 0 or a missing order ends the method. The search parses each row's id
          * with Integer.valueOf, so a row with a non-numeric id throws NumberFormatException. An
          * order that is not listed is ignored, not added.
          */
         class OrderReceiver extends BroadcastReceiver {
               @Override
              public void onReceive(Context context, Intent intent) {
                 int orderId = 0;
                 Bean order = null;
                 if(intent.hasExtra("INTENT_PARAM_ORDER_ID")){
                     orderId =intent.getIntExtra("INTENT_PARAM_ORDER_ID", 0);
                 }
                 if (intent.hasExtra("INTENT_PARAM_ORDER")){
                     order = intent.getParcelableExtra("INTENT_PARAM_ORDER");
                 }
                 if ((order == null) || (orderId == 0)){
                        return;
                 }
                 int row = -1;
                 for(int i = 0; i < mPage.dataArray.size(); i++) {
                     // The boxed Integer is unboxed for the comparison with the int orderId, so
                     // values are compared, not references.
                     if (Integer.valueOf(mPage.dataArray.get(i).id) == orderId) {
                         row = i;
                         break;
                     }
                 }
                 if (row != -1){
                     mPage.dataArray.set(row, order);
                     mAdapter.notifyDataSetChanged();
                 }

            }
        }

        /**
         * A new order means the list must be reloaded from the start, the same way a pull down
         * does it.
         */
        class OrderAddReceiver extends BroadcastReceiver {
            @Override
            public void onReceive(Context context, Intent intent) {
                mPage.fresh();
                loadContacts();
            }
        }
        /**
         * The endpoint is compared without regard to case against the teacherId prefix in apis[0].
         */
        private boolean isTeacher(){
            return apiUrl.equalsIgnoreCase("/course_trade/records?teacherId=");
        }

        /**
         * The one shared list of rows, created in the constructor, so the adapter and receivers
         * can read it before any reply arrives.
         */
        private PFPage<Bean> mPage;
        private PullToRefreshListView mListView;
        private RatingBar mRatingBar;
        private TextView mTitle;
        private OrderReceiver mOrderReceiver;
        private OrderAddReceiver mOrderAddReceiver;
        private View mEmpty;
        private OrderAdapter mAdapter;
        /**
         * Starts empty and is set from the arguments in onCreateView.
         */
        private String apiUrl = "";


        /**
         * Binds each row of mPage.dataArray to a list_item_order view; which party's portrait and
         * profile are shown depends on the endpoint.
         */
        private class OrderAdapter extends BaseAdapter{
            LayoutInflater mInflater;
            public OrderAdapter(){
                // Inflates with the application context, so it is tied to the process, not to this
                // fragment's activity.
                mInflater = LayoutInflater.from(getActivity().getApplicationContext());
            }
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

            private class OrderItemHolder{
                public EmojiTextView name;
                public EmojiTextView about;
                public TextView old;
                public TextView price;
                public InstrumentedDraweeView photo;
            }

            @Override
            public View getView(int i, View view, ViewGroup viewGroup) {
                OrderItemHolder holder ;
                // A view with no holder tag is inflated anew, and priceText is made visible only
                // then; recycled views already have it visible.
                if (view == null || view.getTag() == null){
                    view = mInflater.inflate(R.layout.list_item_order, null);
                    view.findViewById(R.id.priceText).setVisibility(View.VISIBLE);
                    holder = new OrderItemHolder();
                    view.setTag(holder);
                } else{
                    holder = (OrderItemHolder) view.getTag();
                }
                holder.photo = (InstrumentedDraweeView)view.findViewById(R.id.photo);
                holder.name = (EmojiTextView) view.findViewById(R.id.name);
                holder.about = (EmojiTextView)view.findViewById(R.id.about);
                holder.old = (TextView) view.findViewById(R.id.age);
                holder.price = (TextView)view.findViewById(R.id.price_content);

                final Bean data = mPage.dataArray.get(i);
                holder.name.setText(data.course.title);
                holder.about.setText(PFOrderStatus.valueOf(data.status).toString());
                holder.about.setTextColor(getResources().getColor(PFOrderStatus.valueOf(data.status).getColorRes()));
                // Only ORDER status checks expiry: expire is parsed as a Long and compared with
                // PFSystemTime.sysTimeInterval(). For example, expire 1000 against a current value
                // of 2000 counts as expired and replaces the status label and colour.
                if(PFOrderStatus.valueOf(data.status) == PFOrderStatus.ORDER){
                    boolean expired = Long.valueOf(data.expire) < PFSystemTime.sysTimeInterval();
                    if(expired){
                        holder.about.setText("已过期");
                        holder.about.setTextColor(getResources().getColor(R.color.black_light));
                    }
                }
                // The price string is shown as received, with no formatting.
                holder.price.setText(data.price);
                holder.old.setText(PFDateFormat.getTime(data.create_time));
                InstrumentedDraweeView draweeView = holder.photo;
                int avatar_normal = (int) getResources()
                        .getDimension(
                                R.dimen.photo_vactor_size_normal);
                String uri = null;
                // On the teacherId endpoint each row shows the buyer's portrait and opens the
                // buyer's profile; on the other endpoint it shows the teacher. Portrait and id
                // strings are parsed with Integer.valueOf, so a non-numeric value throws
                // NumberFormatException.
                if(isTeacher()){
                    uri = PFInterface
                            .imageAttachmentUrl(
                                    Integer.valueOf(data.user.portrait),
                                    new PFInterface.Size(avatar_normal,
                                            avatar_normal));
                    draweeView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            startActivity(PersonalInfoActivity
                                    .createActivity(
                                            getActivity(),
                                            Integer.valueOf(data.user.id),
                                            data.user.nickname));
                        }
                    });

                }else{
                    uri = PFInterface
                            .imageAttachmentUrl(
                                    Integer.valueOf(data.teacher.portrait),
                                    new PFInterface.Size(avatar_normal,
                                            avatar_normal));
                    draweeView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            startActivity(PersonalInfoActivity
                                    .createActivity(
                                            getActivity(),
                                            Integer.valueOf(data.teacher.id),
                                            data.teacher.nickname));
                        }
                    });
                }
                // setOldController lets Fresco reuse the recycled view's controller, and the
                // view's own listener is attached to the new one.
                ImageRequest imageRequest = ImageRequestBuilder
                        .newBuilderWithSource(Uri.parse(uri))
                        .build();
                DraweeController draweeController = Fresco.newDraweeControllerBuilder()
                        .setImageRequest(imageRequest)
                        .setOldController(draweeView.getController())
                        .setControllerListener(draweeView.getListener())
                        .setAutoPlayAnimations(true)
                        .build();
                draweeView.setController(draweeController);

                return view;
            }
        }
    }


    /**
     * Teacher data nested in a trade record, filled by Gson from field names. writeToParcel and
     * the Parcel constructor must keep exactly the same field order and types, because a Parcel is
     * read back in the order it was written.
     */
    public static class Teacher implements Parcelable{
        public String id;
        public String teach_tags;
        public String phone;
        public String schedule;
        public String course_price_max;
        public String course_price_min;
        public String longitude;
        public String latitude;
        public String address;
        public String nickname;
        public String gender;
        public String portrait;
        public float grade;
        public String birthday;
        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int flags) {
            parcel.writeString(id);
            parcel.writeString(teach_tags);
            parcel.writeString(phone);
            parcel.writeString(schedule);
            parcel.writeString(course_price_max);
            parcel.writeString(course_price_min);
            parcel.writeString(longitude);
            parcel.writeString(latitude);
            parcel.writeString(address);
            parcel.writeString(nickname);
            parcel.writeString(gender);
            parcel.writeString(portrait);
            // grade is the only float; it is written and read at the same place in the sequence.
            parcel.writeFloat(grade);
            parcel.writeString(birthday);
        }

        private Teacher(Parcel parcel) {
            id = parcel.readString();
            teach_tags = parcel.readString();
            phone = parcel.readString();
            schedule = parcel.readString();
            course_price_max = parcel.readString();
            course_price_min = parcel.readString();
            longitude = parcel.readString();
            latitude = parcel.readString();
            address = parcel.readString();
            nickname = parcel.readString();
            gender = parcel.readString();
            portrait = parcel.readString();
            grade = parcel.readFloat();
            birthday = parcel.readString();
        }

        public  Teacher() {
        }

        /**
         * Android finds the CREATOR field by reflection to rebuild Teacher objects from a Parcel.
         */
        public static final Parcelable.Creator<Teacher> CREATOR = new Parcelable.Creator<Teacher>() {
            @Override
            public Teacher createFromParcel(Parcel parcel) {
                return new Teacher(parcel);
            }
            @Override
            public Teacher[] newArray(int size) {
                return new Teacher[size];
            }
        };
    }

    /**
     * Course data nested in a trade record; its fields are package-private and filled by Gson by
     * name. title is shown as the row's name.
     */
    public static class CourseBean implements Parcelable{
        String id;
        String user_id;
        String title;
        String price;
        String content;
        @Override
        public int describeContents() {
            return 0;
        }
        @Override
        public void writeToParcel(Parcel parcel, int flags) {
            parcel.writeString(this.id);
            parcel.writeString(this.user_id);
            parcel.writeString(this.title);
            parcel.writeString(this.price);
            parcel.writeString(this.content);
        }
        private CourseBean(Parcel parcel) {
            this.id = parcel.readString();
            this.user_id = parcel.readString();
            this.title = parcel.readString();
            this.price = parcel.readString();
            this.content = parcel.readString();
        }
        public CourseBean(){

        }

        /**
         * Required by Parcelable so a Bean's nested course can be read back.
         */
        public static final Parcelable.Creator<CourseBean> CREATOR =
                new Parcelable.Creator<CourseBean>()
                {
                    @Override
                    public CourseBean createFromParcel(Parcel parcel)
                    {
                        return new CourseBean(parcel);
                    }

                    @Override
                    public CourseBean[] newArray(int size)
                    {
                        return new CourseBean[size];
                    }
                };

    }

    /**
     * One course trade record as Gson reads it from "courseTrades", with JSON keys matching these
     * snake_case names. Numeric values such as id, expire and status stay strings and are parsed
     * where they are used.
     */
    public static class Bean implements Parcelable{
        String id;
        String user_id;
        String teacher_id;
        String course_id;
        String price;
        String expire;
        String user_remark;
        String teacher_remark;
        String user_grade;
        String teacher_grade;
        String status;
        String create_time;
        Teacher teacher;
        CourseBean course;
        /**
         * The buyer's data reuses the user type from PFNearbyLessonActivity.
         */
        PFNearbyLessonActivity.User user;
        @Override
        public int describeContents() {
            return 0;
        }
        @Override
        public void writeToParcel(Parcel parcel, int flags) {
            parcel.writeString(id);
            parcel.writeString(user_id);
            parcel.writeString(teacher_id);
            parcel.writeString(course_id);
            parcel.writeString(price);
            parcel.writeString(expire);
            parcel.writeString(user_remark);
            parcel.writeString(teacher_remark);
            parcel.writeString(user_grade);
            parcel.writeString(teacher_grade);
            parcel.writeString(status);
            parcel.writeString(create_time);
            // The nested objects are written in the order teacher, course, user, and the
            // constructor reads them back in that order.
            parcel.writeParcelable(teacher, 0);
            parcel.writeParcelable(course, flags);
            parcel.writeParcelable(user, 0);
        }
        private Bean(Parcel parcel) {
            id = parcel.readString();
            user_id = parcel.readString();
            teacher_id = parcel.readString();
            course_id = parcel.readString();
            price = parcel.readString();
            expire = parcel.readString();
            user_remark = parcel.readString();
            teacher_remark = parcel.readString();
            user_grade = parcel.readString();
            teacher_grade = parcel.readString();
            status = parcel.readString();
            create_time = parcel.readString();
            // Each nested object is read with its own class's loader so its CREATOR can be found.
            teacher = parcel.readParcelable(Teacher.class.getClassLoader());
            course = parcel.readParcelable(CourseBean.class.getClassLoader());
            user = parcel.readParcelable(PFNearbyLessonActivity.User.class.getClassLoader());
        }
        public Bean(){
        }
        /**
         * Lets a Bean be rebuilt from an intent extra, as the order-changed receiver and the
         * detail screen need.
         */
        public static final Parcelable.Creator<Bean> CREATOR =
                new Parcelable.Creator<Bean>()
                {
                    @Override
                    public Bean createFromParcel(Parcel parcel)
                    {
                        return new Bean(parcel);
                    }

                    @Override
                    public Bean[] newArray(int size)
                    {
                        return new Bean[size];
                    }
                };
    }
}
