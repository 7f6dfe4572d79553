/*
 * Shows one talk (a user post) with its author, text, image grid, view, like and comment counts, a
 * list of comments and a horizontal strip of users who liked it. onCreate takes either a full talk
 * bean or only an id from the intent, binds what it has, and a delayed auto-refresh then sends
 * three GET requests: talk detail, comments and like users. Each request carries a tag, and
 * onRequestSuccess routes the reply by that tag on the UI thread, updating the shared fields bean,
 * commentsPage, likeusersPage and liked before rebinding views and adapters. Like and unlike POSTs
 * flip the like state before the reply and broadcast NOTIFICATION_TALK_LIKE_ACTION on success. A
 * receiver registered for the lifetime of the activity takes in comments added on
 * NOTIFICATION_TALK_COMMENT_ADD.
 */
package com.jalritec.ychmusic.activity2.topic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.fresco.sample.instrumentation.InstrumentedDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.api.PFInterface;
import com.jalritec.common.FullyLinearLayoutManager;
import com.jalritec.common.PFClassicRefreshHeader;
import com.jalritec.common.PFDateFormat;
import com.jalritec.common.PFHeader;
import com.jalritec.common.PFNumberFormat;
import com.jalritec.common.PFPage;
import com.jalritec.common.StaticGridView;
import com.jalritec.common.StaticListView;
import com.jalritec.emoji.EmojiTextView;
import com.jalritec.model.UserBean;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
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
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PFTalkActivity extends BaseActivity
        implements PFHeader.PFHeaderListener, RoboSpiceInterface, AdapterView.OnItemClickListener {
    /**
     * Intent extra key for the talk bean as a Parcelable; when present it also supplies talkId.
     */
    static final private String TALK_DATA = "TALK_DATA";
    /**
     * Intent extra key for a boolean; when true, onCreate opens the comments screen as soon as
     * setup ends.
     */
    static final private String TALK_COMMENT = "TALK_COMMENT";
    /**
     * Intent extra key for an int talk id, used when no bean is passed.
     */
    static final private String TALK_ID = "TALK_ID";
    static final private String TAG = "PFTalkActivity";
    private PFHeader mHeaderLayout;
    private StaticListView mListView;
    private CommentAdapter mAdapter;
    private PtrFrameLayout ptrFrameLayout;
    /**
     * Holder type borrowed from PFTalksActivity, filled in initViews with views from this
     * activity's own layout rather than an inflated row.
     */
    private PFTalksActivity.DetailsHolder pictureHolder;
    /**
     * Null when the activity starts with only an id, until the detail reply arrives; while it is
     * null bindData does nothing and the receiver ignores broadcasts.
     */
    private PFTalksActivity.Bean bean;
    /**
     * Used by every request URL, by the like and unlike bodies and by the intents that open the
     * comments and like-user screens.
     */
    private int talkId;
    /**
     * Holds the comment list plus the page, size and time cursor for the next request; its
     * dataArray is read directly by CommentAdapter and handed to the comments screen.
     */
    private PFPage<PFTalkCommentsActivity.Comment> commentsPage;
    private PFPage<LikeUserBean> likeusersPage;
    private CommentsReceiver commentsReceiver;
    /**
     * Current like state as this screen sees it; the like click handler reads it to choose between
     * like and unlike, and the success replies set it to its final value.
     */
    private boolean liked;

    private RecyclerView likeusersView;
    private LikeUserAdapter likeUserAdapter;

    /**
     * Builds an intent that carries a full talk bean, so the header can be drawn before any
     * request returns.
     */
    public static Intent createIntent(Context c, PFTalksActivity.Bean data) {
        Intent intent = new Intent();
        intent.setClass(c, PFTalkActivity.class);
        intent.putExtra(TALK_DATA, data);
        return intent;
    }

    /**
     * Same as the bean-only variant, plus a flag that makes the new screen open the comments
     * screen right away.
     */
    public static Intent createIntent(Context c, PFTalksActivity.Bean data, boolean commentAction) {
        Intent intent = new Intent();
        intent.setClass(c, PFTalkActivity.class);
        intent.putExtra(TALK_DATA, data);
        intent.putExtra(TALK_COMMENT, commentAction);
        return intent;
    }

    /**
     * Builds an intent with only the id; bean stays null, so the header stays empty until the
     * detail reply binds it.
     */
    public static Intent createIntent(Context c, int id) {
        Intent intent = new Intent();
        intent.setClass(c, PFTalkActivity.class);
        intent.putExtra(TALK_ID, id);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pftalk);

        Intent intent = this.getIntent();
        boolean neadComment = false;
        // If both extras are present, the TALK_DATA branch runs second and its id wins. bean.id is
        // a String, and Integer.valueOf throws NumberFormatException if it is not numeric.
        if (intent.hasExtra(TALK_ID)) {
            talkId = intent.getIntExtra(TALK_ID, 0);
        }
        if (intent.hasExtra(TALK_DATA)) {
            bean = intent.getParcelableExtra(TALK_DATA);
            talkId = Integer.valueOf(bean.id);
            neadComment = intent.getBooleanExtra(TALK_COMMENT, false);
        }

        // Registered here and unregistered in onDestroy; the two calls must stay paired for the
        // receiver to be released with the activity.
        commentsReceiver = new CommentsReceiver();
        registerReceiver(commentsReceiver, new IntentFilter("NOTIFICATION_TALK_COMMENT_ADD"));

        // The pages must exist before bindData, because bindComments and bindLikeusers read their
        // dataArray.
        commentsPage = new PFPage<PFTalkCommentsActivity.Comment>();
        likeusersPage = new PFPage<LikeUserBean>();

        // Order matters: initViews finds the views bindData writes to, and initEvents creates the
        // adapters and schedules the first refresh.
        initViews();
        bindData();
        initEvents();

        if (neadComment) {
            // No request has been sent yet at this point, so the comments screen receives whatever
            // list the fresh PFPage holds.
            startActivity(PFTalkCommentsActivity.createIntent(this, talkId, commentsPage.dataArray));
        }
    }

    @Override
    protected void onDestroy() {

        unregisterReceiver(commentsReceiver);

        super.onDestroy();
    }

    @Override
    protected void initViews() {
        mHeaderLayout = (PFHeader) findViewById(R.id.activity_header);
        mListView = (StaticListView) findViewById(R.id.chatlist_listview);
        likeusersView = (RecyclerView) findViewById(R.id.likeusersList);

        // The same PFClassicRefreshHeader object is both the header view and a UI handler, so it
        // redraws as the pull state changes.
        ptrFrameLayout = (PtrFrameLayout) findViewById(R.id.store_house_ptr_frame);
        PFClassicRefreshHeader header = new PFClassicRefreshHeader(this);
        ptrFrameLayout.setHeaderView(header);
        ptrFrameLayout.addPtrUIHandler(header);

        // Every holder field points into the activity layout, so bindData updates the screen in
        // place.
        pictureHolder = new PFTalksActivity.DetailsHolder();
        pictureHolder.topic_layout = findViewById(R.id.layout_topic);
        pictureHolder.topic_text = (TextView) findViewById(R.id.text_topic);
        pictureHolder.name_text = (TextView) findViewById(R.id.talk_common_name);
        pictureHolder.time_text = (TextView) findViewById(R.id.talk_common_time);
        pictureHolder.gender_icon = (TextView) findViewById(R.id.talk_common_sex);
        pictureHolder.user_avactor = (InstrumentedDraweeView) findViewById(R.id.talk_common_photo);
        pictureHolder.content_text = (TextView) findViewById(R.id.talk_content_text);
        pictureHolder.gridView = (StaticGridView) findViewById(R.id.talk_content_grid);
        pictureHolder.liulan_text = (TextView) findViewById(R.id.text_liulan);
        pictureHolder.like_text = (TextView) findViewById(R.id.text_like);
        pictureHolder.comment_text = (TextView) findViewById(R.id.text_comment);
        pictureHolder.icon_like = (ImageButton) findViewById(R.id.icon_like);
        pictureHolder.icon_comment = (ImageButton) findViewById(R.id.icon_comment);

        // These two section headers are shown or hidden by bindComments and bindLikeusers,
        // according to whether their lists have entries.
        pictureHolder.comment_layout = findViewById(R.id.layout_comment_head);
        pictureHolder.likeuser_layout = findViewById(R.id.layout_likeuser_head);
    }

    @Override
    protected void initEvents() {
        this.mHeaderLayout.setListener(this);
        // onCreate runs bindData before initEvents, so this default title replaces any topic title
        // set there; the topic title comes back when the detail reply calls bindData again.
        this.mHeaderLayout.setDefaultTitle("详情", "");

        this.mAdapter = new CommentAdapter();
        this.mListView.setAdapter(mAdapter);
        this.mListView.setOnItemClickListener(this);

        // A horizontal layout manager makes the like-user list a single row of avatars.
        FullyLinearLayoutManager layout = new FullyLinearLayoutManager(this);
        layout.setOrientation(LinearLayoutManager.HORIZONTAL);
        likeusersView.setLayoutManager(layout);
        likeusersView.setItemAnimator(new DefaultItemAnimator());
        likeUserAdapter = new LikeUserAdapter();
        likeusersView.setAdapter(likeUserAdapter);

        ptrFrameLayout.setPtrHandler(new PtrHandler() {
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // The pull is allowed only when the ScrollView layout_scroll, not the content view
                // passed in, can be pulled down, which is when it is scrolled to its top.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, (ScrollView) findViewById(R.id.layout_scroll), header);
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // fresh() runs before the loads so that the page fields read by the URL builders,
                // and the page == 0 test in onRequestSuccess, start from the reset state.
                commentsPage.fresh();
                likeusersPage.fresh();
                loadData();
                loadComments();
                loadLikeUsers();
            }
        });
        // After 300 ms the refresh is triggered from code, so the first load of detail, comments
        // and like users goes through onRefreshBegin, the same path a manual pull takes.
        ptrFrameLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                ptrFrameLayout.autoRefresh(true);
            }
        }, 300);
    }

    /**
     * Called once from onCreate and again after each detail reply; it rewrites every header view
     * and re-attaches the click listeners, replacing the earlier ones.
     */
    private void bindData() {
        if (bean != null) {
            pictureHolder.topic_layout.setVisibility(View.GONE);
            if (bean.topic != null) {
                mHeaderLayout.setDefaultTitle("#" + bean.topic.name + "#", "");
            }
            pictureHolder.name_text.setText(bean.user.nickname);
            pictureHolder.time_text.setText(PFDateFormat.getTime(bean.create_time));
            // A gender of "0" picks the girl drawable; any other value picks the boy drawable. The
            // badge text is the age computed from the birthday.
            boolean girl = bean.user.gender.equalsIgnoreCase("0");
            pictureHolder.gender_icon.setBackgroundResource(girl ? R.drawable.pic_girl_hd_scale : R.drawable.pic_boy_hd_scale);
            pictureHolder.gender_icon.setText("" + PFDateFormat.getAge(bean.user.birthday));
            PFFrescoUtils.loadImageIconWithAttachmentId(bean.user.portrait, pictureHolder.user_avactor, this);
            pictureHolder.user_avactor.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startActivity(PersonalInfoActivity.createActivity(PFTalkActivity.this, Integer.valueOf(bean.user_id), bean.user.nickname));
                }
            });

            if (!TextUtils.isEmpty(bean.content)) {

                pictureHolder.content_text.setText(bean.content);
                pictureHolder.content_text.setVisibility(View.VISIBLE);
            } else {

                pictureHolder.content_text.setText("");
                pictureHolder.content_text.setVisibility(View.GONE);
            }

            // The grid is set up only when imgs is non-empty and imgArray() yields at least one
            // entry.
            if (!TextUtils.isEmpty(bean.imgs) && bean.imgArray().length > 0) {

                int count = bean.imgArray().length;
                pictureHolder.gridView.setFocusable(false);

                // Width and height stay 0 when img_w or img_h is empty. For example, one image
                // with img_w "600" and img_h "400" calls setAutoFitColumes with count 1, w 600 and
                // h 400.
                int w = 0, h = 0;
                if (!TextUtils.isEmpty(bean.img_w))
                    w = Integer.valueOf(bean.img_w);
                if (!TextUtils.isEmpty(bean.img_h))
                    h = Integer.valueOf(bean.img_h);

                pictureHolder.gridView.setAutoFitColumes(this, count, w, h);
                pictureHolder.gridView.setAdapter(new PFTalksActivity.AlbumAdapter(this, bean));
                pictureHolder.gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Opens the photo viewer on the whole image array, starting at the tapped
                        // position.
                        startActivity(PhotoDetailsActivity.createIntent(PFTalkActivity.this, bean.imgArray(), position));
                    }
                });
            }

            // A non-null visitor_like from the server marks the talk as liked by the current
            // viewer.
            liked = bean.visitor_like != null;
            pictureHolder.setLiked(liked);
            pictureHolder.icon_like.setFocusable(false);
            // One listener serves both the like icon and its surrounding layout, so a tap on
            // either toggles the like through the liked field.
            View.OnClickListener likeclickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (liked) {
                        unlikeAction();
                    } else {
                        likeAction();
                    }
                }
            };
            findViewById(R.id.icon_like_layout).setOnClickListener(likeclickListener);
            pictureHolder.icon_like.setOnClickListener(likeclickListener);

            pictureHolder.icon_comment.setFocusable(false);
            // Both the comment icon and its layout open the comments screen with the comments
            // loaded so far.
            View.OnClickListener commentsClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(PFTalkCommentsActivity.createIntent(PFTalkActivity.this, talkId, commentsPage.dataArray));
                }
            };
            findViewById(R.id.icon_comment_layout).setOnClickListener(commentsClickListener);
            pictureHolder.icon_comment.setOnClickListener(commentsClickListener);

            // The counts arrive as strings and are parsed to int before PFNumberFormat shortens
            // them for display.
            int viewNum = Integer.valueOf(bean.view_num);
            pictureHolder.liulan_text.setText(PFNumberFormat.getShorNumber(viewNum));
            int likeNum = Integer.valueOf(bean.like_num);
            pictureHolder.like_text.setText(PFNumberFormat.getShorNumber(likeNum));
            int commentNum = Integer.valueOf(bean.comment_num);
            pictureHolder.comment_text.setText(PFNumberFormat.getShorNumber(commentNum));

            bindComments();
            bindLikeusers();
        }
    }

    /**
     * Only toggles the header's visibility; the list itself is refreshed by callers through
     * mAdapter.notifyDataSetChanged.
     */
    private void bindComments(){
        if (commentsPage.dataArray.size() > 0) {
            pictureHolder.comment_layout.setVisibility(View.VISIBLE);
        } else {
            pictureHolder.comment_layout.setVisibility(View.GONE);
        }
    }

    /**
     * When like users exist, tapping the header opens the full like-user list, seeded with the
     * entries loaded so far.
     */
    private void bindLikeusers(){
        if (likeusersPage.dataArray.size() > 0) {
            pictureHolder.likeuser_layout.setVisibility(View.VISIBLE);
            pictureHolder.likeuser_layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startActivity(PFTalkLikeUsersActivity.createIntent(PFTalkActivity.this, talkId, likeusersPage.dataArray));

                }
            });
        }else{
            pictureHolder.likeuser_layout.setVisibility(View.GONE);
        }
    }

    private void loadComments() {
        // Asks for the page after commentsPage.page, using its size and time cursor. The tag
        // "loadRequestTag" is what sends the reply to the comments branch of onRequestSuccess.
        String url = PFInterface.topicCommentListUrl(talkId, commentsPage.page + 1, commentsPage.size, commentsPage.time);
        this.putNetworkTask(RoboSpiceManager.getInstance().startGetRequest(this, url, 74, "loadRequestTag", 0, this));
    }

    private void loadLikeUsers() {
        // Same paging scheme as loadComments, but tagged "otherRequestTag" so the reply goes to
        // the like-user branch.
        String url = PFInterface.topicLikeUserListUrl(talkId, likeusersPage.page + 1, likeusersPage.size, likeusersPage.time);
        this.putNetworkTask(RoboSpiceManager.getInstance().startGetRequest(this, url, 74, "otherRequestTag", 0, this));
    }

    private void loadData() {

        // The detail reply is tagged "freshRequestTag". It replaces bean and is the only success
        // branch that stops the refresh indicator.
        String url = PFInterface.topicDetailInfoUrl(talkId);
        this.putNetworkTask(RoboSpiceManager.getInstance().startGetRequest(this, url, 74, "freshRequestTag", 0, this));
    }

    /**
     * A guest is sent to the phone login screen and nothing else changes; a logged-in user's id
     * and the talk id are posted as a JSON body.
     */
    private void likeAction() {
        if (!AccountInfoManager.sharedManager().isUserLogined()) {
            startActivity(new Intent(this, PFPhoneLoginActivity.class));
        } else {
            String url = PFInterface.topicLikeUrl();
            String data = "";
            try {
                JSONObject object = new JSONObject();
                object.put("userId", AccountInfoManager.sharedManager().loginUserId());
                object.put("talkId", talkId);

                data = object.toString();
            } catch (JSONException e) {

            }

            // data stays empty only if building the JSON threw, and then no request is sent and
            // the like state is not flipped.
            if (!data.equals("")) {
                // The icon and the field liked flip at once, before the server's response arrives,
                // and the click handler decides between like and unlike from that field.
                liked = !liked;
                pictureHolder.setLiked(liked);
                this.putNetworkTask(RoboSpiceManager.getInstance().startPostRequest(this, url, data, "fourthRequestTag", this));
            }
        }
    }

    /**
     * Mirrors likeAction against the unlike URL, with the tag "cancelRequestTag".
     */
    private void unlikeAction() {
        if (!AccountInfoManager.sharedManager().isUserLogined()) {
            startActivity(new Intent(this, PFPhoneLoginActivity.class));
        } else {
            String url = PFInterface.topicUnLikeUrl();
            String data = "";
            try {
                JSONObject object = new JSONObject();
                object.put("userId", AccountInfoManager.sharedManager().loginUserId());
                object.put("talkId", talkId);

                data = object.toString();
            } catch (JSONException e) {

            }

            // The same flip-before-reply as in likeAction, here turning the like off.
            if (!data.equals("")) {
                liked = !liked;
                pictureHolder.setLiked(liked);
                this.putNetworkTask(RoboSpiceManager.getInstance().startPostRequest(this, url, data, "cancelRequestTag", this));
            }
        }
    }

    @Override
    public void onLeftClicked() {
        onBackPressed();
    }

    /**
     * The header's right button has no action on this screen.
     */
    @Override
    public void onRightClicked() {

    }

    @Override
    public void onRequestSuccess(final RoboSpiceInstance request, final String msg, final String url) {

        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "size = " + url);
                Log.i(TAG, "size = " + msg);
                try {
                    final JSONObject object = new JSONObject(msg);
                    // optInt gives 0 when errorCode is missing, so a reply without that field
                    // counts as success.
                    int errorCode = object.optInt("errorCode");
                    if (errorCode == 0) {

                        if (request.getTag().equalsIgnoreCase("freshRequestTag")) {
                            Gson gson = new Gson();

                            if (!object.isNull("talk")) {
                                bean = gson.fromJson(object.optJSONObject("talk").toString(),
                                        PFTalksActivity.Bean.class);
                                bindData();

                                // refreshComplete is skipped when request.isPreCache() is true, so
                                // the pull indicator keeps running until the other reply for this
                                // request arrives.
                                if(!request.isPreCache())
                                    ptrFrameLayout.refreshComplete();
                            }

                        } else if (request.getTag().equalsIgnoreCase("loadRequestTag")) {

                            Gson gson = new Gson();

                            if (!object.isNull("comments")) {
                                ArrayList<PFTalkCommentsActivity.Comment> list = gson.fromJson(object.optJSONArray("comments").toString(),
                                        new TypeToken<List<PFTalkCommentsActivity.Comment>>() {
                                        }.getType());

                                // A pre-cached list fills the page only while it is empty, so it
                                // never replaces loaded data, and it does not move the page
                                // cursor.
                                if (request.isPreCache()) {
                                    if (commentsPage.isEmpty()) {
                                        commentsPage.dataArray = list;
                                    }
                                } else {
                                    // Page 0 replaces the list, which is the case after fresh();
                                    // later pages append. The cursor steps only when the reply has
                                    // entries, so an empty page leaves page and time as they were.
                                    if (commentsPage.page == 0) {
                                        commentsPage.dataArray = list;
                                    } else {
                                        commentsPage.dataArray.addAll(list);
                                    }

                                    if (list.size() > 0) {
                                        commentsPage.step(object.optLong("time"));
                                    }
                                }

                                bindComments();
                            }

                            // Called even when the reply has no comments field, so the list
                            // redraws from whatever dataArray holds.
                            mAdapter.notifyDataSetChanged();
                        } else if (request.getTag().equalsIgnoreCase("otherRequestTag")) {

                            Gson gson = new Gson();

                            if (!object.isNull("likeUsers")) {
                                ArrayList<LikeUserBean> list = gson.fromJson(object.optJSONArray("likeUsers").toString(),
                                        new TypeToken<List<LikeUserBean>>() {
                                        }.getType());

                                // Same pre-cache and paging rules as the comments branch, applied
                                // to likeusersPage.
                                if (request.isPreCache()) {
                                    if (likeusersPage.isEmpty()) {
                                        likeusersPage.dataArray = list;
                                    }
                                } else {
                                    if (likeusersPage.page == 0) {
                                        likeusersPage.dataArray = list;
                                    } else {
                                        likeusersPage.dataArray.addAll(list);
                                    }

                                    if (list.size() > 0) {
                                        likeusersPage.step(object.optLong("time"));
                                    }
                                }

                                bindLikeusers();
                            }

                            likeUserAdapter.notifyDataSetChanged();
                        }else if (request.getTag().equalsIgnoreCase("fourthRequestTag")) {
                            // On like success the raw likeNum string is shown without
                            // PFNumberFormat shortening, bean is marked liked, and like users
                            // reload from the first page so the new liker appears. The broadcast
                            // tells other screens the id, count and liked state.
                            String likeNum = object.optString("likeNum");
                            bean.like_num = likeNum;
                            bean.visitor_like = "1";
                            liked = true;

                            pictureHolder.like_text.setText(likeNum);

                            likeusersPage.fresh();
                            loadLikeUsers();

                            Intent intent = new Intent("NOTIFICATION_TALK_LIKE_ACTION");
                            intent.putExtra("id", bean.id);
                            intent.putExtra("num", bean.like_num);
                            intent.putExtra("liked", true);

                            sendBroadcast(intent);
                        }else if (request.getTag().equalsIgnoreCase("cancelRequestTag")) {
                            // Unlike success mirrors the like branch: it clears visitor_like, sets
                            // liked and the icon to false, reloads like users and broadcasts liked
                            // false.
                            String likeNum = object.optString("likeNum");
                            bean.like_num = likeNum;

                            pictureHolder.like_text.setText(likeNum);

                            bean.visitor_like = null;
                            liked = false;
                            pictureHolder.setLiked(false);

                            likeusersPage.fresh();
                            loadLikeUsers();

                            Intent intent = new Intent("NOTIFICATION_TALK_LIKE_ACTION");
                            intent.putExtra("id", bean.id);
                            intent.putExtra("num", bean.like_num);
                            intent.putExtra("liked", false);

                            sendBroadcast(intent);
                        }
                    } else {
                        // A non-zero errorCode leaves all state as it is, including a like flag
                        // already flipped by likeAction or unlikeAction.
                        Log.i(TAG, "errorDetail");
                    }
                } catch (JSONException e) {
                    // A reply that is not valid JSON is only logged; the views and the refresh
                    // indicator are not touched on this path.
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onRequestFailed(final RoboSpiceInstance request, final String url) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ptrFrameLayout.refreshComplete();
                Log.i(TAG, "errorDetail");
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

        // A comment row tap opens the comments screen with the loaded list and the tapped
        // position.
        startActivity(PFTalkCommentsActivity.createIntent(this, talkId, commentsPage.dataArray, i));
    }

    /**
     * Adds no fields to UserBean; its own CREATOR makes unparcelling produce LikeUserBean
     * instances, and writeToParcel writes only what the superclass writes.
     */
    static class LikeUserBean extends UserBean {

        public static final Parcelable.Creator<LikeUserBean> CREATOR = new Parcelable.Creator<LikeUserBean>() {

            @Override
            public LikeUserBean createFromParcel(Parcel source) {

                return new LikeUserBean(source);
            }

            @Override
            public LikeUserBean[] newArray(int size) {

                return new LikeUserBean[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
        }

        public LikeUserBean() {
        }

        protected LikeUserBean(Parcel in) {
            super(in);
        }
    }

    /**
     * Reads likeusersPage.dataArray directly, so any code that replaces or changes that list must
     * then call notifyDataSetChanged.
     */
    class LikeUserAdapter extends RecyclerView.Adapter<LikeUserAdapter.LikeUserViewHolder> {
        @Override
        public LikeUserViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View view = LayoutInflater.from(PFTalkActivity.this).inflate(R.layout.like_user, null);

            LikeUserViewHolder holder = new LikeUserViewHolder(view);
            holder.photo = (InstrumentedDraweeView) view.findViewById(R.id.like_photo);
            return holder;
        }

        @Override
        public void onBindViewHolder(LikeUserViewHolder holder, int position) {
            InstrumentedDraweeView portrait = holder.photo;
            final LikeUserBean likeuser = likeusersPage.dataArray.get(position);

            // The requested image size comes from the view's current width and height, which are 0
            // until the view has been laid out.
            String uri = PFInterface.imageAttachmentUrl(likeuser.portrait, new PFInterface.Size(portrait.getWidth(), portrait.getHeight()));
            ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(Uri.parse(uri)).build();
            // Passing the old controller lets Fresco reuse the drawee's existing controller when a
            // recycled holder is rebound.
            DraweeController draweeController = Fresco.newDraweeControllerBuilder()
                    .setImageRequest(imageRequest)
                    .setOldController(portrait.getController())
                    .setControllerListener(portrait.getListener())
                    .setAutoPlayAnimations(true)
                    .build();

            portrait.setController(draweeController);
            // Tapping an avatar opens that user's profile; user_id is parsed with Integer.valueOf.
            portrait.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = PersonalInfoActivity.createActivity(PFTalkActivity.this,
                            Integer.valueOf(likeuser.user_id), likeuser.nickname);
                    startActivity(intent);
                }
            });
        }

        @Override
        public int getItemCount() {
            return likeusersPage.dataArray.size();
        }

        class LikeUserViewHolder extends RecyclerView.ViewHolder {

            InstrumentedDraweeView photo;

            public LikeUserViewHolder(View itemView) {
                super(itemView);
            }
        }
    }

    /**
     * Reacts only when bean is loaded and its id matches the broadcast id. The raw count string
     * replaces comment_num, and a new comment, if included, goes to index 0 so it shows first.
     */
    class CommentsReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String id = intent.getStringExtra("id");
            String num = intent.getStringExtra("num");
            PFTalkCommentsActivity.Comment comment = intent.getParcelableExtra("comment");

            if (bean != null && bean.id.equalsIgnoreCase(id)) {
                bean.comment_num = num;
                pictureHolder.comment_text.setText(num);

                if (comment != null) {
                    commentsPage.dataArray.add(0, comment);

                    mAdapter.notifyDataSetChanged();
                    bindComments();
                }
            }
        }
    }

    /**
     * Stored in each row view's tag so getView can reuse a recycled row without looking up its
     * child views again.
     */
    class CommentHolder {

        InstrumentedDraweeView photo;
        TextView nickname;
        EmojiTextView comment;
        TextView date;
    }

    /**
     * Draws commentsPage.dataArray. getItem returns null and getItemId returns 0, so click
     * handling relies on the position alone.
     */
    private class CommentAdapter extends BaseAdapter {

        private LayoutInflater mInflater;

        public CommentAdapter() {
            mInflater = LayoutInflater.from(getApplicationContext());
        }

        @Override
        public int getCount() {
            return commentsPage.dataArray.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            CommentHolder holder;
            // A view is reused only when it carries a holder tag; otherwise a new row is inflated
            // and tagged.
            if (view != null && view.getTag() != null) {
                holder = (CommentHolder) view.getTag();
            } else {
                view = mInflater.inflate(R.layout.list_comment_item, null);
                holder = new CommentHolder();
                holder.photo = (InstrumentedDraweeView) view.findViewById(R.id.work_comment_portrait);
                holder.nickname = (TextView) view.findViewById(R.id.work_comment_nickname);
                holder.comment = (EmojiTextView) view.findViewById(R.id.work_comment_content);
                holder.date = (TextView) view.findViewById(R.id.work_comment_date);
                view.setTag(holder);
            }

            final PFTalkCommentsActivity.Comment comment = commentsPage.dataArray.get(i);
            InstrumentedDraweeView photoView = holder.photo;
            if (comment.user != null) {
                // The avatar is requested as a square whose side is the photo_vactor_size_small
                // dimension.
                int photoW = (int) getResources().getDimension(R.dimen.photo_vactor_size_small);
                String uri = PFInterface.imageAttachmentUrl(comment.user.getPortrait(), new PFInterface.Size(photoW, photoW));
                ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(Uri.parse(uri)).build();
                DraweeController draweeController = Fresco.newDraweeControllerBuilder()
                        .setImageRequest(imageRequest)
                        .setOldController(photoView.getController())
                        .setControllerListener(photoView.getListener())
                        .setAutoPlayAnimations(true)
                        .build();

                photoView.setController(draweeController);
            } else {
                // Setting a null controller clears the image a recycled row may still show from an
                // earlier comment.
                photoView.setController(null);
            }
            // Position is stored under the view's id for the portrait click handler
            photoView.setTag(photoView.getId(), Integer.valueOf(i));

            // One listener is shared by all rows; it finds the comment from the position stored in
            // the view's tag.
            photoView.setOnClickListener(iconClickListener);


            if (comment.user != null && comment.user.getNickname() != null) {
                holder.nickname.setText(comment.user.getNickname());
            } else {
                holder.nickname.setText("");
            }

            if (comment.content != null) {
                // A reply shows "回复 " plus the parent's nickname in the black_deep color, then the
                // content. Both texts are HTML-encoded before Html.fromHtml, so markup typed by
                // users is shown as plain text.
                if (comment.parent_id != null && comment.parent != null && comment.parent.nickname != null) {
                    holder.comment.setText(Html.fromHtml("回复 <font color='" + getResources().getColor(R.color.black_deep) + "' >"
                            + TextUtils.htmlEncode(comment.parent.nickname) + "</font> : " + TextUtils.htmlEncode(comment.content)));
                } else {
                    String content = comment.content;
                    holder.comment.setText(content);
                }
            } else {
                holder.comment.setText("");
            }
            if (comment.create_time != null) {
                holder.date.setText(PFDateFormat.getTime(comment.create_time));
            } else {
                holder.date.setText("");
            }
            return view;
        }

        /**
         * Acts only on taps whose view id is the portrait id, and opens a profile only when the
         * comment has a user.
         */
        View.OnClickListener iconClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                int viewId = v.getId();
                if (viewId == R.id.work_comment_portrait) {
                    final PFTalkCommentsActivity.Comment comment = commentsPage.dataArray.get(((Integer) v.getTag(v.getId())).intValue());
                    if (comment.user != null) {
                        startActivity(PersonalInfoActivity.createActivity(PFTalkActivity.this, Integer.valueOf(comment.user_id), comment.user.getNickname()));
                    }
                }
            }
        };
    }
}
