/*
 * Shows one concert, its newest comments and a sign-up button, and provides the comment row
 * builder that the micro-lesson detail reuses. The screen starts from an id and draws a passed
 * Bean at once. A positive id then starts a concert request and a comments request, whose replies
 * onRequestSuccess tells apart by tag. The concert reply replaces the Bean and the pay options and
 * redraws, which also decides whether sign-up is open. Returning from the full comment list
 * reloads the preview, and the static instance points at the open screen while it lives.
 */
package com.jalritec.ychmusic.activity2.concert;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.fresco.sample.instrumentation.InstrumentedDraweeView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.api.PFInterface;
import com.jalritec.common.PFConcertStatus;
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

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One concert (/concert?id) with its pay options, the entry to the people who signed up, the
 * newest comments with the entry to all of them, and the sign-up button that opens
 * PFParticpationActivity with the concert and its options.
 */
public class PFConcertDetailActivity extends BaseActivity implements PFHeader.PFHeaderListener, RoboSpiceInterface {

    /**
     * The Bean under "data" is optional; the id under "id" drives every request.
     */
    private static final String INTENT_PARAM_DATA = "data";
    private static final String INTENT_PARAM_ID = "id";
    /**
     * Request code for the full comment list; a RESULT_OK from it reloads the preview.
     */
    private static final int REQUEST_COMMENT = 1;
    /** How many of the newest comments the detail shows. */
    private static final int COMMENT_PREVIEW_SIZE = 3;

    /**
     * The open detail screen, or null. The sign-up screens finish it once a ticket is paid.
     */
    public static PFConcertDetailActivity instance = null;

    /**
     * It is 0 when the intent carries no id, and then nothing is requested and only a passed Bean
     * is shown.
     */
    private int concertId = 0;
    /**
     * Starts as the intent's Bean, if there is one, and is replaced by each reply that carries
     * "concert".
     */
    private Bean mData = null;
    /**
     * Null until a concert reply carries "options"; sign-up and share both need it.
     */
    private OptionsBean mOptions = null;

    private PFHeader mHeaderLayout;
    private InstrumentedDraweeView photo;
    private TextView title;
    private TextView status;
    private TextView time;
    private TextView location;
    private TextView price;
    private TextView limit;
    private TextView supporters;
    private TextView commentsTitle;
    private LinearLayout commentsLayout;
    private Button joinButton;

    public static Intent createActivity(Context context, Bean concert) {
        Intent intent = new Intent(context, PFConcertDetailActivity.class);
        intent.putExtra(INTENT_PARAM_DATA, concert);
        // The id also goes in as an int, parsed from the Bean's id string such as "34"; onCreate
        // reads this extra, not the Bean's field.
        intent.putExtra(INTENT_PARAM_ID, Integer.valueOf(concert.id));
        return intent;
    }

    /**
     * With only an id the screen starts empty, with join off, until the concert reply arrives.
     */
    public static Intent createActivity(Context context, int id) {
        Intent intent = new Intent(context, PFConcertDetailActivity.class);
        intent.putExtra(INTENT_PARAM_ID, id);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set first thing, so the reference exists for the whole life of this screen.
        instance = this;
        Intent intent = getIntent();
        mData = intent.getParcelableExtra(INTENT_PARAM_DATA);
        concertId = intent.getIntExtra(INTENT_PARAM_ID, 0);

        setContentView(R.layout.activity_pf_concert_detail);
        initViews();
        initEvents();
    }

    @Override
    protected void onDestroy() {
        // Clears the reference only if no newer detail screen has taken it over since.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    protected void initViews() {
        mHeaderLayout = (PFHeader) findViewById(R.id.concert_detail_header);
        mHeaderLayout.setDefaultTitle("演出详情", "");
        mHeaderLayout.getmRightBtn().setText("分享");
        mHeaderLayout.setListener(this);

        photo = (InstrumentedDraweeView) findViewById(R.id.concert_detail_photo);
        title = (TextView) findViewById(R.id.concert_detail_title);
        status = (TextView) findViewById(R.id.concert_detail_status);
        time = (TextView) findViewById(R.id.concert_detail_time);
        location = (TextView) findViewById(R.id.concert_detail_location);
        price = (TextView) findViewById(R.id.concert_detail_price);
        limit = (TextView) findViewById(R.id.concert_detail_limit);
        supporters = (TextView) findViewById(R.id.concert_detail_supporters);
        commentsTitle = (TextView) findViewById(R.id.concert_detail_comments_title);
        commentsLayout = (LinearLayout) findViewById(R.id.concert_detail_comments);
        joinButton = (Button) findViewById(R.id.concert_detail_join);
        // Draws the passed Bean, or disables join when there is none, before any request goes out.
        freshData();
    }

    @Override
    protected void initEvents() {
        supporters.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(PFConcernSupportusersActivity.createIntent(PFConcertDetailActivity.this, concertId));
            }
        });
        commentsTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Started for a result, so a RESULT_OK from the full list can trigger a preview
                // reload here.
                startActivityForResult(PFConcertCommentActivity.createIntent(PFConcertDetailActivity.this, concertId), REQUEST_COMMENT);
            }
        });
        joinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onJoin();
            }
        });
        // Both requests start after the listeners are set; a missing id sends neither.
        loadConcert();
        loadComments();
    }

    private void loadConcert() {
        if (concertId > 0) {
            putNetworkTask(RoboSpiceManager.getInstance().startGetRequest(this, PFInterface.concertUrl(concertId), 74, "freshRequestTag", 0, this));
        }
    }

    private void loadComments() {
        if (concertId > 0) {
            // First page with COMMENT_PREVIEW_SIZE entries, so at most three comments come back.
            String url = PFInterface.concertCommentsUrl(concertId, 1, COMMENT_PREVIEW_SIZE, 0);
            putNetworkTask(RoboSpiceManager.getInstance().startGetRequest(this, url, 74, "loadRequestTag", 0, this));
        }
    }

    private void freshData() {
        // Stays false without data, so join is off until a Bean is known.
        boolean joinable = false;
        if (mData != null) {
            if (!TextUtils.isEmpty(mData.icon)) {
                PFFrescoUtils.loadImageBannerWithAttachmentId(mData.icon, photo, this);
            }
            title.setText(mData.title);
            // The status string maps to a PFConcertStatus, which supplies both the label and its
            // background.
            PFConcertStatus concertStatus = PFConcertStatus.ValueOf(mData.status);
            status.setText(concertStatus.toString());
            status.setBackgroundResource(concertStatus.getBackgroundRes());
            if (mData.show_time != null) {
                time.setText("时间: " + PFDateFormat.getMineTime(mData.show_time));
            }
            // A null location prints as an empty value after the label rather than "null".
            location.setText("地点: " + (mData.location == null ? "" : mData.location));
            String priceText = "票价: " + mData.price + "元";
            // For example, price "80" with price_child "40" gives "票价: 80元   儿童票: 40元", while
            // price_child "0" leaves only the first part.
            if (mData.isChildAble()) {
                priceText += "   儿童票: " + mData.price_child + "元";
            }
            price.setText(priceText);
            // Either bound alone is enough to show the row. limit_min "10" with an empty limit_max
            // gives "人数: 10 - 不限人", an empty limit_min with limit_max "50" gives "人数: 0 - 50人",
            // and both empty hide the row.
            if (!TextUtils.isEmpty(mData.limit_min) || !TextUtils.isEmpty(mData.limit_max)) {
                limit.setText("人数: " + (TextUtils.isEmpty(mData.limit_min) ? "0" : mData.limit_min)
                        + " - " + (TextUtils.isEmpty(mData.limit_max) ? "不限" : mData.limit_max) + "人");
                limit.setVisibility(View.VISIBLE);
            } else {
                limit.setVisibility(View.GONE);
            }
            // A null support_num shows as 0.
            supporters.setText("报名的人(" + (mData.support_num == null ? "0" : mData.support_num) + ")");
            // Sign-up stays open until the concert has failed or is over.
            joinable = concertStatus != PFConcertStatus.FAILED && concertStatus != PFConcertStatus.FINISHED;
        }
        // Set on every redraw, so a later reply that marks the concert failed or finished turns
        // join off again.
        joinButton.setEnabled(joinable);
    }

    private void onJoin() {
        if (mData == null) {
            return;
        }
        // Login comes before the options check, so a logged-out user always goes to the phone
        // login screen first.
        if (!AccountInfoManager.sharedManager().isUserLogined()) {
            startActivity(new Intent(this, PFPhoneLoginActivity.class));
            return;
        }
        // The sign-up screen reads the pay options, which come with the concert reply.
        if (mOptions == null || mOptions.payOptions == null || mOptions.payOptions.isEmpty()) {
            // Only retries the concert request; the user taps again once the options have arrived.
            showCustomToast("报名信息加载中，请稍后");
            loadConcert();
            return;
        }
        // Passes both the concert and its options, which the sign-up screen reads for its pay
        // list.
        startActivity(PFParticpationActivity.createIntent(this, mData, mOptions));
    }

    /**
     * Fills the layout with the first comments (at most size), nickname and text a row; the
     * micro-lesson detail shows its comments the same way.
     */
    public static void showComments(Activity activity, LinearLayout commentsLayout,
            List<PFConcertCommentActivity.Comment> comments, int size) {
        // Empties the layout first, so each reload replaces the preview instead of adding to it.
        commentsLayout.removeAllViews();
        // The row count is the smaller of the list size and size: ten comments with size 3 give
        // three rows, and an empty list gives none.
        for (int i = 0; i < comments.size() && i < size; i++) {
            PFConcertCommentActivity.Comment comment = comments.get(i);
            // Inflated with the layout as parent but not attached, so the row gets its layout
            // params and is then added explicitly below.
            View row = activity.getLayoutInflater().inflate(R.layout.list_item_pf_detail_comment, commentsLayout, false);
            TextView nickname = (TextView) row.findViewById(R.id.detail_comment_nickname);
            TextView content = (TextView) row.findViewById(R.id.detail_comment_content);
            // Without a user or nickname, the nickname view keeps its layout default.
            if (comment.user != null && comment.user.getNickname() != null) {
                nickname.setText(comment.user.getNickname());
            }
            content.setText(comment.content);
            commentsLayout.addView(row);
        }
    }

    @Override
    public void onRequestSuccess(RoboSpiceInstance request, String result, String url) {
        try {
            JSONObject json = new JSONObject(result);
            // optInt gives 0 for a missing errorCode, so only a present non-zero code counts as
            // failure; cached failures show no toast.
            if (json.optInt("errorCode") != 0) {
                if (!request.isPreCache() && !TextUtils.isEmpty(json.optString("errorDetail"))) {
                    showCustomToast(json.optString("errorDetail"));
                }
                return;
            }
            Gson gson = new Gson();
            if (request.getTag().equalsIgnoreCase("freshRequestTag")) {
                // A reply without "concert" keeps the current Bean, and freshData redraws from it.
                if (!json.isNull("concert")) {
                    mData = gson.fromJson(json.optJSONObject("concert").toString(), Bean.class);
                }
                if (!json.isNull("options")) {
                    mOptions = gson.fromJson(json.optJSONObject("options").toString(), OptionsBean.class);
                }
                freshData();
            } else if (request.getTag().equalsIgnoreCase("loadRequestTag")) {
                // Without "comments" the preview keeps its current rows.
                if (!json.isNull("comments")) {
                    List<PFConcertCommentActivity.Comment> comments = gson.fromJson(json.optJSONArray("comments").toString(),
                            new TypeToken<List<PFConcertCommentActivity.Comment>>() {
                            }.getType());
                    showComments(this, commentsLayout, comments, COMMENT_PREVIEW_SIZE);
                }
            }
        } catch (JSONException e) {
            // Text that does not parse is dropped, and the screen keeps what it already shows.
            e.printStackTrace();
        }
    }

    @Override
    public void onRequestFailed(RoboSpiceInstance request, String url) {
        // Warns only when a failed concert load leaves nothing on screen; failed comment loads are
        // silent.
        if (request.getTag().equalsIgnoreCase("freshRequestTag") && mData == null) {
            showCustomToast("加载失败，请检查网络");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK from the comment list reloads the preview; any other result leaves it as
        // it is.
        if (requestCode == REQUEST_COMMENT && resultCode == RESULT_OK) {
            loadComments();
        }
    }

    @Override
    public void onLeftClicked() {
        finish();
    }

    @Override
    public void onRightClicked() {
        // Share does nothing until a concert reply has brought a non-empty link.
        if (mOptions != null && !TextUtils.isEmpty(mOptions.shareLink)) {
            new PFShare(this).shareLinkUrl(mOptions.shareLink);
        }
    }

    /**
     * A concert as the server sends it (Gson fills the fields by key name), also passed between
     * screens and map markers as a Parcelable.
     */
    public static class Bean implements Parcelable {
        /**
         * Every field is a string, numbers included; isChildAble parses price_child, and freshData
         * tests the others for null or empty before showing them.
         */
        public String id;
        public String title;
        public String icon;
        public String show_time;
        public String location;
        public String lon;
        public String lat;
        public String status;
        public String price;
        public String price_child;
        public String support_num;
        /**
         * Kept as strings, so an absent bound is empty and freshData shows 0 or 不限 in its place.
         */
        public String limit_min;
        public String limit_max;

        /**
         * True when the concert sells child tickets, i.e. price_child is a positive number.
         */
        public boolean isChildAble() {
            // For example, "12.5" gives true, "0" gives false, and a non-numeric value such as
            // "abc" gives false instead of throwing.
            if (TextUtils.isEmpty(price_child)) {
                return false;
            }
            try {
                return Float.valueOf(price_child) > 0;
            } catch (NumberFormatException e) {
                return false;
            }
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The order here must match the reads in the Parcel constructor, field by field.
            dest.writeString(this.id);
            dest.writeString(this.title);
            dest.writeString(this.icon);
            dest.writeString(this.show_time);
            dest.writeString(this.location);
            dest.writeString(this.lon);
            dest.writeString(this.lat);
            dest.writeString(this.status);
            dest.writeString(this.price);
            dest.writeString(this.price_child);
            dest.writeString(this.support_num);
            dest.writeString(this.limit_min);
            dest.writeString(this.limit_max);
        }

        public Bean() {
        }

        protected Bean(Parcel in) {
            this.id = in.readString();
            this.title = in.readString();
            this.icon = in.readString();
            this.show_time = in.readString();
            this.location = in.readString();
            this.lon = in.readString();
            this.lat = in.readString();
            this.status = in.readString();
            this.price = in.readString();
            this.price_child = in.readString();
            this.support_num = in.readString();
            this.limit_min = in.readString();
            this.limit_max = in.readString();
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

    /**
     * The "options" of a concert or weike reply: how it can be paid, the tips shown above the pay
     * list, and the link to share.
     */
    public static class OptionsBean implements Parcelable {
        /**
         * onJoin treats a null or empty list as options not yet loaded.
         */
        public List<PayOptionBean> payOptions;
        public String payTips;
        public String shareLink;

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // writeTypedList pairs with createTypedArrayList in the constructor, which rebuilds
            // each entry through PayOptionBean.CREATOR.
            dest.writeTypedList(this.payOptions);
            dest.writeString(this.payTips);
            dest.writeString(this.shareLink);
        }

        public OptionsBean() {
        }

        protected OptionsBean(Parcel in) {
            // A list written as null comes back as null, so the null check in onJoin still applies
            // after parcelling.
            this.payOptions = in.createTypedArrayList(PayOptionBean.CREATOR);
            this.payTips = in.readString();
            this.shareLink = in.readString();
        }

        public static final Parcelable.Creator<OptionsBean> CREATOR = new Parcelable.Creator<OptionsBean>() {
            @Override
            public OptionsBean createFromParcel(Parcel source) {
                return new OptionsBean(source);
            }

            @Override
            public OptionsBean[] newArray(int size) {
                return new OptionsBean[size];
            }
        };
    }

    /**
     * One way to pay: pay_channel is "alipay", "wxpay" or "CASH_RMB" (the balance); icon is an
     * attachment id.
     */
    public static class PayOptionBean implements Parcelable {
        public String pay_channel;
        public String title;
        public String icon;
        public String details;

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // These writes must line up with the constructor's reads in the same order.
            dest.writeString(this.pay_channel);
            dest.writeString(this.title);
            dest.writeString(this.icon);
            dest.writeString(this.details);
        }

        public PayOptionBean() {
        }

        protected PayOptionBean(Parcel in) {
            this.pay_channel = in.readString();
            this.title = in.readString();
            this.icon = in.readString();
            this.details = in.readString();
        }

        public static final Parcelable.Creator<PayOptionBean> CREATOR = new Parcelable.Creator<PayOptionBean>() {
            @Override
            public PayOptionBean createFromParcel(Parcel source) {
                return new PayOptionBean(source);
            }

            @Override
            public PayOptionBean[] newArray(int size) {
                return new PayOptionBean[size];
            }
        };
    }

    /**
     * A user attached to a concert trade (the buyer of a trade or sub-trade).
     */
    public static class UserBean implements Parcelable {
        public String id;
        public String nickname;
        public String gender;
        public String portrait;

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // These writes must line up with the constructor's reads in the same order.
            dest.writeString(this.id);
            dest.writeString(this.nickname);
            dest.writeString(this.gender);
            dest.writeString(this.portrait);
        }

        public UserBean() {
        }

        protected UserBean(Parcel in) {
            this.id = in.readString();
            this.nickname = in.readString();
            this.gender = in.readString();
            this.portrait = in.readString();
        }

        public static final Parcelable.Creator<UserBean> CREATOR = new Parcelable.Creator<UserBean>() {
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
}
