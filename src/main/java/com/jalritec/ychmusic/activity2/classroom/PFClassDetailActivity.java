/*
 * Shows one micro-lesson and lets the user comment on it or go on to sign up. The Bean passed in
 * the intent fills the screen at once. onCreate takes its id, and if that is positive two GET
 * requests start: one for the weike with its options and one for the newest comments. Both come
 * back to onRequestSuccess, which tells them apart by tag. A weike reply replaces mData and
 * mOptions and redraws the fields, and a comments reply redraws the preview. Posting a comment
 * uses its own callback and reloads the preview on success, while sign-up needs a logged-in user
 * and the pay options from the weike reply.
 */
package com.jalritec.ychmusic.activity2.classroom;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.fresco.sample.instrumentation.InstrumentedDraweeView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.api.PFInterface;
import com.jalritec.common.PFDateFormat;
import com.jalritec.common.PFHeader;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.util.PFFrescoUtils;
import com.jalritec.util.PFShare;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.PFPhoneLoginActivity;
import com.jalritec.ychmusic.activity2.concert.PFConcertCommentActivity;
import com.jalritec.ychmusic.activity2.concert.PFConcertDetailActivity;
import com.jalritec.ychmusic.activity2.group.PFGroupChatActivity;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One weike, a micro-lesson (/weike?id), with its pay options, the entry to the people who joined,
 * the entry to its group when it has one (PFGroupChatActivity.JoinAfterCheck), its newest comments
 * with a box to add one (/weike/comments, /weike/comment), and the sign-up button that opens
 * classroom.PFParticpationActivity.
 */
public class PFClassDetailActivity extends BaseActivity implements PFHeader.PFHeaderListener, RoboSpiceInterface {

    private static final String INTENT_PARAM_DATA = "data";
    /** How many of the newest comments the detail shows. */
    private static final int COMMENT_PREVIEW_SIZE = 5;

    /**
     * Id used for every request; it stays 0 when the intent brings no Bean or an empty id, and
     * then loadWeike and loadComments send nothing.
     */
    private int weikeId = 0;
    /**
     * Starts as the Bean from the intent and is replaced whenever a weike reply carries a "weike"
     * object; freshData, onJoin and the group row all read it.
     */
    private Bean mData = null;
    /**
     * Null until a weike reply carries "options"; onJoin passes it to the sign-up screen and
     * onRightClicked takes its share link from it.
     */
    private PFConcertDetailActivity.OptionsBean mOptions = null;

    private PFHeader mHeaderLayout;
    private InstrumentedDraweeView photo;
    private TextView title;
    private TextView time;
    private TextView price;
    private TextView limit;
    private TextView supporters;
    private TextView group;
    private LinearLayout commentsLayout;
    private EditText commentEdit;
    private Button commentButton;
    private Button joinButton;

    /**
     * Only the Bean travels in the intent; onCreate derives the id to load from its id field.
     */
    public static Intent createActivity(Context context, Bean weike) {
        Intent intent = new Intent(context, PFClassDetailActivity.class);
        intent.putExtra(INTENT_PARAM_DATA, weike);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mData = getIntent().getParcelableExtra(INTENT_PARAM_DATA);
        // An id such as "12" gives weikeId 12; with no Bean or an empty id, weikeId stays 0 and
        // the screen shows only what the intent brought.
        if (mData != null && !TextUtils.isEmpty(mData.id)) {
            weikeId = Integer.valueOf(mData.id);
        }
        setContentView(R.layout.activity_pf_class_detail);
        initViews();
        initEvents();
    }

    @Override
    protected void initViews() {
        mHeaderLayout = (PFHeader) findViewById(R.id.class_detail_header);
        mHeaderLayout.setDefaultTitle("微课详情", "");
        mHeaderLayout.getmRightBtn().setText("分享");
        mHeaderLayout.setListener(this);

        photo = (InstrumentedDraweeView) findViewById(R.id.class_detail_photo);
        title = (TextView) findViewById(R.id.class_detail_title);
        time = (TextView) findViewById(R.id.class_detail_time);
        price = (TextView) findViewById(R.id.class_detail_price);
        limit = (TextView) findViewById(R.id.class_detail_limit);
        supporters = (TextView) findViewById(R.id.class_detail_supporters);
        group = (TextView) findViewById(R.id.class_detail_group);
        commentsLayout = (LinearLayout) findViewById(R.id.class_detail_comments);
        commentEdit = (EditText) findViewById(R.id.class_detail_comment_edit);
        commentButton = (Button) findViewById(R.id.class_detail_comment_send);
        joinButton = (Button) findViewById(R.id.class_detail_join);
        // Draws the Bean from the intent right away, so the screen has content before any reply
        // arrives.
        freshData();
    }

    @Override
    protected void initEvents() {
        supporters.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(PFWeikeSupportusersActivity.createIntent(PFClassDetailActivity.this, weikeId));
            }
        });
        group.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The row is only visible when group_id is non-empty, as freshData sets it, so a
                // click passes a real group id.
                PFGroupChatActivity.JoinAfterCheck(PFClassDetailActivity.this, mData.group_id);
            }
        });
        commentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendComment();
            }
        });
        joinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onJoin();
            }
        });
        // Both requests start once the listeners are in place; their replies meet in
        // onRequestSuccess and are told apart by tag.
        loadWeike();
        loadComments();
    }

    private void loadWeike() {
        if (weikeId > 0) {
            // The tag freshRequestTag sends the reply to the branch that replaces mData and
            // mOptions; onJoin calls this again when the options are still missing.
            putNetworkTask(RoboSpiceManager.getInstance().startGetRequest(this, PFInterface.weiketUrl(weikeId), 74, "freshRequestTag", 0, this));
        }
    }

    private void loadComments() {
        if (weikeId > 0) {
            // Asks for the first page with COMMENT_PREVIEW_SIZE entries, so at most five of the
            // newest comments come back.
            String url = PFInterface.weikeCommentsUrl(weikeId, 1, COMMENT_PREVIEW_SIZE, 0);
            putNetworkTask(RoboSpiceManager.getInstance().startGetRequest(this, url, 74, "loadRequestTag", 0, this));
        }
    }

    private void freshData() {
        // Without data there is nothing to sign up for, so the join button stays off and the
        // fields keep their layout defaults.
        if (mData == null) {
            joinButton.setEnabled(false);
            return;
        }
        if (!TextUtils.isEmpty(mData.icon)) {
            PFFrescoUtils.loadImageBannerWithAttachmentId(mData.icon, photo, this);
        }
        title.setText(mData.title);
        // A null show_time leaves the time label untouched rather than formatting a missing value.
        if (mData.show_time != null) {
            time.setText("开课时间: " + PFDateFormat.getMineTime(mData.show_time));
        }
        price.setText("价格: " + mData.price + "元");
        // The two bounds print as a range; for example, limit_min 1 and limit_max 3 give "每人可报: 1
        // - 3份".
        limit.setText("每人可报: " + mData.limit_min + " - " + mData.limit_max + "份");
        // The group entry is hidden when group_id is null or empty, which keeps its click handler
        // from running without a group.
        group.setVisibility(TextUtils.isEmpty(mData.group_id) ? View.GONE : View.VISIBLE);
        joinButton.setEnabled(true);
    }

    private void onJoin() {
        if (mData == null) {
            return;
        }
        // Login is checked before the options, so a logged-out user goes to the phone login screen
        // even while options are loading.
        if (!AccountInfoManager.sharedManager().isUserLogined()) {
            startActivity(new Intent(this, PFPhoneLoginActivity.class));
            return;
        }
        // The sign-up screen reads the pay options, which come with the weike reply.
        if (mOptions == null || mOptions.payOptions == null || mOptions.payOptions.isEmpty()) {
            // The tap only retries the weike request; the user must tap again once the reply has
            // filled mOptions.
            showCustomToast("报名信息加载中，请稍后");
            loadWeike();
            return;
        }
        startActivity(PFParticpationActivity.createIntent(this, mData, mOptions));
    }

    private void sendComment() {
        if (!AccountInfoManager.sharedManager().isUserLogined()) {
            startActivity(new Intent(this, PFPhoneLoginActivity.class));
            return;
        }
        String content = commentEdit.getText().toString();
        // Blank text and text over 200 characters get the same warning: 201 characters are refused
        // while exactly 200 pass, and the text is sent untrimmed.
        if (content.trim().isEmpty() || content.length() > 200) {
            showCustomToast(getString(R.string.comment_empty_warn));
            return;
        }
        JSONObject json = new JSONObject();
        try {
            json.put("weikeId", weikeId);
            json.put("userId", AccountInfoManager.sharedManager().loginUserId());
            json.put("content", content);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        // This post has its own callback, so its reply never reaches the activity's tag-based
        // onRequestSuccess.
        putNetworkTask(RoboSpiceManager.getInstance().startPostRequest(this, PFInterface.weikeCommentUrl(), json.toString(), "otherRequestTag", new RoboSpiceInterface() {
            @Override
            public void onRequestSuccess(RoboSpiceInstance request, String result, String url) {
                try {
                    JSONObject reply = new JSONObject(result);
                    // optInt gives 0 when errorCode is missing, so a reply without it counts as
                    // success.
                    if (reply.optInt("errorCode") == 0) {
                        commentEdit.setText("");
                        showCustomToast(getString(R.string.comment_success));
                        // Clears the box and reloads the preview so the new comment appears among
                        // the newest ones.
                        loadComments();
                    } else {
                        showCustomToast(getString(R.string.comment_failed));
                    }
                } catch (JSONException e) {
                    showCustomToast(getString(R.string.comment_failed));
                }
            }

            @Override
            public void onRequestFailed(RoboSpiceInstance request, String url) {
                showCustomToast(getString(R.string.comment_failed));
            }
        }));
    }

    @Override
    public void onRequestSuccess(RoboSpiceInstance request, String result, String url) {
        try {
            JSONObject json = new JSONObject(result);
            // A failing reply shows errorDetail only when it came from the network and the detail
            // is non-empty; a cached failure stays silent.
            if (json.optInt("errorCode") != 0) {
                if (!request.isPreCache() && !TextUtils.isEmpty(json.optString("errorDetail"))) {
                    showCustomToast(json.optString("errorDetail"));
                }
                return;
            }
            Gson gson = new Gson();
            if (request.getTag().equalsIgnoreCase("freshRequestTag")) {
                // A reply without "weike" keeps the current mData, and freshData still redraws
                // from it.
                if (!json.isNull("weike")) {
                    mData = gson.fromJson(json.optJSONObject("weike").toString(), Bean.class);
                }
                if (!json.isNull("options")) {
                    // The options use the concert's OptionsBean, so both sign-up flows read the
                    // same pay option shape.
                    mOptions = gson.fromJson(json.optJSONObject("options").toString(), PFConcertDetailActivity.OptionsBean.class);
                }
                freshData();
            } else if (request.getTag().equalsIgnoreCase("loadRequestTag")) {
                if (!json.isNull("comments")) {
                    List<PFConcertCommentActivity.Comment> comments = gson.fromJson(json.optJSONArray("comments").toString(),
                            new TypeToken<List<PFConcertCommentActivity.Comment>>() {
                            }.getType());
                    // Reuses the concert detail's row builder, which empties the layout first, so
                    // a reload after posting replaces the rows rather than adding to them.
                    PFConcertDetailActivity.showComments(this, commentsLayout, comments, COMMENT_PREVIEW_SIZE);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRequestFailed(RoboSpiceInstance request, String url) {
        // A failed detail load warns only when nothing at all is on screen; a failed comment load
        // is silent.
        if (request.getTag().equalsIgnoreCase("freshRequestTag") && mData == null) {
            showCustomToast("加载失败，请检查网络");
        }
    }

    @Override
    public void onLeftClicked() {
        finish();
    }

    @Override
    public void onRightClicked() {
        // Share stays inert until a weike reply has brought a non-empty share link.
        if (mOptions != null && !TextUtils.isEmpty(mOptions.shareLink)) {
            new PFShare(this).shareLinkUrl(mOptions.shareLink);
        }
    }

    /**
     * A weike as the server sends it under "weikes" and "weike"; limit_min and limit_max bound how
     * many a person may sign up for; group_id is the lesson's group, if it has one.
     */
    public static class Bean implements Parcelable {
        public String id;
        public String title;
        public String icon;
        public String show_time;
        public String price;
        /**
         * Unlike the concert Bean, the limits here are ints, so a key missing from the reply
         * leaves them at 0.
         */
        public int limit_min;
        public int limit_max;
        public String group_id;

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The write order must match the read order in the Parcel constructor field by field,
            // or values land in the wrong fields.
            dest.writeString(this.id);
            dest.writeString(this.title);
            dest.writeString(this.icon);
            dest.writeString(this.show_time);
            dest.writeString(this.price);
            dest.writeInt(this.limit_min);
            dest.writeInt(this.limit_max);
            dest.writeString(this.group_id);
        }

        public Bean() {
        }

        protected Bean(Parcel in) {
            this.id = in.readString();
            this.title = in.readString();
            this.icon = in.readString();
            this.show_time = in.readString();
            this.price = in.readString();
            this.limit_min = in.readInt();
            this.limit_max = in.readInt();
            this.group_id = in.readString();
        }

        public static final Parcelable.Creator<Bean> CREATOR = new Parcelable.Creator<Bean>() {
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
}
