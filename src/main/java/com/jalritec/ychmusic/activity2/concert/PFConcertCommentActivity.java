/*
 * Shows the comments of one concert in a pull-to-refresh list and lets a logged-in user post a new
 * comment or a reply. onCreate reads the concert id, optional preloaded comments and an optional
 * clicked index from the intent; initViews then wires the list, input box and send button, and
 * initEvents schedules the first load. Loaded pages and posted comments go into mPage.dataArray,
 * which CommentAdapter renders and onItemClick reads, and list positions are one past the index in
 * that array. Tapping another user's comment sets parentId so the next sendComment posts a reply,
 * and clearing the input resets it.
 */
package com.jalritec.ychmusic.activity2.concert;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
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

public class PFConcertCommentActivity extends BaseActivity
        implements PFHeader.PFHeaderListener, AdapterView.OnItemClickListener, RoboSpiceInterface,  PullToRefreshBase.OnRefreshListener2<ListView>{

    private static final String TAG = "PFConcertCommentActivity";

    /**
     * Concert id from the intent. With 0, loadCommentsList sends no request.
     */
    private int postId = 0;
    private PFHeader mHeaderLayout = null;
    /**
     * Holds the paging state and the comment list shared by the adapter, the click handlers and
     * both request callbacks.
     */
    private PFPage<Comment> mPage = null;
    private PullToRefreshListView  mList = null;

    private CommentAdapter mAdapter = null;
    private EmojiEditText editView = null;
    private Button commentButton = null;
    private LinearLayout emptyLayout = null;
    private InputMethodManager manager;

    /**
     * Id of the comment being replied to. 0 means a plain comment, and sendComment adds "parentId"
     * to the body only when it is above 0.
     */
    private int parentId = 0;
    private int replyStrLength = 0;
    private String hintStr = "";
    /**
     * Counts successful posts on this screen and is handed back to the caller as the "comment"
     * result extra.
     */
    private int commentNum = 0;
    /**
     * Set before every edit, so afterTextChanged can tell text that just became empty from text
     * that was already empty.
     */
    private boolean isTextEmpty = false;
    private static final String COMMENTS = "COMMENTS";
    /**
     * Index into the passed comments to open as a reply target on start. -1 means none.
     */
    private int clickIndex = -1;


    /**
     * Passes only the concert id, so the list is filled from the server.
     */
    public static Intent createIntent(Context context, int talk_id) {
        Intent intent = new Intent();
        intent.setClass(context, PFConcertCommentActivity.class);
        intent.putExtra("postId", talk_id);
        return intent;
    }


    /**
     * Also passes comments that are shown at once, before the first load returns.
     */
    public static Intent createIntent(Context context, int talk_id, ArrayList<Comment> comments) {
        Intent intent = new Intent();
        intent.setClass(context, PFConcertCommentActivity.class);
        intent.putExtra("postId", talk_id);
        intent.putParcelableArrayListExtra(COMMENTS, comments);
        return intent;
    }

    /**
     * Also passes clickIndex, which initEvents turns into a reply target over the passed comments.
     */
    public static Intent createIntent(Context context, int talk_id, ArrayList<Comment> comments, int clickIndex) {
        Intent intent = new Intent();
        intent.setClass(context, PFConcertCommentActivity.class);
        intent.putExtra("postId", talk_id);
        intent.putParcelableArrayListExtra(COMMENTS, comments);
        intent.putExtra("clickIndex", clickIndex);
        return intent;
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // mPage is created before the extras are read, so COMMENTS can replace its dataArray.
        mPage = new PFPage<>();
        Intent intent = getIntent();
        postId = intent.getIntExtra("postId", 0);
        clickIndex = intent.getIntExtra("clickIndex", -1);
        if (intent.hasExtra(COMMENTS)){
            mPage.dataArray = intent.getParcelableArrayListExtra(COMMENTS);
        }

        setContentView(R.layout.activity_comments);
        initViews();
        initEvents();
        AndroidBug5497Workaround.assistActivity(this);
    }

    @Override
    protected void initViews() {
        mHeaderLayout = (PFHeader) findViewById(R.id.work_comment_header);
        mHeaderLayout.setDefaultTitle("留言", "");
        mHeaderLayout.setListener(this);

        mList = (PullToRefreshListView) findViewById(R.id.comment_list);
        // The item listener goes on the inner ListView from getRefreshableView, not on the
        // wrapper.
        mList.getRefreshableView().setOnItemClickListener(this);
        mList.setOnRefreshListener(this);
        mAdapter = new CommentAdapter();
        mList.setAdapter(mAdapter);

        editView = (EmojiEditText) findViewById(R.id.comment_message);
        editView.setHint("留言");
        editView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                Log.i(TAG, "beforeTextChanged");
                // Records whether the box was empty before this edit.
                if (s.length() <= 0){
                    isTextEmpty = true;
                }else{
                    isTextEmpty = false;
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                Log.i(TAG, "onTextChanged");
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Resets the reply target only when an edit takes the text from non-empty to
                // empty, such as deleting the last letter of "hi" or the setText("") in
                // sendComment. Typing into an empty box, or an edit that leaves text, keeps it.
                if (editView.getText().toString().length() <= 0 && !isTextEmpty) {
                    replyStrLength = 0;
                    parentId = 0;
                    editView.setHint("评论");
                }

                Log.i(TAG, "afterTextChanged str = " + editView.getText().toString() + ", parentId = " + parentId);
            }
        });

        commentButton = (Button) findViewById(R.id.comment_send_btn);
        commentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
                sendComment();
            }
        });

        emptyLayout = (LinearLayout) findViewById(R.id.comment_emptyview);
    }

    private void showEmptyLayout(){
        emptyLayout.setVisibility(View.VISIBLE);
    }

    private void hideEmptyLayout(){
        emptyLayout.setVisibility(View.GONE);
    }

    /**
     * Uses manager, which is assigned in initEvents. Returns what hideSoftInputFromWindow reports,
     * or false when the window's soft input mode is STATE_HIDDEN or nothing has focus.
     */
    private boolean hideKeyboard() {
        boolean isHidden = false;
        if ((getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)
                && (getCurrentFocus() != null)) {
            isHidden = manager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
        return isHidden;
    }

    private void sendComment(){
        // Users who are not logged in go to the login screen, and their typed text stays in the
        // box.
        if (AccountInfoManager.sharedManager().isUserLogined()) {
            String comment = editView.getText().toString();
            // Empty text or text longer than 200 characters shows a warning and sends nothing. For
            // example, 201 characters is rejected and the text is kept.
            if (comment.isEmpty() || comment.length() > 200){
                showCustomToast(getString(R.string.comment_empty_warn));
                return;
            }
            // parentId is copied before setText(""), because clearing the box fires
            // afterTextChanged, which sets parentId to 0. Without the copy, a reply would be sent
            // as a plain comment.
            int parent_id = parentId;
            editView.setText("");
            String url = PFInterface.concertCommentUrl();

            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("concertId", postId);
                jsonObject.put("userId", AccountInfoManager.sharedManager().loginUserId());
                if (parent_id > 0){
                    jsonObject.put("parentId", parent_id);
                }
                jsonObject.put("content", comment);
            } catch (JSONException e) {
                e.printStackTrace();
                showCustomToast(getString(R.string.comment_failed));
                return;
            }

            String data = jsonObject.toString();
            Log.i(TAG, "data = " + data);
            // The post uses its own anonymous callback, so its response never passes through the
            // activity's list-loading onRequestSuccess.
            putNetworkTask(RoboSpiceManager.getInstance().startPostRequest(this, url, data, "", new RoboSpiceInterface() {
                @Override
                public void onRequestSuccess(RoboSpiceInstance request, String result, String requestUrl) {
                    try {
                        JSONObject json = new JSONObject(result);
                        int errorCode = json.optInt("errorCode");
                        if (errorCode == 0) {
                            Gson gson = new Gson();
                            // The comment returned by the server is inserted at index 0 so it
                            // shows at the top. If the response has no "comment", the list is
                            // unchanged but success is still reported.
                            if (!json.isNull("comment")) {
                                Comment commentItem = gson.fromJson(json.optJSONObject("comment").toString(), new TypeToken<Comment>() {
                                }.getType());
                                mPage.dataArray.add(0, commentItem);
                            }

                            mAdapter.notifyDataSetChanged();
                            hideEmptyLayout();
                            showCustomToast(getString(R.string.comment_success));
                            // The result is set again after each success, so the caller gets the
                            // running total. For example, two posts give 2.
                            commentNum = commentNum + 1;
                            Integer resultNum = commentNum;
                            Intent intent = new Intent();
                            intent.putExtra("comment", resultNum);
                            PFConcertCommentActivity.this.setResult(RESULT_OK, intent);

                        } else {
                            // A non-zero errorCode only shows a toast. The box has already been
                            // cleared by this point.
                            Log.i(TAG, "errorDetail");
                            showCustomToast(getString(R.string.comment_failed));
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        showCustomToast(getString(R.string.comment_failed));
                    }
                }

                @Override
                public void onRequestFailed(RoboSpiceInstance request, String requestUrl) {
                    showCustomToast(getString(R.string.comment_failed));
                }
            }));

        }else{
            startActivity(new Intent(this, PFPhoneLoginActivity.class));
        }
    }

    @Override
    protected void initEvents() {
        manager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // The first load is delayed by LIST_DELAY_LOAD_TIME on a main-thread Handler.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mList.setRefreshing();
                // the served PullToRefresh does not call the refresh listener from setRefreshing
                onPullDownToRefresh(mList);
            }
        }, AppConstants.LIST_DELAY_LOAD_TIME);

        // This runs at once, before the delayed load, so it reads the comments passed in COMMENTS.
        // clickIndex + 1 matches the one that onItemClick subtracts, so clickIndex 0 gives
        // position 1, which reads dataArray.get(0).
        if (clickIndex != -1){
            onItemClick((AdapterView) mList.getRefreshableView(), null, clickIndex + 1, 0);
        }
    }

    /**
     * Asks for the page after mPage.page, using mPage.size and mPage.time. The "freshRequestTag"
     * tag is what onRequestSuccess checks. An id of 0 or below sends no request.
     */
    private void loadCommentsList(int musicId) {
        if (musicId > 0) {
            String url = PFInterface.concertCommentsUrl(musicId, mPage.page + 1, mPage.size, mPage.time);
            putNetworkTask(RoboSpiceManager.getInstance().startGetRequest(this, url, 74, "freshRequestTag", 0, this));
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Log.i(TAG, "position = " + position);
        // List positions are one past the array index, so the position is reduced by one.
        Comment comment = mPage.dataArray.get(position - 1);
        String userName = "";
        if (comment.user != null) {
            if (comment.user.getNickname() != null)
                userName = comment.user.getNickname();
        }

        int currentUsetId = AccountInfoManager.sharedManager().loginUserId();
        int commentUserId = Integer.valueOf(comment.user_id);
        //不能回复自己
        if (currentUsetId != commentUserId){
            parentId = Integer.valueOf(comment.id);
            String hint = "回复 " + userName + ": ";
            hintStr = hint;
            replyStrLength = hint.length();
            editView.setHint(hint);
        }
        Log.i(TAG, "comment id = " + comment.id + ", userName = " + userName + ", parentId = " + parentId);

        // Focus moves to the box whether or not a reply target was set.
        editView.requestFocus();
        // showSoftInput shows the keyboard, or keeps it open, so the user can type the reply at
        // once.
        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.showSoftInput(editView, InputMethodManager.SHOW_IMPLICIT);
    }

    @Override
    public void onLeftClicked() {
        finish();
    }

    @Override
    public void onRightClicked() {

    }

    @Override
    public void onRequestSuccess(RoboSpiceInstance request, String result, String requestUrl) {
        try {
            JSONObject json = new JSONObject(result);
            int errorCode = json.optInt("errorCode");
            if (errorCode == 0) {
                // Responses with other tags skip list handling but still reach onRefreshComplete
                // below.
                if (request.getTag().equalsIgnoreCase("freshRequestTag")) {
                    // 获取留言
                    Gson gson = new Gson();
                    if (!json.isNull("comments")) {
                        ArrayList<Comment> items = gson.fromJson(json.optJSONArray("comments").toString(), new TypeToken<List<Comment>>() {
                        }.getType());
                        // 如果是请求前置列表数据的返回，与获取最新结构分开处理
                        if (request.isPreCache()) {
                            // Cached data fills the list only while it is empty, so it never
                            // overwrites loaded comments. It returns before onRefreshComplete.
                            if (mPage.isEmpty()) {
                                mPage.dataArray = items;
                                mAdapter.notifyDataSetChanged();
                            }
                            return;
                        }
                        // At page 0 the response replaces the list. Any later page is appended.
                        if (mPage.page == 0) {
                            mPage.dataArray = items;
                        } else {
                            mPage.dataArray.addAll(items);
                        }

                        if (mPage.dataArray.size() > 0) {
                            Comment tmp = mPage.dataArray.get(0);
                            Log.i(TAG, "size = " + mPage.dataArray.size() + tmp.id);
                        }
                        // step is called only when the page had items, so an empty page leaves the
                        // paging where it was and the next pull-up asks for the same page.
                        if (items.size() > 0) {
                            mPage.step(json.optLong("time"));
                        }
                    }

                    mAdapter.notifyDataSetChanged();
                    // The empty view follows the list size after every handled response.
                    if (mPage.dataArray.size() == 0){
                        showEmptyLayout();
                    }else{
                        hideEmptyLayout();
                    }
                }
            } else {
                Log.i(TAG, "errorDetail");
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Also reached after a non-zero errorCode or a JSON error, so the refresh indicator always
        // ends here.
        mList.onRefreshComplete();
    }

    @Override
    public void onRequestFailed(RoboSpiceInstance request, String requestUrl) {
        // A failed load only updates the empty view and ends the refresh. Data already shown is kept.
        if (mPage.dataArray.size() == 0){
            showEmptyLayout();
        }else{
            hideEmptyLayout();
        }
        mList.onRefreshComplete();
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        // fresh() runs before the URL is built, so the reload uses the paging values that fresh
        // leaves.
        mPage.fresh();
        loadCommentsList(postId);
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        // Pull-up continues from the current mPage state without resetting it.
        loadCommentsList(postId);
    }

    /**
     * Caches a row's child views in the row's tag so recycled rows skip findViewById.
     */
    class CommentHolder {
        InstrumentedDraweeView photo;

        TextView nickname;
        EmojiTextView comment;
        TextView date;
    }


    /**
     * Gson fills this from each comment's "user" object, and missing keys keep the empty-string
     * defaults. It is Serializable so that Comment can write it with writeSerializable.
     */
    public class CommentUser implements Serializable {
        String nickname = "";
        String gender = "";
        String portrait = "";

        public String getNickname() {
            return nickname;
        }

        public String getGender() {
            return gender;
        }

        public String getPortrait() {
            return portrait;
        }
    }

    private class CommentAdapter extends BaseAdapter {

        private LayoutInflater mInflater = LayoutInflater.from(getApplicationContext());

        public CommentAdapter() {
            super();
        }


        @Override
        public int getCount() {
            // The row count always comes from mPage.dataArray, so notifyDataSetChanged shows any
            // replacement of that list.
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
            final CommentHolder holder;
            // A new row is inflated when there is no convertView or it has no holder tag.
            if (convertView == null || convertView.getTag() == null) {
                convertView = mInflater.inflate(R.layout.list_comment_item, null);
                holder = new CommentHolder();
                holder.photo = (InstrumentedDraweeView) convertView.findViewById(R.id.work_comment_portrait);
                holder.nickname = (TextView) convertView.findViewById(R.id.work_comment_nickname);
                holder.comment = (EmojiTextView) convertView.findViewById(R.id.work_comment_content);
                holder.date = (TextView) convertView.findViewById(R.id.work_comment_date);
                convertView.setTag(holder);

            } else {
                holder = (CommentHolder) convertView.getTag();
            }
            Comment comment = mPage.dataArray.get(position);
            InstrumentedDraweeView photo = holder.photo;
            // A comment with no user clears the controller, so a recycled row does not keep
            // another user's portrait.
            if (comment.user != null) {

		        // The portrait URL asks for a square image sized by photo_vactor_size_small on
		        // both sides.
		        int portraitSize = (int)getResources().getDimension(R.dimen.photo_vactor_size_small);
                String photoUrl = PFInterface.imageAttachmentUrl(comment.user.getPortrait(), new PFInterface.Size(portraitSize, portraitSize));
                ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(Uri.parse(photoUrl)).build();

                // setOldController passes in the row's previous controller for Fresco to reuse
                // when the row is recycled.
                DraweeController ctrler =
                        Fresco.newDraweeControllerBuilder()
                                .setImageRequest(imageRequest)
                                .setOldController(photo.getController())
                                .setControllerListener(photo.getListener())
                                .setAutoPlayAnimations(true)
                                .build();
                photo.setController(ctrler);
            } else {
                photo.setController(null);
            }
            // The row position is stored under the view's own id. iconClickListener reads it
            // back to find the comment.
            photo.setTag(photo.getId(), position);
            photo.setOnClickListener(iconClickListener);
            if (comment.user != null && comment.user.getNickname() != null) {
                holder.nickname.setText(comment.user.getNickname());
            } else {
                holder.nickname.setText("");
            }
            if (comment.content != null) {
                // The reply form is used only when parent_id, parent and parent.nickname are all
                // present. htmlEncode escapes both parts, so content such as "<b>" is shown as
                // typed rather than as markup.
                if (comment.parent_id != null && comment.parent != null && comment.parent.nickname != null) {
                    holder.comment.setText(Html.fromHtml("回复 <font color='"
                            + getResources().getColor(R.color.black_deep)
                            + "' >" + TextUtils.htmlEncode(comment.parent.nickname) + "</font> : "
                            + TextUtils.htmlEncode(comment.content)));
                }else{
                    String commentStr = comment.content;
                    holder.comment.setText(commentStr);
                }
            } else {
                holder.comment.setText("");
            }
            // create_time is turned into display text by PFDateFormat.getTime, and a null time
            // leaves the date blank.
            if (comment.create_time != null) {
                holder.date.setText(PFDateFormat.getTime(comment.create_time));
            } else {
                holder.date.setText("");
            }
            return convertView;
        }

        /**
         * One listener is shared by all rows. It reads the row position from the tag stored in
         * getView, so a recycled view always resolves to the comment it currently shows.
         */
        View.OnClickListener iconClickListener = new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.work_comment_portrait:
                        int position = (int)v.getTag(v.getId());
                        Comment comment = mPage.dataArray.get(position);
                        if (comment.user != null) {
                            // Opens the commenter's profile with user_id parsed as an int and the
                            // nickname, and only when the comment has a user.
                            startActivity(PersonalInfoActivity.createActivity(PFConcertCommentActivity.this, Integer.valueOf(comment.user_id), comment.user.getNickname()));
                        }
                        break;
                }
            }
        };
    }

    /**
     * Gson fills the fields by name from the server's JSON keys. Parcelable lets lists of comments
     * travel in intent extras through createIntent.
     */
    public static class Comment implements Parcelable {
        public String id = "";
        public String user_id = "";
        public String content = "";
        public String create_time = "";
        public CommentUser user = null;
        public String parent_id;
        public Parent parent;

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * The write order must match the Comment(Parcel) constructor exactly. Changing one without
         * the other shifts every later field.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(id);
            dest.writeString(user_id);
            dest.writeString(content);
            dest.writeString(create_time);
            dest.writeSerializable(user);
            dest.writeString(parent_id);
            // parent is written with flags 0 and read back with Parent's class loader.
            dest.writeParcelable(parent,0);
        }

        public Comment(){

        }

        protected Comment(Parcel in) {
            id = in.readString();
            user_id = in.readString();
            content = in.readString();
            create_time = in.readString();
            user = (CommentUser) in.readSerializable();
            parent_id = in.readString();
            parent = in.readParcelable(Parent.class.getClassLoader());
        }

        public static final Creator<Comment> CREATOR = new Creator<Comment>() {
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
     * Summary of the comment being replied to. getView uses its nickname to build the reply line.
     */
    public static class Parent implements Parcelable{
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

        /**
         * The order must match the Parent(Parcel) constructor, as with Comment.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(id);
            dest.writeString(user_id);
            dest.writeString(content);
            dest.writeString(create_time);
            dest.writeString(nickname);
            dest.writeString(gender);
            dest.writeString(portrait);
        }

        public Parent(){

        }

        protected Parent(Parcel in) {
            id = in.readString();
            user_id = in.readString();
            content = in.readString();
            create_time = in.readString();
            nickname = in.readString();
            gender = in.readString();
            portrait = in.readString();
        }

        public static final Creator<Parent> CREATOR = new Creator<Parent>() {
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
}
