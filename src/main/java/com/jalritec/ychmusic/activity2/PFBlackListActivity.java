/*
 * Shows the logged-in user's blacklist as a paged, pull-to-refresh list whose rows swipe open to
 * unblock a person. onCreate builds the views and then wires the events. initEvents schedules the
 * first load and registers a receiver for blacklist broadcasts. Every request goes through
 * RoboSpice with this activity as the callback, and each response is moved onto the UI thread and
 * routed by its tag. "freshRequestTag" responses fill the shared mPage that the adapter reads,
 * while any other tag is an unblock result that drops one row and broadcasts the change.
 */
package com.jalritec.ychmusic.activity2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.fresco.sample.instrumentation.InstrumentedDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshMenuListView;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.api.PFInterface;
import com.jalritec.common.ContactsCompletionView;
import com.jalritec.common.PFDateFormat;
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
 * Acts as its own header, item-click, network and refresh listener, so every callback works on the
 * same mPage and adapter.
 */
public class PFBlackListActivity extends BaseActivity
        implements PFHeader.PFHeaderListener,
        AdapterView.OnItemClickListener,
        RoboSpiceInterface,
        PullToRefreshBase.OnRefreshListener2<SwipeMenuListView> {
    private static final String TAG = "PFLessonsActivity";

    /**
     * Shared paging state: dataArray is the adapter's only data source, and page, size and time
     * build each list request. It is changed by list responses, unblock responses and the
     * broadcast receiver, all of which run on the main thread.
     */
    private PFPage<Bean> mPage;

    private PFHeader mHeaderLayout;
    private PullToRefreshMenuListView mListView;
    private FriendShipReveiver mReveiver;
    private ContactsAdapter mAdapter;
    public TextView locationText;
    private float mLon = 0;
    private float mLat = 0;
    private int REQUEST_SEARCH_LOCATION = 1;

    public View mEmpty;
    /**
     * Read once at creation and used for list requests; the unblock body reads the login id again
     * at send time.
     */
    private int userId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPage = new PFPage<>();

        getIntent();
        userId = AccountInfoManager.sharedManager().loginUserId();
        setContentView(R.layout.activity_pfblack_manage);

        initViews();
        initEvents();
    }

    /**
     * Converts dp to pixels with the screen density, so 90 dp at density 2.0 gives 180 px; the
     * cast truncates any fraction.
     */
    private int dp2px(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                getResources().getDisplayMetrics());
    }

    @Override
    protected void initViews() {
        mHeaderLayout = (PFHeader) findViewById(R.id.chatlist_header);
        mHeaderLayout.getmRightBtn().setVisibility(View.GONE);
        mHeaderLayout.setDefaultTitle("黑名单", "");
        mEmpty = findViewById(R.id.chatlist_emptyview);
        mListView = (PullToRefreshMenuListView) findViewById(R.id.chatlist_listview);
        // BOTH lets a pull from the top restart the list and a pull from the bottom fetch the next
        // page.
        mListView.setMode(PullToRefreshBase.Mode.BOTH);

        // step 1. create the swipe menu
        SwipeMenuCreator creator = new SwipeMenuCreator() {

            @Override
            public void create(SwipeMenu menu) {
                // create "delete" item
                SwipeMenuItem deleteItem = new SwipeMenuItem(
                        getApplicationContext());
                // set item background
                deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF9,
                        0x3F, 0x25)));
                // set item width
                deleteItem.setWidth(dp2px(90));
                // The menu holds only this one item, so it gets index 0 in onMenuItemClick.
                deleteItem.setTitle("解除");
                deleteItem.setTitleSize(18);
                deleteItem.setTitleColor(Color.WHITE);
                // add to menu
                menu.addMenuItem(deleteItem);
            }

        };
        // set creator
        mListView.getRefreshableView().setMenuCreator(creator);

        // step 2. listener item click event
        mListView.getRefreshableView().setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
                // The menu callback indexes dataArray with its position as given, unlike
                // onItemClick, which shifts by one.
                Bean data = mPage.dataArray.get(position);
                switch (index) {
                    case 0:
                        // remove from blacklist
                        deleteLesson(Integer.valueOf(data.user_id), position);
                        break;
                    default:
                        break;
                }
                // false : close the menu; true : not close the menu
                return false;
            }
        });

        mListView.getRefreshableView().setOnItemClickListener(this);
    }

    @Override
    protected void initEvents() {
        mHeaderLayout.setListener(this);
        mAdapter = new ContactsAdapter();
        mListView.setAdapter(mAdapter);
        mListView.getRefreshableView().setOnItemClickListener(this);
        mListView.setOnRefreshListener(this);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The delay in AppConstants.LIST_DELAY_LOAD_TIME postpones the first fetch, and
                // setRefreshing only shows the indicator.
                mListView.setRefreshing();
                // the served PullToRefresh does not call the refresh listener from setRefreshing
                onPullDownToRefresh(mListView);
            }
        }, AppConstants.LIST_DELAY_LOAD_TIME.intValue());

        mReveiver = new FriendShipReveiver();
        // Both actions share one receiver; it is registered here and unregistered in onDestroy, so
        // the two must stay paired.
        IntentFilter intentFilter = new IntentFilter("NOTIFICATION_BLACK_ADD");
        intentFilter.addAction("NOTIFICATION_BLACK_DELETE");
        registerReceiver(mReveiver, intentFilter);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(mReveiver);
        super.onDestroy();
    }

    @Override
    public void onLeftClicked() {
        finish();
    }

    @Override
    public void onRightClicked() {
    }

    /**
     * Asks for page mPage.page + 1 with the page size and the stored time. The fixed
     * "freshRequestTag" tag is what onRequestSuccess and onRequestFailed use to tell list loads
     * from unblock requests.
     */
    private void loadContacts() {
        String url = PFInterface.friendshipBlacklistUrl(userId,
                mPage.page + 1,
                mPage.size,
                mPage.time);

        RoboSpiceInstance request =
                RoboSpiceManager.getInstance().startGetRequest(
                        this,
                        url,
                        74,
                        "freshRequestTag",
                        0,
                        this);

        putNetworkTask(request);
    }

    /**
     * Posts a JSON body with the logged-in userId and the toUserId to the unblock URL. The loading
     * dialog shown here is dismissed only in the non-list branches of the two response callbacks.
     */
    private void deleteLesson(int toUserId, int position) {
        String url = PFInterface.friendshipUnBlackUrl();
        JSONObject post = new JSONObject();
        try {
            post.put("userId", AccountInfoManager.sharedManager().loginUserId());
            post.put("toUserId", toUserId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        showLoadingDialog("加载中");

        // The unblocked user's id travels as the request tag and is the only link between this
        // post and its response.
        RoboSpiceInstance request =
                RoboSpiceManager.getInstance().startPostRequest(
                        this,
                        url,
                        post.toString(),
                        toUserId + "",
                        this);

        putNetworkTask(request);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Subtracting one maps the clicked list position onto dataArray; the row's user_id must be
        // a numeric string for Integer.valueOf.
        Bean data = mPage.dataArray.get(position - 1);

        int uid = Integer.valueOf(data.user_id);
        String nickname = data.nickname;

        // Opens the tapped person's profile, passing their id and nickname.
        startActivity(PersonalInfoActivity.createActivity(this, uid, nickname));
    }

    //
    //RoboSpiceInterface start
    //
    @Override
    public void onRequestSuccess(final RoboSpiceInstance request, final String msg, final String url) {
        // RoboSpice may call back off the main thread, and views and mPage must only be touched on
        // the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "size = " + url);
                Log.i(TAG, "size = " + msg);

                try {
                    JSONObject json = new JSONObject(msg);
                    // A missing errorCode reads as 0 through optInt, so such a response is treated
                    // as success.
                    int error = json.optInt("errorCode");
                    if (error == 0) {
                        if (request.getTag().equalsIgnoreCase("freshRequestTag")) {
                            Gson gson = new Gson();
                            // When "blacklist" is null or absent, dataArray is left as it was, but
                            // the adapter is still notified and the refresh still ends.
                            if (!json.isNull("blacklist")) {
                                ArrayList<PFBlackListActivity.Bean> dataArray =
                                        gson.fromJson(json.optJSONArray("blacklist").toString(),
                                                new TypeToken<List<PFBlackListActivity.Bean>>() {
                                                }.getType());
                                if (request.isPreCache()) { //如果是预缓存，且mPage是空的,只显示缓存的第一页
                                    if (mPage.isEmpty()) {
                                        mPage.dataArray = dataArray;
                                    }
                                } else {    //mPage.page == 0 第一页数据。完全替换。
                                    // Page 0 means a fresh load after mPage.fresh(), so the batch
                                    // replaces the list; later pages are appended to it.
                                    if (mPage.page == 0) {
                                        mPage.dataArray = dataArray;
                                    } else {
                                        mPage.dataArray.addAll(dataArray);
                                    }
                                    if (!mPage.dataArray.isEmpty()) {
                                        PFBlackListActivity.Bean obj = mPage.dataArray.get(0);
                                        Log.i(TAG, "size = " + mPage.dataArray.size() + obj.birthday + obj.gender + obj.nickname);
                                    }
                                    // The page only advances, with the server's time value, when
                                    // the batch has rows. An empty last page leaves the counter
                                    // alone, so the next pull-up asks for the same page again.
                                    if (dataArray.size() > 0)
                                        mPage.step(json.optLong("time"));
                                }
                            }
                            mAdapter.notifyDataSetChanged();
                        } else {
                            dismissLoadingDialog();
                            showCustomToast("解除成功");
                            int postion = findPostionOfUser(Integer.valueOf(request.getTag()));
                            // The tag is the user id captured when the unblack request was sent,
                            // parsed back here to find the row to drop; any tag other than
                            // "freshRequestTag" lands in this branch, so it must stay parseable as
                            // an integer.
                            if (postion != -1) {
                                mPage.dataArray.remove(postion);
                            }
                            mAdapter.notifyDataSetChanged();

                            // This broadcast carries no toUserId extra, so the receiver here takes
                            // no row out for it; the row was already dropped above.
                            Intent intent = new Intent("NOTIFICATION_BLACK_DELETE");
                            sendBroadcast(intent);
                        }
                    } else {
                        Log.i(TAG, "errorDetail");
                        // A list-load error leaves the data as it was; only an unblock error has a
                        // dialog to close.
                        if (!request.getTag().equalsIgnoreCase("freshRequestTag")) {
                            dismissLoadingDialog();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if (!request.getTag().equalsIgnoreCase("freshRequestTag")) {
                        dismissLoadingDialog();
                    }
                }
                // Pre-cache results do not end the refresh indicator; only a network response
                // does.
                if (!request.isPreCache()) {
                    mListView.onRefreshComplete();
                }
                // The empty view follows the row count after every outcome, so unblocking the last
                // row, which leaves a count of 0, shows it.
                mEmpty.setVisibility(mAdapter.getCount() == 0 ? View.VISIBLE : View.GONE);
            }});
    }

    @Override
    public void onRequestFailed(final RoboSpiceInstance request, final String url) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The indicator is stopped for both kinds of request, since a failure may end
                // either one.
                mListView.onRefreshComplete();
                Log.i(TAG, "errorDetail");
                // A failed list load keeps the existing rows; a failed unblock keeps its row and
                // shows a failure toast.
                if (request.getTag().equalsIgnoreCase("freshRequestTag")) {
                    mEmpty.setVisibility(mAdapter.getCount() == 0 ? View.VISIBLE : View.GONE);
                } else {
                    dismissLoadingDialog();
                    showCustomToast("删除课程失败");
                }
            }
        });
    }
    //
    //RoboSpiceInterface end
    //

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<SwipeMenuListView> refreshView) {
        // A pull-down calls mPage.fresh() before loading, while a pull-up loads with the page
        // state as it stands.
        mPage.fresh();
        loadContacts();
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<SwipeMenuListView> refreshView) {
        loadContacts();
    }

    /**
     * Scans dataArray linearly and returns the index of the first row whose numeric user_id
     * matches, or -1 when none does. Every user_id must be parseable as an integer.
     */
    private int findPostionOfUser(int toUserid)  {
        for (int i = 0; i< mPage.dataArray.size(); i++) {
            Bean blackPerson = mPage.dataArray.get(i);

            if (Integer.valueOf(blackPerson.user_id) == toUserid) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Reads mPage.dataArray directly, so any change to that list must be followed by
     * notifyDataSetChanged.
     */
    class ContactsAdapter extends BaseAdapter {
        LayoutInflater mInflater;

        public ContactsAdapter() {
            mInflater = LayoutInflater.from(getApplicationContext());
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

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ContactsItemHolder contactsItemHolder;
            // A recycled view without a holder tag is treated like a missing view and inflated
            // again.
            if (convertView == null || convertView.getTag() == null) {
                convertView = mInflater.inflate(R.layout.list_item_contact, null);
                contactsItemHolder = new ContactsItemHolder();
                convertView.setTag(contactsItemHolder);
            } else {
                contactsItemHolder = (ContactsItemHolder) convertView.getTag();
            }
            // The child views are looked up on every bind, even when the holder is reused.
            contactsItemHolder.photo = (InstrumentedDraweeView)convertView.findViewById(R.id.photo);
            contactsItemHolder.name = (TextView) convertView.findViewById(R.id.name);
            contactsItemHolder.about = (TextView) convertView.findViewById(R.id.about);
            contactsItemHolder.priceIcon = (ImageView) convertView.findViewById(R.id.price);
            contactsItemHolder.tag = (ContactsCompletionView) convertView.findViewById(R.id.tag);
            contactsItemHolder.old = (TextView) convertView.findViewById(R.id.age);
            contactsItemHolder.genderIcon = (ImageView) convertView.findViewById(R.id.gender);
            contactsItemHolder.teacherIcon = (ImageView) convertView.findViewById(R.id.teacher);
            Bean data = mPage.dataArray.get(position);
            contactsItemHolder.name.setText(data.nickname);
            contactsItemHolder.about.setText(data.description);
            // Gender "0" picks the girl icon and any other value the boy icon; a null gender or
            // call_price would throw here.
            contactsItemHolder.genderIcon.setImageResource(data.gender.equals("0") ? R.drawable.pic_girl_hd : R.drawable.pic_boy_hd);
            // INVISIBLE rather than GONE keeps the price icon's space in the row when the price is
            // "0".
            contactsItemHolder.priceIcon.setVisibility(data.call_price.equals("0") ? View.INVISIBLE : View.VISIBLE);
            // A non-null teacher object marks a teacher: that row gets the teacher token layout,
            // teach_tags and the teacher icon. Any other row gets the plain layout and the
            // person's own tags.
            boolean isteacher = data.teacher != null;
            if (isteacher) {
                if (data.teacher != null) {
                    contactsItemHolder.tag.setTagViewLayoutRes(R.layout.contact_token_teacher);
                    contactsItemHolder.tag.setString(data.teacher.teach_tags, " ");
                }
            } else {
                contactsItemHolder.tag.setTagViewLayoutRes(R.layout.contact_token);
                contactsItemHolder.tag.setString(data.tags, " ");
            }
            contactsItemHolder.teacherIcon.setVisibility(isteacher ? View.VISIBLE : View.GONE);
            // The tag view is disabled and made unfocusable and unclickable so taps reach the list
            // row and its item-click listener.
            contactsItemHolder.tag.setFocusable(false);
            contactsItemHolder.tag.setFocusableInTouchMode(false);
            contactsItemHolder.tag.setEnabled(false);
            contactsItemHolder.tag.setClickable(false);

            // PFDateFormat.getAge turns the birthday string into an age, and a suffix is appended
            // for display.
            contactsItemHolder.old.setText(PFDateFormat.getAge(data.birthday) + "岁");

            InstrumentedDraweeView draweeView = contactsItemHolder.photo;
            // Requests a square portrait sized by the photo_vactor_size_normal dimension, so the
            // server image matches the view.
            int photoW = (int)getResources().getDimension(R.dimen.photo_vactor_size_normal);
            PFInterface.Size size = new PFInterface.Size(photoW, photoW);
            String url = PFInterface.imageAttachmentUrl(data.portrait, size);
            Uri uri = Uri.parse(url);
            ImageRequest imageRequest = ImageRequestBuilder
                    .newBuilderWithSource(uri)
                    .build();

            // Passing the old controller lets Fresco reuse it when the view is recycled, and the
            // view's own listener stays attached to each new controller.
            PipelineDraweeControllerBuilder pipelineDraweeControllerBuilder = Fresco.newDraweeControllerBuilder().setImageRequest(imageRequest).setOldController(draweeView.getController());
            pipelineDraweeControllerBuilder.setControllerListener(draweeView.getListener());
            DraweeController _controller = pipelineDraweeControllerBuilder.setAutoPlayAnimations(true).build();
            draweeView.setController(_controller);
            return convertView;
        }
    }

    /**
     * For deletes, only an intent with a non-zero toUserId removes a row, and only when that user
     * is in the loaded list. For adds, the list is reset and reloaded from page one.
     */
    class FriendShipReveiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null && action.equals("NOTIFICATION_BLACK_DELETE")) {
                if (intent.hasExtra("toUserId")) {
                    int toUserid = intent.getIntExtra("toUserId", 0);
                    if (toUserid != 0) {
                        int postition = findPostionOfUser(toUserid);
                        if (postition != -1) {
                            mPage.dataArray.remove(postition);
                            mAdapter.notifyDataSetChanged();
                        }
                    }
                }
            } else if (action != null && action.equals("NOTIFICATION_BLACK_ADD")) {
                mPage.fresh();
                loadContacts();
            }
        }
    }

    class ContactsItemHolder {
        InstrumentedDraweeView photo;
        TextView name;
        TextView about;
        ImageView priceIcon;
        ContactsCompletionView tag ;
        TextView old;
        ImageView genderIcon;
        ImageView teacherIcon;
    }

    /**
     * Gson fills these fields by name from each object in the "blacklist" array, and every value
     * stays a string.
     */
    private class Bean {
        public String id;
        public String user_id;
        public String birthday;
        public String gender;
        public String description;
        public String tags;
        public String portrait;
        public String call_price;
        public String nickname;
        public TeacherBean teacher;
    }

    /**
     * Filled from a row's "teacher" object; when the key is absent the field stays null and the
     * row counts as a non-teacher.
     */
    public static class TeacherBean {
        public String phone;
        public String teach_tags;
    }
}
