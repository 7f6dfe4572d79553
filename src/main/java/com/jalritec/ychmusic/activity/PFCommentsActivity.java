/*
 * Shows a paged list of comments on one item and lets a logged-in user post a new comment or a
 * reply. The first load is posted after a delay. Pull-down resets the paging state in mPage and
 * reloads, and pull-up asks for the next page. Both arrive in onRequestSuccess, which replaces or
 * extends mPage.dataArray. Posting uses its own anonymous callback: it inserts the returned
 * comment at the head of the list and clears the reply target. Subclasses can reuse the screen by
 * overriding idKey, commentsUrl, commentUrl and onCommentAdded.
 */
package com.jalritec.ychmusic.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.fresco.sample.instrumentation.InstrumentedDraweeView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.api.PFInterface;
import com.jalritec.common.PFDateFormat;
import com.jalritec.common.PFHeader;
import com.jalritec.common.PFPage;
import com.jalritec.config.AppConstants;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.util.PFFrescoUtils;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.PFPhoneLoginActivity;
import com.jalritec.ychmusic.activity2.concert.PFConcertCommentActivity.Comment;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The comments of a work (/music/comments) with a box to add one (/music/comment). Tapping someone else's comment makes the next one a reply to it; an empty comment is
 * refused.
 */
public class PFCommentsActivity extends BaseActivity implements PFHeader.PFHeaderListener, AdapterView.OnItemClickListener,
        RoboSpiceInterface, PullToRefreshBase.OnRefreshListener2<ListView> {

    private static final String INTENT_PARAM_ID = "musicId";

    /** The work's id; the post's in PFClassroomCommentActivity. */
    protected int musicId = 0;
    /**
     * Id of the comment being replied to; 0 means a top-level comment. onItemClick sets it, and a
     * successful post sets it back to 0.
     */
    private int parentId = 0;

    private PFHeader mHeaderLayout;
    private PullToRefreshListView mList;
    private View mEmpty;
    private EditText editView;
    private Button sendButton;
    private CommentAdapter mAdapter;
    /**
     * Paging state and rows, shared by loading, posting and the adapter, which reads dataArray
     * directly.
     */
    private PFPage<Comment> mPage = new PFPage<Comment>();

    public static Intent createIntent(Context context, int musicId) {
        Intent intent = new Intent(context, PFCommentsActivity.class);
        intent.putExtra(INTENT_PARAM_ID, musicId);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extra gives 0, and loadComments then sends no request, so the list stays
        // empty.
        musicId = getIntent().getIntExtra(idKey(), 0);
        setContentView(R.layout.activity_pf_comments);
        initViews();
        initEvents();
    }

    @Override
    protected void initViews() {
        mHeaderLayout = (PFHeader) findViewById(R.id.music_comments_header);
        // The right header button is hidden, which is why onRightClicked does nothing.
        mHeaderLayout.getmRightBtn().setVisibility(View.GONE);
        mHeaderLayout.setDefaultTitle("评论", "");
        mHeaderLayout.setListener(this);

        mList = (PullToRefreshListView) findViewById(R.id.music_comments_list);
        // BOTH enables pull-down for a fresh reload and pull-up for the next page.
        mList.setMode(PullToRefreshBase.Mode.BOTH);
        mEmpty = findViewById(R.id.music_comments_empty);
        editView = (EditText) findViewById(R.id.music_comments_edit);
        sendButton = (Button) findViewById(R.id.music_comments_send);
    }

    @Override
    protected void initEvents() {
        mAdapter = new CommentAdapter();
        mList.setAdapter(mAdapter);
        mList.getRefreshableView().setOnItemClickListener(this);
        mList.setOnRefreshListener(this);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendComment();
            }
        });

        // Delays the first load by AppConstants.LIST_DELAY_LOAD_TIME; the spinner is shown and the
        // load started by hand.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mList.setRefreshing();
                // the served PullToRefresh does not call the refresh listener from setRefreshing
                onPullDownToRefresh(mList);
            }
        }, AppConstants.LIST_DELAY_LOAD_TIME);
    }

    /** The key of the commented thing's id, in the intent and in the posted comment. */
    protected String idKey() {
        return INTENT_PARAM_ID;
    }

    /**
     * Subclasses override this and commentUrl to point the same screen at a different list and
     * post endpoint.
     */
    protected String commentsUrl(int id, int page, int size, long time) {
        return PFInterface.musicCommentListUrl(id, page, size, time);
    }

    protected String commentUrl() {
        return PFInterface.musicCommentUrl();
    }

    /** Called once a comment is posted. */
    protected void onCommentAdded() {
    }

    private void loadComments() {
        if (musicId > 0) {
            // Asks for the page after mPage.page. For example, page 0 requests page 1, whose reply
            // replaces the list; page 2 requests page 3, whose reply is appended.
            String url = commentsUrl(musicId, mPage.page + 1, mPage.size, mPage.time);
            // The "freshRequestTag" tag is what onRequestSuccess checks before treating a reply as
            // comment rows.
            putNetworkTask(RoboSpiceManager.getInstance().startGetRequest(this, url, 74, "freshRequestTag", 0, this));
        }
    }

    private void sendComment() {
        // A user who is not logged in is sent to phone login; the typed text stays in the box.
        if (!AccountInfoManager.sharedManager().isUserLogined()) {
            startActivity(new Intent(this, PFPhoneLoginActivity.class));
            return;
        }
        String content = editView.getText().toString();
        // Only the emptiness test trims, and the untrimmed text is sent. "   " is refused, and so
        // is any text over 200 characters, with the same warning.
        if (content.trim().isEmpty() || content.length() > 200) {
            showCustomToast(getString(R.string.comment_empty_warn));
            return;
        }
        JSONObject json = new JSONObject();
        try {
            // Posting under idKey() keeps the id field name in step with whatever key a subclass
            // reads from its intent.
            json.put(idKey(), musicId);
            json.put("userId", AccountInfoManager.sharedManager().loginUserId());
            // A top-level comment leaves parentId out.
            if (parentId > 0) {
                json.put("parentId", parentId);
            }
            json.put("content", content);
        } catch (JSONException e) {
            e.printStackTrace();
            // If the body can't be built, nothing is sent and no toast is shown.
            return;
        }
        putNetworkTask(RoboSpiceManager.getInstance().startPostRequest(this, commentUrl(), json.toString(), "otherRequestTag", new RoboSpiceInterface() {
            @Override
            public void onRequestSuccess(RoboSpiceInstance request, String result, String url) {
                try {
                    JSONObject reply = new JSONObject(result);
                    // optInt yields 0 when errorCode is absent, so a reply without it counts as
                    // success.
                    if (reply.optInt("errorCode") == 0) {
                        // A success without a "comment" object still clears the box, but adds no
                        // row until the next reload.
                        if (!reply.isNull("comment")) {
                            Comment comment = new Gson().fromJson(reply.optJSONObject("comment").toString(), Comment.class);
                            // The new comment goes to the head of the list locally instead of
                            // triggering a reload.
                            mPage.dataArray.add(0, comment);
                        }
                        onCommentAdded();
                        editView.setText("");
                        // Clearing parentId and the hint makes the next comment top-level again.
                        parentId = 0;
                        editView.setHint("说点什么");
                        freshList();
                        showCustomToast(getString(R.string.comment_success));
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
            // Rows are taken only from a success reply to the list request that has a "comments"
            // array. Any other reply just ends the refresh below.
            if (json.optInt("errorCode") == 0 && request.getTag().equalsIgnoreCase("freshRequestTag") && !json.isNull("comments")) {
                ArrayList<Comment> items = new Gson().fromJson(json.optJSONArray("comments").toString(),
                        new TypeToken<List<Comment>>() {
                        }.getType());
                // Cached rows are used only to fill an empty list. The method returns early, so
                // the spinner keeps running until the network reply arrives.
                if (request.isPreCache()) {
                    if (mPage.isEmpty()) {
                        mPage.dataArray = items;
                        freshList();
                    }
                    return;
                }
                // Page 0 means a fresh load, so rows replace the list; later pages are appended.
                if (mPage.page == 0) {
                    mPage.dataArray = items;
                } else {
                    mPage.dataArray.addAll(items);
                }
                // Paging only steps when the page had rows, so an empty page leaves the paging
                // state unchanged and a later pull-up asks for the same page again.
                if (items.size() > 0) {
                    mPage.step(json.optLong("time"));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Both success and failure end the spinner and redraw, so a failed load leaves the old
        // rows in place.
        mList.onRefreshComplete();
        freshList();
    }

    @Override
    public void onRequestFailed(RoboSpiceInstance request, String url) {
        mList.onRefreshComplete();
        freshList();
    }

    private void freshList() {
        mAdapter.notifyDataSetChanged();
        // The empty view is shown exactly when no rows are held.
        mEmpty.setVisibility(mPage.dataArray.size() == 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        // Resets paging before loading, so the reply is handled as page 0 and replaces the rows.
        mPage.fresh();
        loadComments();
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        loadComments();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The refreshable list carries a header row at position 0.
        int index = position - 1;
        // Taps on the header row, or on rows beyond the loaded data, are ignored.
        if (index < 0 || index >= mPage.dataArray.size()) {
            return;
        }
        Comment comment = mPage.dataArray.get(index);
        // One's own comment is not replied to.
        if (!TextUtils.isEmpty(comment.user_id) && !TextUtils.isEmpty(comment.id)
                && Integer.valueOf(comment.user_id) != AccountInfoManager.sharedManager().loginUserId()) {
            parentId = Integer.valueOf(comment.id);
            // A missing user or nickname yields an empty name in the hint rather than "null".
            String nickname = comment.user != null && comment.user.getNickname() != null ? comment.user.getNickname() : "";
            editView.setHint("回复 " + nickname + ": ");
            editView.requestFocus();
        }
    }

    @Override
    public void onLeftClicked() {
        finish();
    }

    @Override
    public void onRightClicked() {
    }

    /**
     * Rows come straight from mPage.dataArray; getItem and getItemId are not used for lookup,
     * since onItemClick indexes the list itself.
     */
    private class CommentAdapter extends BaseAdapter {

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
            CommentHolder holder;
            // A recycled view without a holder tag is inflated again, so every row used below has
            // its holder.
            if (convertView == null || convertView.getTag() == null) {
                convertView = LayoutInflater.from(PFCommentsActivity.this).inflate(R.layout.list_item_pf_comment, null);
                holder = new CommentHolder();
                holder.photo = (InstrumentedDraweeView) convertView.findViewById(R.id.pf_comment_portrait);
                holder.nickname = (TextView) convertView.findViewById(R.id.pf_comment_nickname);
                holder.content = (TextView) convertView.findViewById(R.id.pf_comment_content);
                holder.date = (TextView) convertView.findViewById(R.id.pf_comment_date);
                convertView.setTag(holder);
            } else {
                holder = (CommentHolder) convertView.getTag();
            }
            Comment comment = mPage.dataArray.get(position);
            // Image and name are cleared when absent, so a recycled row doesn't keep the previous
            // user's portrait or nickname.
            if (comment.user != null) {
                if (!TextUtils.isEmpty(comment.user.getPortrait())) {
                    PFFrescoUtils.loadImageIconWithAttachmentId(comment.user.getPortrait(), holder.photo, PFCommentsActivity.this);
                } else {
                    holder.photo.setImageURI((Uri) null);
                }
                holder.nickname.setText(comment.user.getNickname());
            } else {
                holder.photo.setImageURI((Uri) null);
                holder.nickname.setText("");
            }
            // Both nickname and content are HTML-encoded before Html.fromHtml, so markup typed by
            // users shows as text; only the colour span is real markup.
            if (comment.parent != null && comment.parent.nickname != null && comment.content != null) {
                holder.content.setText(Html.fromHtml("回复 <font color='" + getResources().getColor(R.color.black_deep) + "'>"
                        + TextUtils.htmlEncode(comment.parent.nickname) + "</font> : " + TextUtils.htmlEncode(comment.content)));
            } else {
                holder.content.setText(comment.content);
            }
            // A comment with no create_time shows an empty date.
            holder.date.setText(comment.create_time != null ? PFDateFormat.getTime(comment.create_time) : "");
            return convertView;
        }
    }

    private static class CommentHolder {
        InstrumentedDraweeView photo;
        TextView nickname;
        TextView content;
        TextView date;
    }
}
