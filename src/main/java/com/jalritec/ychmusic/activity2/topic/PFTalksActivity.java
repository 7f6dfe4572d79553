/*
 * Shows a pull-to-refresh list of talks, either across all topics (topic id 0) or for one topic.
 * The list is stored as pages of Bean objects in a PFPage that is filled from a cache first. Data
 * arrives through RoboSpice GET and POST requests, and every response goes to onRequestSuccess,
 * which uses the request tag to choose between a page load, a like and an unlike. Broadcast
 * receivers keep the rows in step with logins, likes, comments and new posts made on other
 * screens. TalksAdapter binds each row, and AlbumAdapter lays out a row's images in a grid.
 */
package com.jalritec.ychmusic.activity2.topic;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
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
import com.jalritec.common.PFClassicRefreshHeader;
import com.jalritec.common.PFDateFormat;
import com.jalritec.common.PFHeader;
import com.jalritec.common.PFNumberFormat;
import com.jalritec.common.PFPage;
import com.jalritec.common.StaticGridView;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.util.DensityUtil;
import com.jalritec.util.PFFrescoUtils;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.PFPhoneLoginActivity;
import com.jalritec.ychmusic.activity.PersonalInfoActivity;
import com.jalritec.ychmusic.activity.PhotoDetailsActivity;

import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PFTalksActivity extends BaseActivity implements PFHeader.PFHeaderListener, AdapterView.OnItemClickListener, PullToRefreshBase.OnRefreshListener2, RoboSpiceInterface, AdapterView.OnItemLongClickListener {


    /**
     * Used as keys for the intent extras, for the saved instance state and for the extras passed
     * on to the publish screen.
     */
    public static final String TOPIC_ID = "TOPIC_ID";
    public static final String TOPIC_NAME = "TOPIC_NAME";

    /**
     * Set in initEvents and used only by the long-press copy dialog.
     */
    ClipboardManager myClipboard;
    /**
     * One talk as Gson parses it from the "talks" array of a response, so the field names must
     * match the JSON keys. The counters are kept as strings and turned into ints with
     * Integer.valueOf when a row is bound. Beans also travel to other screens as Parcelables.
     */
    public static class Bean implements Parcelable {

        String id;
        String topic_id;
        String user_id;
        String visitor;
        String content;
        String imgs;
        String img_w;
        String img_h;
        String comment_num;
        String like_num;
        String view_num;
        String create_time;
        TopicBean topic;
        UserBean user;

        /**
         * Non-null means the current visitor has liked this talk. The like handlers in this class
         * set it only to "1" or null.
         */
        String visitor_like;

        /**
         * Splits the comma-separated image ids, so "a,b,c" gives three entries. It returns null
         * rather than an empty array when imgs is null or empty, so callers check imgs before
         * taking the length.
         */
        public String[] imgArray() {
            if (!TextUtils.isEmpty(this.imgs)) {
                String[] imgs = this.imgs.split(",");
                return imgs;
            }
            return null;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.id);
            dest.writeString(this.topic_id);
            dest.writeString(this.user_id);
            dest.writeString(this.visitor);
            dest.writeString(this.content);
            dest.writeString(this.imgs);
            dest.writeString(this.img_w);
            dest.writeString(this.img_h);
            dest.writeString(this.comment_num);
            dest.writeString(this.like_num);
            dest.writeString(this.view_num);
            dest.writeString(this.create_time);
            dest.writeParcelable(this.topic, flags);
            dest.writeParcelable(this.user, flags);
            dest.writeString(this.visitor_like);
        }

        public Bean() {
        }

        /**
         * Reads back in exactly the order that writeToParcel wrote. The nested beans are read with
         * their own class loaders so that their CREATORs can be found.
         */
        protected Bean(Parcel in) {
            this.id = in.readString();
            this.topic_id = in.readString();
            this.user_id = in.readString();
            this.visitor = in.readString();
            this.content = in.readString();
            this.imgs = in.readString();
            this.img_w = in.readString();
            this.img_h = in.readString();
            this.comment_num = in.readString();
            this.like_num = in.readString();
            this.view_num = in.readString();
            this.create_time = in.readString();
            this.topic = in.readParcelable(TopicBean.class.getClassLoader());
            this.user = in.readParcelable(UserBean.class.getClassLoader());
            this.visitor_like = in.readString();
        }

        /**
         * Required by the Parcelable contract so that getParcelableExtra can rebuild a Bean, as
         * PublishReceiver does.
         */
        public static final Creator<Bean> CREATOR = new Creator<Bean>() {
            @Override
            public Bean createFromParcel(Parcel source) {
                return new Bean(source);
            }

            @Override
            public Bean[] newArray(int size) {
                return new Bean[size];
            }
        };
    }


    /**
     * The topic a talk belongs to, nested under "topic" in each talk. It is also parsed from the
     * top-level "topic" of a page response to set the header title.
     */
    public static class TopicBean implements Parcelable {
        String name;
        String icon;


        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.name);
            dest.writeString(this.icon);
        }

        public TopicBean() {
        }

        protected TopicBean(Parcel in) {
            this.name = in.readString();
            this.icon = in.readString();
        }

        public static final Creator<TopicBean> CREATOR = new Creator<TopicBean>() {
            @Override
            public TopicBean createFromParcel(Parcel source) {
                return new TopicBean(source);
            }

            @Override
            public TopicBean[] newArray(int size) {
                return new TopicBean[size];
            }
        };
    }


    /**
     * The author of a talk as nested under "user". The adapter reads every field except that it
     * only compares gender against "0".
     */
    public static class UserBean implements Parcelable {
        String nickname;
        String gender;
        String portrait;
        String birthday;


        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.nickname);
            dest.writeString(this.gender);
            dest.writeString(this.portrait);
            dest.writeString(this.birthday);
        }

        public UserBean() {
        }

        protected UserBean(Parcel in) {
            this.nickname = in.readString();
            this.gender = in.readString();
            this.portrait = in.readString();
            this.birthday = in.readString();
        }

        public static final Creator<UserBean> CREATOR = new Creator<UserBean>() {
            @Override
            public UserBean createFromParcel(Parcel source) {
                return new UserBean(source);
            }

            @Override
            public UserBean[] newArray(int size) {
                return new UserBean[size];
            }
        };
    }

    private static final String TAG = "PFTalksActivity";

    private PtrFrameLayout ptrFrameLayout;
    private PullToRefreshListView mListView;
    private PFHeader mHeaderLayout;
    /**
     * Holds the loaded talks together with the paging state (page, size, time). Its dataArray is
     * the single list that the adapter, the receivers and the response handlers all read and
     * change on the UI thread.
     */
    private PFPage<Bean> mPage;
    private TalksAdapter mAdapter;
    private View mEmpty;

    /**
     * Like states pushed by LikeReceiver, keyed by talk id. A true entry makes a row show as liked
     * even when visitor_like is null, and an unlike response removes the entry.
     */
    private HashMap<String, Boolean> likedMap = new HashMap<>();
    /**
     * 0 means that all topics are shown. This affects the header button, the cache key and which
     * publish broadcasts are accepted.
     */
    private int topicId = 0;
    private String topicName = "";

    private LoginReceiver loginReceiver;
    private LikeReceiver likeReceiver;
    private CommentsReceiver commentsReceiver;
    private PublishReceiver publishReceiver;


    /**
     * Builds the launch intent for one topic. Passing the name lets the header show "#name#" right
     * away instead of waiting for the first response.
     */
    public static Intent createIntent(Context context, int topicId, String topicName) {
        Intent activity = new Intent();
        activity.setClass(context, PFTalksActivity.class);
        activity.putExtra(TOPIC_ID, topicId);
        activity.putExtra(TOPIC_NAME, topicName);
        return activity;
    }

    /**
     * Variant without a name. The title then stays the default until a response carries a "topic"
     * object.
     */
    public static Intent createIntent(Context context, int topicId) {
        Intent activity = new Intent();
        activity.setClass(context, PFTalksActivity.class);
        activity.putExtra(TOPIC_ID, topicId);
        return activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pftalks);
        // Saved state is read first, and then any extras that are present override it. The topic
        // id must be settled before loadCache below, because the cache key is built from it.
        if (savedInstanceState != null) {
            this.topicId = savedInstanceState.getInt(TOPIC_ID, 0);
            this.topicName = savedInstanceState.getString(TOPIC_NAME);
        }

        Intent intent = getIntent();
        if (intent.hasExtra(TOPIC_ID)) {
            this.topicId = intent.getIntExtra(TOPIC_ID, this.topicId);
        }

        if (intent.hasExtra(TOPIC_NAME)) {
            this.topicName = intent.getStringExtra(TOPIC_NAME);
        }
        this.mPage = new PFPage<>();
        // The cache key is "PFTalksActivity" plus the topic id, so for example topic 12 uses
        // "PFTalksActivity12". saveCache in onRequestSuccess writes to the same key, so each topic
        // and the all-topics list keep separate caches.
        this.mPage.loadCache(new TypeToken<ArrayList<Bean>>() {
        }.getType(), "PFTalksActivity" + topicId);
        this.loginReceiver = new LoginReceiver();
        // Each receiver registered here is unregistered in onDestroy. Adding a receiver means
        // adding it in both places, or registration leaks past the activity.
        registerReceiver(this.loginReceiver, new IntentFilter("NOTIFICATION_USER_LOG_IN"));
        this.likeReceiver = new LikeReceiver();
        registerReceiver(this.likeReceiver, new IntentFilter("NOTIFICATION_TALK_LIKE_ACTION"));
        this.commentsReceiver = new CommentsReceiver();
        registerReceiver(this.commentsReceiver, new IntentFilter("NOTIFICATION_TALK_COMMENT_ADD"));
        this.publishReceiver = new PublishReceiver();
        registerReceiver(this.publishReceiver, new IntentFilter("NOTIFICATION_TALK_ADD"));
        initViews();
        initEvents();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(this.loginReceiver);
        unregisterReceiver(this.likeReceiver);
        unregisterReceiver(this.commentsReceiver);
        unregisterReceiver(this.publishReceiver);
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(TOPIC_ID, this.topicId);
        outState.putString(TOPIC_NAME, this.topicName);
    }

    @Override
    protected void initViews() {
        this.mHeaderLayout = (PFHeader) findViewById(R.id.activity_header);
        this.mListView = (PullToRefreshListView) this.findViewById(R.id.chatlist_listview);
        this.ptrFrameLayout = (PtrFrameLayout) this.findViewById(R.id.store_house_ptr_frame);
        // The same header object is both the visible refresh header and a UI handler, so it
        // receives the pull and refresh progress callbacks of the frame.
        PFClassicRefreshHeader header = new PFClassicRefreshHeader(this);
        this.ptrFrameLayout.setHeaderView(header);
        this.ptrFrameLayout.addPtrUIHandler(header);
        this.mEmpty = findViewById(R.id.chatlist_emptyview);

    }

    @Override
    protected void initEvents() {
        myClipboard = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);

        this.mHeaderLayout.setDefaultTitle("话题圈", "");
        // The all-topics list shows an add button, while a single topic shows a reply button. Both
        // lead to onRightClicked, which opens the publish screen.
        if (this.topicId == 0) {
            this.mHeaderLayout.setRightButtonSrc(R.drawable.btn_tianjia_0);
        } else {

            if (!TextUtils.isEmpty(this.topicName)) {
                this.mHeaderLayout.setDefaultTitle("#" + this.topicName + "#", "");
            }
            this.mHeaderLayout.setRightButtonSrc(R.drawable.btn_huifu_0);
        }
        this.mAdapter = new TalksAdapter();
        this.mListView.setAdapter(this.mAdapter);
        this.mListView.setOnItemClickListener(this);
        // The long-click listener goes on the inner ListView because PullToRefreshListView takes
        // the item-click listener itself.
        this.mListView.getRefreshableView().setOnItemLongClickListener(this);
        this.mListView.setOnRefreshListener(this);
        this.mHeaderLayout.setListener(this);
        // Pull-down refresh is handled by the PtrFrameLayout, while the PullToRefreshListView only
        // serves pull-up loading of the next page.
        this.ptrFrameLayout.setPtrHandler(new PtrHandler() {
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // Lets a pull-down start only when the inner list cannot scroll up any further, so
                // normal scrolling inside the list does not trigger a refresh.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, PFTalksActivity.this.mListView.getRefreshableView(), header);
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // fresh() is called before loadContacts so that the request asks for the first
                // page again, and the handler then replaces the list instead of appending to it.
                PFTalksActivity.this.mPage.fresh();
                PFTalksActivity.this.loadContacts();
            }
        });
        // The refresh starts after a short delay instead of directly, so that the frame is laid
        // out before it shows the refresh header. This triggers onRefreshBegin, which performs the
        // first network load.
        this.ptrFrameLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                PFTalksActivity.this.ptrFrameLayout.autoRefresh(true);
            }
        }, 300);
    }

    private void loadContacts() {
        // Requests page + 1 with the page size and the time marker stored in mPage. With page 0
        // this asks for page 1. The logged-in user id is sent so that the server can fill
        // visitor_like.
        String url = PFInterface.topicTalksUrl(this.topicId, this.mPage.page + 1, this.mPage.size, this.mPage.time, AccountInfoManager.sharedManager().loginUserId());
        // The "freshRequestTag" tag is what onRequestSuccess checks to treat the response as a
        // page of talks and not as a like result.
        RoboSpiceInstance request = RoboSpiceManager.getInstance().startGetRequest(PFTalksActivity.this, url, 74, "freshRequestTag", 0, PFTalksActivity.this);
        this.putNetworkTask(request);
    }

    @Override
    public void onRequestSuccess(final RoboSpiceInstance request, final String msg, final String url) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "size = " + url);
                Log.i(TAG, "size = " + msg);
                try {
                    JSONObject jsonObject = new JSONObject(msg);
                    int errorCode = jsonObject.optInt("errorCode");
                    if (errorCode == 0) {
                        // Only page responses carry the "freshRequestTag" tag. Like and unlike
                        // requests are told apart by the prefix of their tag in the else branch.
                        if (request.getTag().equalsIgnoreCase("freshRequestTag")) {
                            Gson gson = new Gson();
                            if (!jsonObject.isNull("talks")) {
                                final List<Bean> talks = gson.fromJson(jsonObject.optJSONArray("talks").toString(), new TypeToken<List<Bean>>() {
                                }.getType());
                                // A pre-cache response fills the list only when nothing is loaded
                                // yet, so it never overwrites data that a live request already
                                // brought in, and it never moves the paging state.
                                if (request.isPreCache()) {
                                    if (PFTalksActivity.this.mPage.isEmpty()) {
                                        PFTalksActivity.this.mPage.dataArray = (ArrayList) talks;
                                    }
                                } else {
                                    // Page 0 means that this is the first page after a fresh(), so
                                    // the list is replaced. Later pages are appended.
                                    if (PFTalksActivity.this.mPage.page == 0) {
                                        PFTalksActivity.this.mPage.dataArray = (ArrayList) talks;
                                    } else {
                                        PFTalksActivity.this.mPage.dataArray.addAll(talks);
                                    }
                                    // The page advances only when talks came back, so an empty
                                    // page leaves the next pull-up requesting the same page number
                                    // with the new time unused.
                                    if (talks.size() > 0) {
                                        PFTalksActivity.this.mPage.step(jsonObject.optLong("time"));
                                    }
                                }
                                // The merged list is written back under the same per-topic key
                                // that onCreate loaded from.
                                PFTalksActivity.this.mPage.saveCache("PFTalksActivity" + PFTalksActivity.this.topicId);
                            }


                                // When the response names the topic, its name replaces the title.
                                // This is the only way a list opened without TOPIC_NAME gets its
                                // "#name#" title.
                                if (!jsonObject.isNull("topic")) {
                                    TopicBean topicBean = gson.fromJson(jsonObject.optJSONObject("topic").toString(), TopicBean.class);
                                    PFTalksActivity.this.topicName = topicBean.name;
                                    PFTalksActivity.this.mHeaderLayout.setDefaultTitle("#" + PFTalksActivity.this.topicName + "#", "");
                                }

                            PFTalksActivity.this.mAdapter.notifyDataSetChanged();
                        } else {
                            if (request.getTag().startsWith("likeAction")) {
                                // The tag carries the talk id after the "likeAction" prefix, and
                                // the row is looked up by that id when the response arrives.
                                int likeposition = PFTalksActivity.this.indexOfTalk(request.getTag().substring("likeAction".length()));
                                // The visitor_like null check keeps a repeated or late response
                                // from marking the row twice. like_num is taken from the server's
                                // "likeNum", and an empty value falls back to "0".
                                if (likeposition >= 0 && PFTalksActivity.this.mPage.dataArray.get(likeposition).visitor_like == null) {
                                    PFTalksActivity.this.mPage.dataArray.get(likeposition).visitor_like = "1";
                                    PFTalksActivity.this.mPage.dataArray.get(likeposition).like_num = jsonObject.optString("likeNum");
                                    if (TextUtils.isEmpty(PFTalksActivity.this.mPage.dataArray.get(likeposition).like_num)) {
                                        PFTalksActivity.this.mPage.dataArray.get(likeposition).like_num = "0";
                                    }
                                }
                                PFTalksActivity.this.mAdapter.notifyDataSetChanged();
                            } else if (request.getTag().startsWith("unlikeAction")) {
                                // Same tag scheme with the "unlikeAction" prefix.
                                String unlikeId = request.getTag().substring("unlikeAction".length());
                                // Removing the broadcast entry makes the row's liked state depend
                                // on visitor_like alone again.
                                PFTalksActivity.this.likedMap.remove(unlikeId);
                                int likeposition = PFTalksActivity.this.indexOfTalk(unlikeId);
                                if (likeposition >= 0 && PFTalksActivity.this.mPage.dataArray.get(likeposition).visitor_like != null) {
                                    PFTalksActivity.this.mPage.dataArray.get(likeposition).visitor_like = null;
                                    // The count is decremented locally because no count is read
                                    // from this response. For example, "5" becomes "4".
                                    PFTalksActivity.this.mPage.dataArray.get(likeposition).like_num = (Integer.valueOf(PFTalksActivity.this.mPage.dataArray.get(likeposition).like_num).intValue() - 1) + "";
                                }
                                PFTalksActivity.this.mAdapter.notifyDataSetChanged();
                            }
                        }

                    } else {
                        Log.i(TAG, "errorDetail");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Pre-cache responses do not belong to a pull gesture, so only live responses end
                // the refresh animations on both widgets.
                if (!request.isPreCache()) {
                    PFTalksActivity.this.mListView.onRefreshComplete();
                    PFTalksActivity.this.ptrFrameLayout.refreshComplete();
                }
                // The empty view is re-evaluated after each response, including failed parses, so
                // it tracks the row count.
                PFTalksActivity.this.mEmpty.setVisibility(PFTalksActivity.this.mAdapter.getCount() == 0 ? View.VISIBLE : View.GONE);

            }
        });
    }

    @Override
    public void onRequestFailed(RoboSpiceInstance request, String url) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PFTalksActivity.this.mListView.onRefreshComplete();
                PFTalksActivity.this.ptrFrameLayout.refreshComplete();
                Log.i(TAG, "errorDetail");
                PFTalksActivity.this.mEmpty.setVisibility(PFTalksActivity.this.mAdapter.getCount() == 0 ? View.VISIBLE : View.GONE);

            }
        });

    }

    @Override
    public void onLeftClicked() {
        onBackPressed();
    }

    @Override
    public void onRightClicked() {

        Intent addintent = new Intent(this, PFTalkPublishActivity.class);
        addintent.putExtra(TOPIC_ID, this.topicId);
        addintent.putExtra(TOPIC_NAME, this.topicName);
        startActivity(addintent);
    }

    /**
     * After a login the list is reloaded from the first page, so that visitor_like reflects the
     * new user.
     */
    class LoginReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            PFTalksActivity.this.mPage.fresh();
            PFTalksActivity.this.loadContacts();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Log.i(TAG, "click at" + position);
        // Subtracts one so that the list position maps onto a dataArray index, treating the first
        // list row as the header of the pull-to-refresh list.
        Intent intent = PFTalkActivity.createIntent(this, mPage.dataArray.get(position - 1));
        this.startActivity(intent);
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase refreshView) {

    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase refreshView) {
        loadContacts();
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        final Bean data = mPage.dataArray.get(position - 1);
        boolean show = false;
        if (!TextUtils.isEmpty(data.content)) {
            show = true;
        }
        if (show) {
            final CharSequence[] items = {
                    "复制文本"
            };
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setItems(items, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    String text=data.content;
                    ClipData myClip = ClipData.newPlainText("text", text);
                    myClipboard.setPrimaryClip(myClip);
                    showCustomToast("已复制到剪贴板");
                }
            }).show();
        }
        // Returning true only when the dialog was shown consumes the long press. A talk without
        // text lets the event fall through.
        return show;
    }

    private void likeAction(final String talkId, final int position) {
        // A visitor who is not logged in is sent to the phone login screen instead. LoginReceiver
        // then reloads the list once the login completes.
        if (!AccountInfoManager.sharedManager().isUserLogined()) {
            this.startActivity(new Intent(this, PFPhoneLoginActivity.class));
        } else {
            String url = PFInterface.topicLikeUrl();
            String jsonData = "";
            try {
                JSONObject object = new JSONObject();
                object.put("userId", AccountInfoManager.sharedManager().loginUserId());
                object.put("talkId", talkId);
                jsonData = object.toString();
            } catch (JSONException e) {
            }

            // jsonData stays empty only if building the JSON threw, and in that case no request is
            // sent.
            if (!jsonData.equals("")) {
                // The talk id is appended to the tag so that onRequestSuccess can find the
                // row again.
                RoboSpiceInstance request = RoboSpiceManager.getInstance().startPostRequest(PFTalksActivity.this, url, jsonData, "likeAction" + talkId, PFTalksActivity.this);
                this.putNetworkTask(request);
            }
        }
    }

    /**
     * Mirrors likeAction against the unlike URL. Its tag prefix "unlikeAction" is what
     * onRequestSuccess uses to route the response.
     */
    private void unlikeAction(final String talkId, final int position) {
        if (!AccountInfoManager.sharedManager().isUserLogined()) {
            this.startActivity(new Intent(this, PFPhoneLoginActivity.class));
        } else {
            String url = PFInterface.topicUnLikeUrl();
            String jsonData = "";
            try {
                JSONObject object = new JSONObject();
                object.put("userId", AccountInfoManager.sharedManager().loginUserId());
                object.put("talkId", talkId);
                jsonData = object.toString();
            } catch (JSONException e) {
            }

            if (!jsonData.equals("")) {
                RoboSpiceInstance request = RoboSpiceManager.getInstance().startPostRequest(PFTalksActivity.this, url, jsonData, "unlikeAction" + talkId, PFTalksActivity.this);
                this.putNetworkTask(request);
            }
        }
    }

    /**
     * Applies like changes broadcast by other screens, such as the detail screen, to the matching
     * row through likeTalkWithId.
     */
    class LikeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "onActivityResult onReceive");
            String id = intent.getStringExtra("id");
            // A missing "liked" extra counts as false, which clears the row's visitor_like.
            boolean liked = Boolean.valueOf(intent.getBooleanExtra("liked", false));
            String num = intent.getStringExtra("num");
            PFTalksActivity.this.likeTalkWithId(id, liked, num);
        }
    }

    /**
     * Copies a new comment count from a broadcast onto the matching row.
     */
    class CommentsReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String id = intent.getStringExtra("id");
            String num = intent.getStringExtra("num");
            PFTalksActivity.this.commentTalkWithid(id, num);
        }
    }

    /**
     * Handles a newly published talk. It is accepted only when it belongs to this topic or when
     * this list shows all topics.
     */
    class PublishReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            int topicId = intent.getIntExtra("topicId", 0);
            if (topicId == PFTalksActivity.this.topicId || PFTalksActivity.this.topicId == 0) {
                PFTalksActivity.Bean topic = intent.getParcelableExtra("topic");
                // Without a parcelled talk the list is reloaded from the first page. With one, the
                // talk is put at the top without a network call.
                if (topic == null) {
                    PFTalksActivity.this.mPage.fresh();
                    PFTalksActivity.this.loadContacts();
                } else {
                    PFTalksActivity.this.mPage.dataArray.add(0, topic);
                    PFTalksActivity.this.mAdapter.notifyDataSetChanged();
                }
            }
        }
    }


    /**
     * The map entry is written even when no loaded row matches, so a row loaded later for that id
     * still shows the broadcast state. Only the first row with a matching id, compared ignoring
     * case, is updated.
     */
    private void likeTalkWithId(String id, boolean liked, String num) {

        likedMap.put(id, liked);
        for (int i = 0; i < this.mPage.dataArray.size(); i++) {
            if (this.mPage.dataArray.get(i).id.equalsIgnoreCase(id)) {
                this.mPage.dataArray.get(i).like_num = num;
                this.mPage.dataArray.get(i).visitor_like = liked ? "1" : null;
                this.mAdapter.notifyDataSetChanged();
                break;
            }
        }
    }

    /**
     * Updates only the first row whose id matches ignoring case, and nothing changes when the id
     * is not loaded.
     */
    private void commentTalkWithid(String id, String num) {

        for (int i = 0; i < this.mPage.dataArray.size(); i++) {
            if (this.mPage.dataArray.get(i).id.equalsIgnoreCase(id)) {
                this.mPage.dataArray.get(i).comment_num = num;
                this.mAdapter.notifyDataSetChanged();
                break;
            }
        }
    }

    /**
     * Linear search with the same case-insensitive id match. It returns -1 when the talk is no
     * longer in the list, for example after a refresh removed it, and the callers skip the update
     * in that case.
     */
    private int indexOfTalk(String id) {
        for (int i = 0; i < this.mPage.dataArray.size(); i++) {
            if (this.mPage.dataArray.get(i).id.equalsIgnoreCase(id)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Holders form a chain, text to picture to details, so that each view type's holder can be
     * cast to the fields it needs. The adapter creates only TextHolder and PictureHolder.
     */
    public static class DetailsHolder extends PictureHolder {

        View comment_layout;
        View likeuser_layout;

        public DetailsHolder() {
        }

    }

    public static class PictureHolder extends TextHolder {

        StaticGridView gridView;

        public PictureHolder() {
        }


    }

    public static class TextHolder {

        TextView topic_text;
        TextView time_text;
        TextView gender_icon;
        TextView name_text;
        InstrumentedDraweeView user_avactor;
        TextView content_text;
        TextView liulan_text;
        TextView like_text;
        TextView comment_text;
        ImageButton icon_like;
        ImageButton icon_comment;
        View topic_layout;


        public TextHolder() {
        }

        /**
         * Swaps between the liked and not-liked icon selectors. It does nothing if the button was
         * not bound.
         */
        public void setLiked(boolean liked) {
            if (this.icon_like != null) {
                this.icon_like.setImageResource(liked ? R.drawable.icon_zaned_selector : R.drawable.icon_zan_selector);
            }
        }
    }

    /**
     * Binds the rows from mPage.dataArray. Each row's holder is stored in the view tag so that
     * recycled rows skip findViewById.
     */
    public class TalksAdapter extends BaseAdapter {


        @Override
        public int getCount() {
            return PFTalksActivity.this.mPage.dataArray.size();
        }

        @Override
        public Object getItem(int position) {
            // Item and id are not used. Click handlers index mPage.dataArray directly instead.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public int getItemViewType(int position) {
            return 1;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            int type = getItemViewType(position);
            PictureHolder pictureHolder = null;
            TextHolder textHolder = null;
            // A recycled view is reused only if it carries a holder tag. Otherwise a fresh
            // talk_item view is inflated and its holder is filled once.
            if ((convertView != null) && (convertView.getTag() != null)) {
                switch (type) {
                    case 0:
                        textHolder = (PFTalksActivity.TextHolder) convertView.getTag();
                        break;
                    case 1:
                        pictureHolder = (PictureHolder) convertView.getTag();
                        break;
                }
            } else {
                switch (type) {
                    case 0:
                        convertView = LayoutInflater.from(PFTalksActivity.this).inflate(R.layout.talk_item, null);
                        textHolder = new TextHolder();
                        convertView.setTag(textHolder);
                        break;
                    case 1:
                        convertView = LayoutInflater.from(PFTalksActivity.this).inflate(R.layout.talk_item, null);
                        pictureHolder = new PictureHolder();
                        pictureHolder.topic_layout = convertView.findViewById(R.id.layout_topic);
                        pictureHolder.topic_text = (TextView) convertView.findViewById(R.id.text_topic);
                        pictureHolder.name_text = (TextView) convertView.findViewById(R.id.talk_common_name);
                        pictureHolder.time_text = (TextView) convertView.findViewById(R.id.talk_common_time);
                        pictureHolder.gender_icon = (TextView) convertView.findViewById(R.id.talk_common_sex);
                        pictureHolder.user_avactor = (InstrumentedDraweeView) convertView.findViewById(R.id.talk_common_photo);
                        pictureHolder.content_text = (TextView) convertView.findViewById(R.id.talk_content_text);
                        // Row text is cut to three lines with an ellipsis. The full text is shown
                        // on the detail screen reached by a row click.
                        pictureHolder.content_text.setMaxLines(3);
                        pictureHolder.content_text.setEllipsize(TextUtils.TruncateAt.END);
                        pictureHolder.gridView = (StaticGridView) convertView.findViewById(R.id.talk_content_grid);
                        pictureHolder.liulan_text = (TextView) convertView.findViewById(R.id.text_liulan);
                        pictureHolder.like_text = (TextView) convertView.findViewById(R.id.text_like);
                        pictureHolder.comment_text = (TextView) convertView.findViewById(R.id.text_comment);
                        pictureHolder.icon_like = (ImageButton) convertView.findViewById(R.id.icon_like);
                        pictureHolder.icon_comment = (ImageButton) convertView.findViewById(R.id.icon_comment);
                        convertView.setTag(pictureHolder);
                        break;
                }
            }
            // The row's bean is captured as final so that the click listeners below act on this
            // talk even after the view is recycled for another one.
            final Bean bean = PFTalksActivity.this.mPage.dataArray.get(position);
            switch (type) {
                case 0:
                    break;
                case 1:
                    // The topic bar is hidden for talks without a topic object. Its click opens
                    // this same activity for that topic.
                    boolean show = bean.topic != null ? true : false;
                    pictureHolder.topic_layout.setVisibility(show ? View.VISIBLE : View.GONE);
                    if (show) {
                        pictureHolder.topic_text.setText("# " + bean.topic.name);
                        pictureHolder.topic_layout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                PFTalksActivity.this.startActivity(createIntent(PFTalksActivity.this, Integer.valueOf(bean.topic_id), bean.topic.name));
                            }
                        });
                    }
                    pictureHolder.name_text.setText(bean.user.nickname);
                    pictureHolder.time_text.setText(PFDateFormat.getTime(bean.create_time));
                    // Gender "0" selects the girl badge and any other value selects the boy badge.
                    // The badge text shows the age that PFDateFormat derives from the birthday.
                    boolean girl = bean.user.gender.equalsIgnoreCase("0");
                    pictureHolder.gender_icon.setBackgroundResource(girl ? R.drawable.pic_girl_hd_scale : R.drawable.pic_boy_hd_scale);
                    pictureHolder.gender_icon.setText("" + PFDateFormat.getAge(bean.user.birthday));
                    PFFrescoUtils.loadImageIconWithAttachmentId(bean.user.portrait, pictureHolder.user_avactor, PFTalksActivity.this);
                    pictureHolder.user_avactor.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            PFTalksActivity.this.startActivity(PersonalInfoActivity.createActivity(PFTalksActivity.this, Integer.valueOf(bean.user_id), bean.user.nickname));
                        }
                    });

                    if (!TextUtils.isEmpty(bean.content)) {
                        pictureHolder.content_text.setText(bean.content);
                        pictureHolder.content_text.setVisibility(View.VISIBLE);
                    } else {
                        pictureHolder.content_text.setText("");
                        pictureHolder.content_text.setVisibility(View.GONE);
                    }
                    // The grid is shown only when there are image ids. The stored width and
                    // height, which default to 0 when empty, let the grid size its columns for the
                    // image count.
                    if (!TextUtils.isEmpty(bean.imgs) && bean.imgArray().length > 0) {
                        pictureHolder.gridView.setVisibility(View.VISIBLE);
                        int count = bean.imgArray().length;
                        int w = 0, h = 0;
                        if (!TextUtils.isEmpty(bean.img_w)) {
                            w = Integer.valueOf(bean.img_w);
                        }
                        if (!TextUtils.isEmpty(bean.img_h)) {
                            h = Integer.valueOf(bean.img_h);
                        }
                        pictureHolder.gridView.setAutoFitColumes(PFTalksActivity.this, count, w, h);
                        // A new AlbumAdapter is set on every bind, so a recycled grid always shows
                        // this talk's images.
                        pictureHolder.gridView.setAdapter(new AlbumAdapter(PFTalksActivity.this, bean));
                        pictureHolder.gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                // This position is the index within the image grid, which is
                                // passed on so that the photo viewer opens at the tapped image.
                                PFTalksActivity.this.startActivity(PhotoDetailsActivity.createIntent(PFTalksActivity.this, bean.imgArray(), position));
                            }
                        });
                        pictureHolder.gridView.setFocusable(false);
                    } else {
                        pictureHolder.gridView.setVisibility(View.GONE);
                    }

                    // A row shows as liked if visitor_like is set, or if LikeReceiver recorded
                    // true for its id. The same flag decides whether a tap on the like icon sends
                    // an unlike or a like.
                    boolean isLiked = bean.visitor_like == null && (PFTalksActivity.this.likedMap.get(bean.id) == null || !PFTalksActivity.this.likedMap.get(bean.id).booleanValue()) ? false : true;
                    pictureHolder.setLiked(isLiked);
                    // The row buttons are made non-focusable so that the ListView still receives
                    // row clicks and long presses.
                    pictureHolder.icon_like.setFocusable(false);
                    pictureHolder.icon_comment.setFocusable(false);

                    int viewNum = Integer.valueOf(bean.view_num);
                    pictureHolder.liulan_text.setText(PFNumberFormat.getShorNumber(viewNum));
                    int likeNum = Integer.valueOf(bean.like_num);
                    pictureHolder.like_text.setText(PFNumberFormat.getShorNumber(likeNum));
                    int commentNum = Integer.valueOf(bean.comment_num);
                    // The request that the tap sends depends on the state at bind time. The list
                    // is rebound through notifyDataSetChanged once the response updates the bean.
                    pictureHolder.icon_like.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (isLiked) {
                                PFTalksActivity.this.unlikeAction(bean.id, position);
                            } else {
                                PFTalksActivity.this.likeAction(bean.id, position);
                            }
                        }
                    });
                    pictureHolder.comment_text.setText(PFNumberFormat.getShorNumber(commentNum));
                    pictureHolder.icon_comment.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The extra true argument opens the talk screen from the comment icon,
                            // unlike the plain row click in onItemClick.
                            PFTalksActivity.this.startActivity(PFTalkActivity.createIntent(PFTalksActivity.this, bean, true));
                        }
                    });
            }

            return convertView;
        }
    }

    /**
     * Lays out the images of one talk inside the row's grid. A single image gets a size from its
     * aspect ratio, and several images get square cells.
     */
    public static class AlbumAdapter extends BaseAdapter {
        Activity activity;
        String[] imgs;
        Bean bean;

        public AlbumAdapter(Activity activity, Bean bean) {
            this.activity = activity;
            this.imgs = bean.imgArray();
            this.bean = bean;
        }

        @Override
        public int getCount() {
            // At most nine images are shown. For example, 12 ids give 9 cells.
            return imgs.length <= 9 ? imgs.length : 9;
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
            PFTalksActivity.PhotoHolder holder = null;
            if (convertView != null && convertView.getTag() != null) {
                holder = (PFTalksActivity.PhotoHolder) convertView.getTag();
            } else {
                convertView = LayoutInflater.from(this.activity).inflate(R.layout.talk_photo_item, null);
                holder = new PFTalksActivity.PhotoHolder();
                holder.imageView = (InstrumentedDraweeView) convertView.findViewById(R.id.photo_talk);

                holder.imageView.setFocusable(false);
                convertView.setTag(holder);
            }

            // The layout is chosen from the shown count: 1 uses the aspect-ratio layout, 2 or 4
            // give type 2, and any other count gives type 3. Types 2 and 3 both fall into the
            // square-cell branch below.
            int type = 1;
            int count = this.getCount();
            if (count == 1) {
                type = 1;
            } else if (count == 2 || count == 4) {
                type = 2;
            } else {
                type = 3;
            }

            GenericDraweeHierarchy hierarchy = holder.imageView.getHierarchy();
            hierarchy.setActualImageScaleType(ScalingUtils.ScaleType.CENTER_CROP);
            int w = 0;
            int h = 0;
            // This is the width of one of three columns after 30dp is taken from the screen width.
            // For example, on a 1080px screen where 30dp is 90px, it is (1080 - 90) / 3 = 330.
            int itemWidth = (this.activity.getWindowManager().getDefaultDisplay().getWidth() - DensityUtil.dip2px(this.activity, 30)) / 3;
            if (type == 1) {
                hierarchy.setActualImageScaleType(ScalingUtils.ScaleType.FIT_XY);
                // The aspect-ratio sizing is used only when both stored dimensions are present and
                // non-zero. Otherwise the single image becomes a square half as wide as the
                // screen.
                if (!TextUtils.isEmpty(this.bean.img_w) && !TextUtils.isEmpty(this.bean.img_h) && !this.bean.img_w.equals("0") && !this.bean.img_h.equals("0")) {
                    int bw = Integer.valueOf(this.bean.img_w);
                    int bh = Integer.valueOf(this.bean.img_h);
                    // For a tall image the ratio is width over height. With 300x600 the ratio is
                    // 0.5, which is above 0.33, so on a 1080px screen h = 540 and w = 270. A
                    // narrower image such as 100x600 (0.17) gets a 540 square that shows its top
                    // part.
                    if (bw < bh) {
                        float cy = 1.0f / bh;
                        if (bw * cy > 0.33f) {
                            h = this.activity.getWindowManager().getDefaultDisplay().getWidth() / 2;
                            float cx = bw / (bh * 1.0f);
                            w = (int) (h * cx);
                        } else {
                            w = this.activity.getWindowManager().getDefaultDisplay().getWidth() / 2;
                            h = w;
                            hierarchy.setActualImageScaleType(ScalingUtils.ScaleType.FIT_START);
                        }
                    } else {
                        // For a wide image the ratio is height over width. With 800x400 the ratio
                        // is 0.5, so w = 540 and h = 270 on a 1080px screen. A flatter one such as
                        // 900x200 (0.22) gets a 540 square with FIT_START.
                        float cy = 1.0f / bw;
                        if (bh * cy < 0.33f) {
                            h = this.activity.getWindowManager().getDefaultDisplay().getWidth() / 2;
                            w = h;
                            hierarchy.setActualImageScaleType(ScalingUtils.ScaleType.FIT_START);
                        } else {
                            w = this.activity.getWindowManager().getDefaultDisplay().getWidth() / 2;
                            float cx = bh / (bw * 1.0f);
                            h = (int) (w * cx);
                        }
                    }
                } else {
                    h = this.activity.getWindowManager().getDefaultDisplay().getWidth() / 2;
                    w = h;
                }
                holder.imageView.getLayoutParams().height = h;
                holder.imageView.getLayoutParams().width = w;
            } else {
                // Multi-image cells are squares of one third of the width left after the 30dp
                // margin, matching itemWidth above.
                w = (this.activity.getWindowManager().getDefaultDisplay().getWidth() - DensityUtil.dip2px(this.activity, 30)) / 3;
                h = w;
                holder.imageView.getLayoutParams().height = w;
                holder.imageView.getLayoutParams().width = w;
            }
            // The computed cell size is passed in the image URL so that the server can return an
            // image of that size.
            String url = PFInterface.imageAttachmentUrl(this.imgs[position], new PFInterface.Size(w, h));
            ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(Uri.parse(url)).build();
            // Passing the old controller lets Fresco reuse it when a recycled cell is rebound. The
            // view's own listener is kept attached to the new controller.
            DraweeController draweeController =
                    Fresco.newDraweeControllerBuilder()
                            .setImageRequest(imageRequest)
                            .setOldController(holder.imageView.getController())
                            .setControllerListener(holder.imageView.getListener()).setAutoPlayAnimations(true)
                            .build();
            holder.imageView.setController(draweeController);

            return convertView;
        }
    }


    /**
     * Holder for one grid cell. It is stored in the cell view's tag so that recycled cells keep
     * their image view.
     */
    static class PhotoHolder {
        InstrumentedDraweeView imageView;
    }
}
