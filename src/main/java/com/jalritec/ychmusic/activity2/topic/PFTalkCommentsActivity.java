/*
 * Shows the comment list for one topic and lets the signed-in user post a comment or a reply to
 * someone else's comment. onCreate reads the extras, initViews connects the list, adapter and edit
 * box, and initEvents schedules a delayed first pull-down load. Each list load goes through
 * loadCommentsList to the network, and its reply lands in onRequestSuccess, which fills mPage; the
 * adapter reads mPage directly. Tapping another user's comment sets parentId, so the next
 * sendComment posts a reply. Emptying the edit box clears that reply state. A successful post
 * inserts the new comment at the top of the list and broadcasts it.
 */
package com.jalritec.ychmusic.activity2.topic;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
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
import com.jalritec.common.AndroidBug5497Workaround;
import com.jalritec.common.PFDateFormat;
import com.jalritec.common.PFHeader;
import com.jalritec.common.PFPage;
import com.jalritec.config.AppConstants;
import com.jalritec.emoji.EmojiEditText;
import com.jalritec.emoji.EmojiTextView;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.PFPhoneLoginActivity;
import com.jalritec.ychmusic.activity.PersonalInfoActivity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own header listener, list-item listener, pull-to-refresh listener and
 * network callback for list loads. sendComment passes a separate anonymous callback, so
 * onRequestSuccess here only ever sees list responses.
 */
public class PFTalkCommentsActivity extends BaseActivity implements PFHeader.PFHeaderListener, AdapterView.OnItemClickListener, RoboSpiceInterface,
        PullToRefreshBase.OnRefreshListener2<ListView> {
    private static final String TAG = "PFTalkCommentsActivity";

    /**
     * Intent extra key for a comment list the caller already has; those comments are shown until
     * the first load result arrives.
     */
    private static final String COMMENTS = "COMMENTS";

    /**
     * Topic whose comments are loaded and posted; it is 0 when the extra is missing, and
     * loadCommentsList then sends no request.
     */
    private int talkId = 0;

    /**
     * Zero-based index into the passed comments to open as a reply target on start; -1 means none.
     */
    private int clickIndex = -1;

    private PFHeader mHeaderLayout = null;
    /**
     * Shared by the adapter, the list-load callback and the post callback: it holds the current
     * comments plus the page, size and time sent with each list request.
     */
    private PFPage<Comment> mPage = null;
    private PullToRefreshListView mList = null;
    private CommentAdapter mAdapter = null;
    private EmojiEditText editView = null;
    private Button commentButton = null;
    private InputMethodManager manager;
    private LinearLayout emptyLayout = null;
    /**
     * Id of the comment being replied to, where 0 means a top-level comment. onItemClick sets it,
     * afterTextChanged clears it when the box is emptied, and sendComment reads it once.
     */
    private int parentId = 0;
    /**
     * Length of the reply hint set in onItemClick; it is reset to 0 together with parentId.
     */
    private int replyStrLength = 0;
    private String hintStr = "";
    /**
     * Whether the edit box was empty just before the latest change, so afterTextChanged can tell a
     * deletion down to empty from an edit that started empty.
     */
    private boolean isTextEmpty = false;

    /**
     * Opens with the topic id only; the list stays empty until the delayed first load.
     */
    public static Intent createIntent(Context context, int talk_id) {
        Intent intent = new Intent();
        intent.setClass(context, PFTalkCommentsActivity.class);
        intent.putExtra("talkId", talk_id);
        return intent;
    }

    public static Intent createIntent(Context context, int talk_id, ArrayList<Comment> comments) {
        Intent intent = new Intent();
        intent.setClass(context, PFTalkCommentsActivity.class);
        intent.putExtra("talkId", talk_id);
        intent.putParcelableArrayListExtra(COMMENTS, comments);
        return intent;
    }

    /**
     * clickIndex is a data index; initEvents adds 1 because onItemClick subtracts 1 from list
     * positions.
     */
    public static Intent createIntent(
            Context context, int talk_id, ArrayList<Comment> comments, int clickIndex) {
        Intent intent = new Intent();
        intent.setClass(context, PFTalkCommentsActivity.class);
        intent.putExtra("talkId", talk_id);
        intent.putParcelableArrayListExtra(COMMENTS, comments);
        intent.putExtra("clickIndex", clickIndex);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before initViews so the adapter's getCount can read dataArray from the first
        // layout pass.
        mPage = new PFPage<Comment>();
        Intent intent = getIntent();
        talkId = intent.getIntExtra("talkId",0);
        clickIndex = intent.getIntExtra("clickIndex",-1);
        if (intent.hasExtra(COMMENTS)) {
            mPage.dataArray = intent.getParcelableArrayListExtra(COMMENTS);
        }
        setContentView(R.layout.activity_comments);
        initViews();
        initEvents();
        AndroidBug5497Workaround.assistActivity(this);
    }

    protected void initViews() {
        mHeaderLayout = (PFHeader) findViewById(R.id.work_comment_header);
        mHeaderLayout.setDefaultTitle("话题评论", "");
        mHeaderLayout.setListener(this);

        mList = (PullToRefreshListView) findViewById(R.id.comment_list);
        // Positions from the inner ListView are one past the data index, which is why onItemClick
        // uses position - 1.
        mList.getRefreshableView().setOnItemClickListener(this);
        mList.setOnRefreshListener(this);
        mAdapter = new CommentAdapter();
        mList.setAdapter(mAdapter);

        editView = (EmojiEditText) findViewById(R.id.comment_message);
        editView.setHint("评论");
        editView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                Log.i(TAG, "beforeTextChanged " + charSequence);
                // Records emptiness before the change so afterTextChanged can detect the move from
                // non-empty to empty.
                if(charSequence.length() <= 0) isTextEmpty = true;
                else isTextEmpty = false;
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                Log.i(TAG, "onTextChanged");
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Reply state is dropped only when the text becomes empty after having content.
                // Example: the user taps a comment (parentId 42), types "hi", then deletes both
                // letters; before the last delete the text is "h", so isTextEmpty is false,
                // parentId becomes 0 and the hint reverts to "评论".
                if (editView.getText().toString().length() <= 0 && !isTextEmpty) {
                    replyStrLength = 0;
                    parentId = 0;
                    editView.setHint("评论");
                }
                Log.i(TAG,"afterTextChanged str = "+editView.getText().toString() +", parentId = "+parentId);
            }
        });
        commentButton = (Button) findViewById(R.id.comment_send_btn);
        commentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The keyboard is hidden first because sendComment may open the login screen
                // instead of posting.
                hideKeyboard();
                sendComment();
            }
        });
        emptyLayout = (LinearLayout)findViewById(R.id.comment_emptyview);
    }

    private void showEmptyLayout() {
        emptyLayout.setVisibility(View.VISIBLE);
    }

    private void hideEmptyLayout() {
        emptyLayout.setVisibility(View.GONE);
    }

    /**
     * Returns true only when the input method reports it hid the keyboard. It returns false when
     * the window's soft input state is hidden or nothing has focus. manager is set in initEvents.
     */
    private boolean hideKeyboard() {
        if ((getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)
                && getCurrentFocus() != null) {
            return manager.hideSoftInputFromWindow(getCurrentFocus()
                    .getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }

        return false;
    }

    /**
     * 点击发送时判断下登陆状态，若未登陆则进入登陆页面
     */
    private void sendComment() {
        if (!AccountInfoManager.sharedManager().isUserLogined()) {
            startActivity(new Intent(this, PFPhoneLoginActivity.class));
        } else {
            String comment = editView.getText().toString();
            // Length is counted in UTF-16 chars; an empty text or more than 200 chars gets the
            // same warning toast, and the typed text is kept.
            if (comment.isEmpty() || comment.length() > 200) {
                showCustomToast(getString(R.string.comment_empty_warn));
                return;
            }

            // parentId is copied before setText("") below, because emptying the box makes the text
            // watcher reset parentId to 0.
            final int parent_id = parentId;
            editView.setText("");
            String url = PFInterface.topicCommentUrl();
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("talkId", talkId);
                jsonObject.put("userId", AccountInfoManager.sharedManager().loginUserId());
                // parentId is omitted for a top-level comment.
                if( parent_id > 0 )
                jsonObject.put("parentId", parent_id);
                jsonObject.put("content",comment);
            } catch (JSONException e) {
                e.printStackTrace();
                showCustomToast(getString(R.string.comment_failed));
                return;
            }
            String data = jsonObject.toString();
            Log.i(TAG, "data = " + data);
            // The post gets its own callback, so its response never reaches the activity's
            // list-handling onRequestSuccess.
            RoboSpiceInstance request = RoboSpiceManager.getInstance().startPostRequest(this,
                    url, data, "",
                    new RoboSpiceInterface() {
                        @Override
                        public void onRequestSuccess(RoboSpiceInstance request, String result,
                                String path) {
                            try {
                                JSONObject jsonObject = new JSONObject(result);
                                int errorCode = jsonObject.optInt("errorCode");
                                if (errorCode == 0) {
                                    Gson gson = new Gson();
                                    if (!jsonObject.isNull("comment")) {
                                        Comment comment = gson.fromJson(jsonObject.optJSONObject("comment").toString(),
                                                new TypeToken<Comment>() {}.getType());
                                        // The new comment goes to the top. The broadcast "num" is
                                        // the local list size after the insert, so it counts only
                                        // comments loaded here plus this one.
                                        mPage.dataArray.add(0, comment);

                                        Intent intent = new Intent("NOTIFICATION_TALK_COMMENT_ADD");
                                        // The id and the count are both sent as strings.
                                        intent.putExtra("id", ""+talkId);
                                        intent.putExtra("num", ""+mPage.dataArray.size());
                                        intent.putExtra("comment", comment);
                                        sendBroadcast(intent);
                                    }
                                    // The adapter is refreshed and the empty view hidden even when
                                    // the response has no "comment" object.
                                    mAdapter.notifyDataSetChanged();
                                    hideEmptyLayout();
                                    showCustomToast(getString(R.string.comment_success));
                                } else {
                                    Log.i(TAG,"errorDetail");
                                            showCustomToast(getString(R.string.comment_failed));
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                    showCustomToast(getString(R.string.comment_failed));
                            }
                        }

                        @Override
                        public void onRequestFailed(RoboSpiceInstance request,
                                String path) {
                            showCustomToast(getString(R.string.comment_failed));
                        }
                    });
            putNetworkTask(request);
        }
    }

    protected void initEvents() {
        // manager must be set before the send button can call hideKeyboard.
        manager = ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE));

        Handler handler = new Handler();
        // The first load waits twice LIST_DELAY_LOAD_TIME. setRefreshing shows the indicator, and
        // the explicit pull-down call starts the actual request.
        handler.postDelayed(new Runnable() {
            public void run() {
                mList.setRefreshing();
                // the served PullToRefresh does not call the refresh listener from setRefreshing
                onPullDownToRefresh(mList);
            }
        }, AppConstants.LIST_DELAY_LOAD_TIME * 2);
        // This runs at once, before the delayed load, so clickIndex refers to the comments passed
        // in the intent. Example: clickIndex 0 becomes position 1, and onItemClick reads
        // dataArray.get(0). The null view is not used by onItemClick.
        if( clickIndex != -1 ) {
            onItemClick(mList.getRefreshableView(), null, clickIndex + 1, 0);
        }
    }

    /**
     * Called with talkId and asks for page mPage.page + 1 with mPage.size and mPage.time; ids of 0
     * or below send nothing.
     */
    private void loadCommentsList(int musicId) {
        if (musicId > 0) {
            String commentsUrl = PFInterface.topicCommentListUrl(
                    musicId , mPage.page + 1, mPage.size, mPage.time);
            RoboSpiceInstance request = RoboSpiceManager.getInstance().startGetRequest(this,
                    commentsUrl, 0x4a, "freshRequestTag", 0, this);
            putNetworkTask(request);
        }
    }

    /**
     * Per-row view lookup cache, stored as the row view's tag.
     */
    class CommentHolder {
        InstrumentedDraweeView photo;
        TextView nickname;
        EmojiTextView comment;
        TextView date;
    }

    /**
     * Reads mPage.dataArray directly, so every change to that list must be followed by
     * notifyDataSetChanged.
     */
    private class CommentAdapter extends BaseAdapter {
        private LayoutInflater mInflater = LayoutInflater.from(PFTalkCommentsActivity.this.getApplicationContext());

        public CommentAdapter() {
            super();
        }

        public int getCount() {
            return mPage.dataArray.size();
        }

        /**
         * Clicks resolve comments by position into mPage.dataArray, not through getItem or
         * getItemId.
         */
        public Object getItem(int arg0) {
            return null;
        }

        public long getItemId(int arg0) {
            return 0;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            CommentHolder holder;
            // A recycled row is reused only if it already carries a holder; otherwise a fresh row
            // is inflated.
            if (convertView != null && convertView.getTag() != null) {
                holder = (CommentHolder) convertView.getTag();
            } else {
                convertView = mInflater.inflate(R.layout.list_comment_item, null);
                holder = new CommentHolder();
                holder.photo = (InstrumentedDraweeView)convertView.findViewById(R.id.work_comment_portrait);
                holder.nickname = (TextView)convertView.findViewById(R.id.work_comment_nickname);
                holder.comment = (EmojiTextView)convertView.findViewById(R.id.work_comment_content);
                holder.date = (TextView)convertView.findViewById(R.id.work_comment_date);
                convertView.setTag(holder);
            }

            Comment comment = mPage.dataArray.get(position);
            InstrumentedDraweeView portrait = holder.photo;
            // Without a user the controller is cleared, so a recycled row does not keep the
            // previous user's portrait.
            if( null != comment.user ) {
                // The portrait is requested as a square at the small photo dimension in pixels.
                int photoW = (int) getResources().getDimension(R.dimen.photo_vactor_size_small);
                String imageUrl = PFInterface.imageAttachmentUrl(comment.user.getPortrait(),
                        new PFInterface.Size(photoW, photoW));
                ImageRequest headImgRequest = ImageRequestBuilder.newBuilderWithSource(Uri.parse(imageUrl)).build();
                // Passing the old controller lets Fresco reuse it for the recycled view.
                DraweeController controller = Fresco.newDraweeControllerBuilder()
                        .setImageRequest(headImgRequest).setOldController(portrait.getController())
                        .setControllerListener(portrait.getListener()).setAutoPlayAnimations(true).build();
                portrait.setController(controller);
            } else portrait.setController(null);
            // the list position is kept on the view so the click listener can find the comment
            portrait.setTag(portrait.getId(), position);
            portrait.setOnClickListener(iconClickListener);
            if( comment.user != null && null != comment.user.getNickname()) {
                holder.nickname.setText(comment.user.getNickname());
            } else holder.nickname.setText("");
            if( null != comment.content ) {
                // A reply renders as "回复 nickname : content" through Html.fromHtml, with the color
                // integer from getColor placed in the font tag. It needs parent_id, parent and
                // parent.nickname all present; otherwise the plain content is shown.
                if( null != comment.parent_id && null != comment.parent && null != comment.parent.nickname) {
                    String commentStr = "回复 <font color='"+getResources().getColor(R.color.black_deep)+"' >"+
                            comment.parent.nickname+"</font> : "+comment.content;
                    holder.comment.setText(Html.fromHtml(commentStr));
                }
                else holder.comment.setText( comment.content);
            } else holder.comment.setText("");
            if( null != comment.create_time )
                holder.date.setText( PFDateFormat.getTime(comment.create_time));
            else holder.date.setText("");
            return convertView;
        }

        /**
         * One listener is shared by all rows; each click reads the row position from the tag keyed
         * by the portrait's id.
         */
        View.OnClickListener iconClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int id = v.getId();
                if (id == R.id.work_comment_portrait) {
                    // The position is read at click time, so it reflects the latest getView
                    // binding of that recycled row.
                    Comment comment = mPage.dataArray.get((Integer) v.getTag(v.getId()));
                    if (comment.user == null) return;

                    startActivity(PersonalInfoActivity.createActivity(
                            PFTalkCommentsActivity.this, Integer.valueOf(comment.user_id), comment.user.getNickname()));
                }
            }
        };
    }

    /**
     * Tapping one's own comment leaves parentId and the hint unchanged, but still focuses the box
     * and shows the keyboard.
     */
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
        Log.i(TAG,"position = "+position);
        Comment comment = mPage.dataArray.get(position - 1);
        String userName = "";
        if( comment.user != null && comment.user.getNickname() != null ) {
            userName = comment.user.getNickname();
        }
        int currentUsetId = AccountInfoManager.sharedManager().loginUserId();
        // user_id and id arrive as strings and must be numeric, or Integer.valueOf throws.
        int commentUserId = Integer.valueOf(comment.user_id);
        if( currentUsetId != commentUserId ) {
            parentId = Integer.valueOf(comment.id);
            // The hint shows the reply target, e.g. "回复 Lin: "; an empty nickname gives "回复 : ".
            hintStr = "回复 " + userName + ": ";
            replyStrLength = hintStr.length();
            editView.setHint(hintStr);
        }
            Log.i(TAG, "comment id = " + comment.id + ", userName = " + userName + ", parentId = " + parentId);

            editView.requestFocus();
        InputMethodManager inputMethodManager = (InputMethodManager)getSystemService( INPUT_METHOD_SERVICE);
            inputMethodManager.showSoftInput(editView, InputMethodManager.SHOW_IMPLICIT);
    }

    public void onLeftClicked() {
        finish();
    }

    @Override
    public void onRightClicked() {

    }

    @Override
    public void onRequestSuccess(RoboSpiceInstance request, String result, String path) {
        try {
            JSONObject jsonObject = new JSONObject(result);
            int errorCode = jsonObject.optInt("errorCode");
            if (errorCode == 0) {
                // Only list loads are handled here; the tag compare ignores case.
                if (request.getTag().equalsIgnoreCase("freshRequestTag")) {
                    Gson gson = new Gson();
                    if (!jsonObject.isNull("comments")) {
                        ArrayList<Comment> comments = gson.fromJson(jsonObject.optJSONArray(
                                "comments").toString(), new TypeToken<List<Comment>>() {}.getType());
                        // A pre-cached result only fills a page that is empty and never moves the
                        // paging state.
                        if (request.isPreCache()) {
                            if (mPage.isEmpty()) {
                                mPage.dataArray = comments;
                            }
                        } else {
                            // On page 0 the result replaces the list; on later pages it is
                            // appended. step runs only when comments came back, passing the
                            // server's "time", which is 0 when absent. Example: after a pull-down,
                            // 20 results replace the list and step receives the new time.
                            if (mPage.page ==0 ) mPage.dataArray = comments;
                            else mPage.dataArray.addAll(comments);
                            if (comments.size()> 0)
                                mPage.step(jsonObject.optLong("time"));
                        }
                    }
                    mAdapter.notifyDataSetChanged();

                    if( mPage.dataArray.size() == 0 ) showEmptyLayout();
                    else hideEmptyLayout();
                }
            } else {
                Log.i(TAG,"errorDetail");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // This is outside the try, so the indicator also closes after error codes and JSON
        // failures on non-pre-cached requests.
        if (!request.isPreCache()) {
            mList.onRefreshComplete();
        }
    }

    @Override
    public void onRequestFailed(RoboSpiceInstance request, String path) {
        // On failure the empty view is updated and the refresh ends. Comments already shown are kept.
        if( mPage.dataArray.size() == 0 ) showEmptyLayout();
        else hideEmptyLayout();
        mList.onRefreshComplete();
    }

    /**
     * Pull-down resets mPage with fresh() before loading; pull-up loads the next page from the
     * current mPage state.
     */
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        mPage.fresh();
        loadCommentsList(talkId);
    }

    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        loadCommentsList(talkId);
    }

    /**
     * Summary of the comment being replied to; its nickname drives the "回复" prefix in getView.
     */
    public static class Parent implements Parcelable {
        public String id;
        public String user_id;
        public String content;
        public String create_time;
        public String nickname;
        public String gender;
        public String portrait;

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.id);
            dest.writeString(this.user_id);
            dest.writeString(this.content);
            dest.writeString(this.create_time);
            dest.writeString(this.nickname);
            dest.writeString(this.gender);
            dest.writeString(this.portrait);
        }

        public Parent() {
        }

        /**
         * Fields must be read in exactly the order writeToParcel writes them.
         */
        protected Parent(Parcel in) {
            this.id = in.readString();
            this.user_id = in.readString();
            this.content = in.readString();
            this.create_time = in.readString();
            this.nickname = in.readString();
            this.gender = in.readString();
            this.portrait = in.readString();
        }

        public static final Parcelable.Creator<Parent> CREATOR = new Parcelable.Creator<Parent>() {
            @Override
            public Parent createFromParcel(Parcel source) {
                return new Parent(source);
            }

            @Override
            public Parent[] newArray(int size) {
                return new Parent[size];
            }
        };
    }

    /**
     * Built by Gson from server JSON, whose keys match these field names, and passed through
     * intents and the add broadcast as a Parcelable.
     */
    public static class Comment implements Parcelable {
        public String id = "";
        public String user_id = "";
        public String content = "";
        public String create_time = "";
        public CommentUser user = null;
        public String parent_id;
        public Parent parent;

        public Comment() {
        }

        protected Comment(Parcel in) {
            this.id = in.readString();
            this.user_id = in.readString();
            this.content = in.readString();
            this.create_time = in.readString();
            // user travels by Java serialization because CommentUser is Serializable, not
            // Parcelable.
            this.user = (CommentUser) in.readSerializable();
            this.parent_id = in.readString();
            // Parent's class loader is needed to rebuild the nested Parcelable.
            this.parent = in.readParcelable(Parent.class.getClassLoader());
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.id);
            dest.writeString(this.user_id);
            dest.writeString(this.content);
            dest.writeString(this.create_time);
            dest.writeSerializable(this.user);
            dest.writeString(this.parent_id);
            dest.writeParcelable(this.parent, flags);
        }

        public static final Parcelable.Creator<Comment> CREATOR = new Parcelable.Creator<Comment>() {
            @Override
            public Comment createFromParcel(Parcel source) {
                return new Comment(source);
            }

            @Override
            public Comment[] newArray(int size) {
                return new Comment[size];
            }
        };
    }

    /**
     * Gson fills these fields by name; a field missing from the JSON keeps its empty-string
     * default.
     */
    public class CommentUser implements Serializable {
        String nickname = "";
        String gender = "";
        String portrait = "";

        public String getNickname() {return nickname;}
        public String getGender() {return gender;}
        public String getPortrait() {return portrait;}
    }
}
