/*
 * Shows one classroom post as a pull-to-refresh list whose rows are a top ad, the post's page in a
 * web view, a middle ad, an optional row of users who liked it, a comment heading and the
 * comments. A refresh starts two GET requests. Their responses come back to onRequestSuccess,
 * routed by tag, and fill the ad fields and classroomDetail, which the inner adapter reads on each
 * bind. The single AdvancedWebView is created once and, on each resource load, moved into the
 * shared row view mConvertView; that row's height comes from a JavaScript callback that measures
 * the page. The bottom buttons open comments, post a like or share the link, and do nothing until
 * classroomDetail has loaded. Likes and returned comment counts update the model in place and set
 * RESULT_OK for the calling screen.
 */
package com.jalritec.ychmusic.activity2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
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
import com.jalritec.common.PFAdvertiseView;
import com.jalritec.common.PFDateFormat;
import com.jalritec.common.PFHeader;
import com.jalritec.config.AppConstants;
import com.jalritec.emoji.EmojiTextView;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.util.PFShare;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.PFPhoneLoginActivity;
import com.jalritec.ychmusic.activity.PersonalInfoActivity;
import com.jalritec.ychmusic.activity.WebViewActivity;

import im.delight.android.webview.AdvancedWebView;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.kobjects.htmlview.DefaultRequestHandler;

/**
 * Implements the header, network, pull-to-refresh, web view, click, ad and item-click callbacks
 * itself, so each one is wired up by passing this.
 */
public class PFClassroomDetailActivity extends BaseActivity implements PFHeader.PFHeaderListener, RoboSpiceInterface, PullToRefreshBase.OnRefreshListener2<ListView>, AdvancedWebView.Listener, View.OnClickListener, PFAdvertiseView.AdvertiseLoadListener, AdapterView.OnItemClickListener {

    private static final String TAG = "PFClassroomDetailActivity";
    /**
     * Request code for the comment screen, matched in onActivityResult; it is static but not
     * final.
     */
    private static int REQUEST_CLASSROOM_COMMENT = 1;

    private PFHeader mHeaderLayout;
    private PullToRefreshListView mListView;
    /**
     * Parsed from the "post" object of the detail response and null until that arrives; while it
     * is null the adapter reports no rows and the buttons ignore taps.
     */
    private ClassroomDetail classroomDetail = null;
    private AdvancedWebView mWebView = null;
    /**
     * Pixel height of the page as reported by the script bridge, already multiplied by the web
     * view scale; zero until the first callback.
     */
    private int webviewContentHeight;
    private ArrayList<Ad> adList = null;
    private String classroomID;
    /**
     * The one row view that hosts mWebView; the adapter returns this same instance for the web
     * view position instead of inflating a new one.
     */
    private View mConvertView;
    private ClassroomDetailAdapter mAdapter = null;
    private Ad topAd = null;
    private Ad midAd = null;
    private PFAdvertiseView topAdView = null;
    private PFAdvertiseView midAdView = null;

    private PFShare mShare;

    private RelativeLayout commentButton = null;
    private RelativeLayout likeButton = null;
    private RelativeLayout shareButton = null;

    /**
     * Set only when the ad response holds an ad for the matching position; while these are false
     * the adapter hides the matching ad row.
     */
    private boolean topAdEnable = false;
    private boolean midAdEnable = false;

    /**
     * True while a like request is in flight, so repeated taps cannot post a second like before
     * the first one answers.
     */
    private boolean liking = false;

    /**
     * Set by the first resource load of the page; liking is refused until then.
     */
    private boolean pageReady = false;

    private PFClassroomDetailActivity.LoginReceiver mLoginReveiver;   //登录广播接收器
    private PFClassroomDetailActivity.LogoutReceiver mLogoutReveiver; //退出广播接收器

    /**
     * Builds the launch intent. onCreate reads the same "classroomID" extra, and the value must
     * parse as a decimal integer because the ad, comment and like-list paths pass it through
     * Integer.valueOf.
     */
    public static Intent createIntent(Context context, String classroomID)
    {
        Intent intent = new Intent(context, PFClassroomDetailActivity.class);
        intent.putExtra("classroomID", classroomID);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_classroom_detail);

        // Read before initViews and initEvents, since the delayed refresh builds both request URLs
        // from it.
        classroomID = getIntent().getStringExtra("classroomID");
        initViews();
        initEvents();
    }

    @Override
    protected void onDestroy()
    {
        mShare = null;
        // Releases the web view through AdvancedWebView's own teardown before the activity itself
        // is destroyed.
        mWebView.onDestroy();
        super.onDestroy();
    }

    @Override
    protected void initViews()
    {
        mHeaderLayout = (PFHeader) findViewById(R.id.activity_header);
        mHeaderLayout.getmRightBtn().setVisibility(View.GONE);
        // The title starts empty and is replaced with the post title once the detail response
        // arrives.
        mHeaderLayout.setDefaultTitle("","");
        mHeaderLayout.setListener(this);

        mListView = (PullToRefreshListView) findViewById(R.id.classroom_detail);
        mListView.setOnRefreshListener(this);
        // Only pulling from the top is enabled, which is why onPullUpToRefresh has no body.
        mListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        mAdapter = new ClassroomDetailAdapter();
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);

        commentButton = (RelativeLayout) findViewById(R.id.comment_button);
        commentButton.setOnClickListener(this);

        likeButton = (RelativeLayout) findViewById(R.id.like_button);
        likeButton.setOnClickListener(this);

        shareButton = (RelativeLayout) findViewById(R.id.share_button);
        shareButton.setOnClickListener(this);

        // Created in code rather than from a layout, so the same instance can be moved between
        // parents in onLoadResource.
        mWebView = new AdvancedWebView(this);
        mWebView.setListener(this, this);
        mWebView.setWebViewClient(new MyWebViewClient());
        mWebView.getSettings().setJavaScriptEnabled(true);
        WebViewActivity.initWebView(mWebView, this);
        // Exposes InJavaScriptLocalObj to page scripts as window.local_obj, which onLoadResource
        // calls to report the page height.
        mWebView.addJavascriptInterface(new InJavaScriptLocalObj(), "local_obj");
        // Set again after initWebView, so this client is the one in place whatever that call
        // configures.
        mWebView.setWebViewClient(new MyWebViewClient());
        // The row is inflated without a parent, so onLoadResource later gives it AbsListView
        // layout params.
        LayoutInflater mInflater = LayoutInflater.from(getApplicationContext());
        //the view for the webview
        mConvertView = mInflater.inflate(R.layout.list_item_classroom_webview , null );
    }

    @Override
    protected void initEvents()
    {
        // After the delay onPullDownToRefresh loads the ads and the detail.
        new Handler().postDelayed(new Runnable(){
            public void run() {
                mListView.setRefreshing();
                // the served PullToRefresh does not call the refresh listener from setRefreshing
                onPullDownToRefresh(mListView);
            }
        }, AppConstants.LIST_DELAY_LOAD_TIME);
    }

    private void loadAdInfo()
    {
        // Ad request; its tag "Ad" is what onRequestSuccess uses to tell this response from the
        // detail response.
        String url = PFInterface.adsPostUrl(Integer.valueOf(classroomID));
        putNetworkTask(RoboSpiceManager.getInstance().startGetRequest(this, url, 74, "Ad", 0, this));
    }

    private void loadClassroomDetail()
    {
        // Sends the logged-in user's id so the response can carry visitor_like for that user; the
        // login and logout receivers rerun this so the like state follows the account.
        String url = PFInterface.classroomDetailUrl(classroomID, AccountInfoManager.sharedManager().loginUserId());
        putNetworkTask(RoboSpiceManager.getInstance().startGetRequest(this, url, 74, "classroom", 0, this));
    }

    @Override
    public void onLeftClicked() {
        finish();
    }

    @Override
    public void onRightClicked() {
    }

    /**
     * Handles both GET responses; the tag given when each request was started picks the branch.
     */
    @Override
    public void onRequestSuccess(RoboSpiceInstance request, String msg, String url) {
        Log.i(TAG, "msg = " + msg);
        try {
            JSONObject object = new JSONObject(msg);
            // optInt yields 0 when errorCode is missing, so a response without that field is
            // treated as a success; any other code is dropped without notice.
            int errorCode = object.optInt("errorCode");
            if(errorCode == 0) {
                Gson gson = new Gson();
                if (request.getTag().equals("Ad")) {
                    if(!object.isNull("ads")) {

                        // Gson fills Ad fields by matching JSON names; the TypeToken keeps the
                        // list's element type, which a plain class literal would lose.
                        adList = gson.fromJson(object.optJSONArray("ads").toString(), new TypeToken<ArrayList<Ad>>(){}.getType());

                        // Later ads with the same position replace earlier ones, so the last TOP
                        // ad and the last MIDDLE ad win.
                        for(Ad ad : adList){
                            if(ad.position.equals("TOP")){
                                topAdEnable = true;
                                topAd = ad;
                                // Only a TOP ad triggers a redraw here; a MIDDLE ad is picked up
                                // on the next notify, for example from a web view resource load.
                                if(mAdapter != null) {
                                    mAdapter.notifyDataSetChanged();
                                }
                            } else if(ad.position.equals("MIDDLE")){
                                midAdEnable = true;
                                midAd = ad;
                            }
                        }
                    }
                } else if (request.getTag().equals("classroom")) {
                    if(!object.isNull("post")) {
                        classroomDetail = gson.fromJson(object.optJSONObject("post").toString(), new TypeToken<ClassroomDetail>(){}.getType());

                        if (classroomDetail != null) {
                            if(classroomDetail.title != null) {
                                mHeaderLayout.setDefaultTitle(classroomDetail.title, "");
                            }
                        }

                        // Loading the link triggers MyWebViewClient.onLoadResource, which places
                        // the web view in its row and ends the refresh indicator.
                        if (classroomDetail.link != null) {
                            Log.i(TAG, "link = " + classroomDetail.link);
                            // The header map built by WebViewActivity for this link is sent along
                            // with the page request.
                            Map<String,String> headers = WebViewActivity.getHeaders(classroomDetail.link);
                            mWebView.loadUrl(classroomDetail.link, headers);
                        }

                        // Any non-null visitor_like counts as liked. setBounds is needed because
                        // setCompoundDrawables draws nothing for a drawable without bounds.
                        if (classroomDetail.visitor_like != null) {
                            TextView textView = likeButton.findViewById(R.id.like_text);
                            Drawable drawable = getResources().getDrawable(R.drawable.icon_like_selected);
                            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                            textView.setCompoundDrawables(drawable, null, null, null);
                        }

                        if (classroomDetail.comment_num != null) {
                            TextView comment_text = commentButton.findViewById(R.id.comment_text);
                            // Shows the count string exactly as the server sent it, after two
                            // leading spaces.
                            comment_text.setText("  " + "评论(" + classroomDetail.comment_num + ")");
                        }
                    }
                }
            }
        } catch (JSONException e){
            e.printStackTrace();
        }
    }

    /**
     * Failures are not reported, and the pull-to-refresh indicator is closed only from
     * onLoadResource.
     */
    @Override
    public void onRequestFailed(RoboSpiceInstance request, String url) {
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        // Both requests start together and can answer in either order; the adapter checks
        // classroomDetail and the ad flags on every bind, so either order is handled.
        loadAdInfo();
        loadClassroomDetail();
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {

    }

    @Override
    public void onPageStarted(String url, Bitmap favicon) {

    }

    class MyWebViewClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            Log.i(TAG + " url", "onPageStarted url = " + url);

        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.i(TAG + " url", TAG + " url = " + url);
            Log.i(TAG + " url", TAG + " originurl = " + view.getOriginalUrl());
            // Every link tapped inside the page goes to DefaultRequestHandler. Returning true
            // stops the web view from navigating away from the post page.
            DefaultRequestHandler.webViewUrlPressed(url, PFClassroomDetailActivity.this);
            return true;
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            super.onLoadResource(view, url);
            Log.i(TAG, "onLoadResource url " + url);
            Log.i(TAG, "view height = " + (mWebView.getContentHeight() * mWebView.getScale()));
            Log.i(TAG, "conteng height = " + mWebView.getContentHeight());

            // Marks the page as started, which unlocks the like button.
            pageReady = true;

            Log.i("onPageFinished", "contentDes = " + mWebView.getContentDescription());
            // Asks the page for its scroll height. The answer arrives asynchronously through
            // local_obj.showSource, so the next line applies the height from an earlier callback,
            // and later resource loads apply newer values.
            mWebView.loadUrl("javascript:window.local_obj.showSource(document.getElementsByTagName('html')[0].scrollHeight + '');");
            // Row width is the display width and height is the measured page height; for example,
            // a scrollHeight of 1200 at scale 1.5 gives an 1800 pixel row.
            mConvertView.setLayoutParams(new AbsListView.LayoutParams(getWindow().getWindowManager().getDefaultDisplay().getWidth(), webviewContentHeight));

            // A view can have only one parent, so the web view is detached from any earlier row
            // before being added to mConvertView; removeAllViews clears that whole parent.
            if(mWebView.getParent() != null){
                ((RelativeLayout) mWebView.getParent()).removeAllViews();
            }
            ((RelativeLayout)mConvertView).addView(mWebView);
            // Redraws so the list picks up the resized row, then ends the refresh spinner; this
            // runs on every resource load, not only the first.
            mAdapter.notifyDataSetChanged();
            mListView.onRefreshComplete();
        }
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            return super.shouldInterceptRequest(view, request);
        }
    }

    ///// AdvancedWebView client
    @Override
    @SuppressWarnings("NullableProblems")
    public void onPageFinished(String url) {
    }

    @Override
    public void onPageError(int errorCode, String description, String failingUrl) {
        Log.i(TAG, "onPageError");
    }

    @Override
    public void onDownloadRequested(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
        Log.i(TAG, "onDownloadRequested");
    }

    @Override
    public void onExternalPageRequest(String url) {
        Log.i(TAG, "onExternalPageRequest");
    }

    @Override
    public void onClick(View view) {
        // Buttons stay inert until the detail has loaded, since every branch reads
        // classroomDetail.
        if (classroomDetail == null){
            return;
        }

        switch (view.getId()){
            case R.id.comment_button:
                // The result comes back in onActivityResult with the number of comments added.
                startActivityForResult(PFClassroomCommentActivity.createIntent(PFClassroomDetailActivity.this, Integer.valueOf(classroomID)), REQUEST_CLASSROOM_COMMENT);
                break;
            case R.id.like_button:
                onLikeButton();
                break;
            case R.id.share_button:
                // The share helper is created on the first tap and kept until onDestroy clears it.
                if(mShare == null){
                    mShare = new PFShare(this);
                }
                mShare.shareLinkUrl(this.classroomDetail.link);
                break;
        }
    }

    public void onLikeButton(){

        // Refuses when the post is already liked, while a like is pending, or before the page has
        // started loading; there is no unlike path.
        if(classroomDetail.visitor_like != null || liking || (!pageReady)){
            return;
        }

        // Guests are sent to the phone login screen instead of posting.
        if (!AccountInfoManager.sharedManager().isUserLogined()){
            startActivity(new Intent(this, PFPhoneLoginActivity.class));
        } else {
            liking = true;
            String url = PFInterface.classroomLikeUrl();
            // Stays empty if building the JSON throws, and in that case no request is sent.
            String jsonstr = "";
            try {
                JSONObject object = new JSONObject();
                object.put("userId", AccountInfoManager.sharedManager().loginUserId());
                object.put("postId", classroomDetail.id);
                jsonstr = object.toString();
            } catch (Exception e) {
            }
            if (!jsonstr.equals("")) {
                // The "like" request uses its own callback object, so its response never reaches
                // the activity's tag-routed onRequestSuccess.
                putNetworkTask(RoboSpiceManager.getInstance().startPostRequest(this, url, jsonstr, "like", new RoboSpiceInterface() {
                    @Override
                    public void onRequestSuccess(RoboSpiceInstance request, String msg, String url) {
                        try {
                            JSONObject object = new JSONObject(msg);
                            int errorCode = object.optInt("errorCode");
                            if (errorCode == 0) {
                                showCustomToast("成功");
                                // The server's new like count replaces the local one, and setting
                                // visitor_like makes the guard above refuse later taps.
                                classroomDetail.like_num = object.optString("likeNum");
                                classroomDetail.visitor_like = "liked";
                                // The notify is posted to the UI thread so the like row redraws
                                // with the new count.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mAdapter.notifyDataSetChanged();
                                    }
                                });
                                TextView textView = likeButton.findViewById(R.id.like_text);
                                Drawable drawable = getResources().getDrawable(R.drawable.icon_like_selected);
                                drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                                textView.setCompoundDrawables(drawable, null, null, null);
                                // Tells the launching screen that the post changed.
                                setResult(RESULT_OK);
                            } else {
                                showCustomToast("失败");
                            }
                        } catch (JSONException e) {
                            showCustomToast("失败");
                        }
                        // Cleared after success, an error code or unreadable JSON alike, so the
                        // button works again.
                        liking = false;
                    }

                    @Override
                    public void onRequestFailed(RoboSpiceInstance request, String url) {
                        // A failed request also clears the flag, so the user can retry.
                        showCustomToast("失败");
                        liking = false;
                    }
                }));
            }
        }
    }

    @Override
    public void onAdvertiseLoadSuccess() {
        // Redraws the list once an ad view reports that its content has loaded.
        if(mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onAdvertiseLoadFailed() {

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Log.i(TAG, "Item click " + position);
        // Opens the list of users who liked the post when the item at position 4 is tapped.
        if(position == 4){
            startActivity(PFClassroomLikeActivity.createIntent(PFClassroomDetailActivity.this, Integer.valueOf(classroomID)));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)  {
        super.onActivityResult(requestCode, resultCode, data);

        // data is read only when the comment screen returned RESULT_OK for this request code.
        if(resultCode == RESULT_OK && requestCode == REQUEST_CLASSROOM_COMMENT) {
            // Passes the change on to this screen's own caller.
            setResult(RESULT_OK);
            // Number of new comments, 0 when absent. For example, comment_num "12" and an extra of
            // 2 give "14", which is stored back as a string for the button label and the comment
            // heading.
            Integer num = data.getIntExtra("comment", 0);
            int comment_num = Integer.valueOf(classroomDetail.comment_num) + num;
            classroomDetail.comment_num = String.valueOf(comment_num);

            TextView comment_text = commentButton.findViewById(R.id.comment_text);
            comment_text.setText("  " + "评论(" + classroomDetail.comment_num + ")");

            if(mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Holds the child views of one row; which fields are filled depends on the row type that
     * created it.
     */
    class ClassroomHolder{
        PFAdvertiseView advertiseView;
        AdvancedWebView webView;

        TextView likeTitle;
        ArrayList<InstrumentedDraweeView> portraits;

        TextView commentTitle;
        InstrumentedDraweeView photo;
        TextView nickname;
        EmojiTextView content;
        TextView time;
    }

    class ClassroomDetailAdapter extends BaseAdapter{
        /**
         * Row types returned by getItemViewType. getViewTypeCount reports all six so the ListView
         * keeps a separate recycle pool for each type.
         */
        final int TypeTopAd = 0;
        final int TypeWebView = 1;
        final int TypeMidAd = 2;
        final int TypeLike = 3;
        final int TypeCommentTitle = 4;
        final int TypeCommentList = 5;
        final int TypeCount = 6;
        private LayoutInflater mInflater;
        View.OnClickListener iconClickListener;

        public ClassroomDetailAdapter()
        {
            iconClickListener = new View.OnClickListener(){
                public  void onClick(View v){
                    int vID = v.getId();
                    switch (vID) {
                        case R.id.work_comment_portrait:
                                // The portrait's tag, keyed by its own id, holds the list position
                                // set in getView, and the same offset as getView maps it to a
                                // comment. For example, position 6 is comment 1 with a like row
                                // and comment 2 without one.
                                int index = (Integer)v.getTag(v.getId()) - 5;
                                // without a like row the comments start one position earlier
                                if (classroomDetail.likeUsers == null){
                                    index += 1;
                                }
                                Comment comment = classroomDetail.comments.get(index);
                                // The comment's user_id must parse as an integer for the profile
                                // screen.
                                startActivity(PersonalInfoActivity.createActivity(PFClassroomDetailActivity.this, Integer.valueOf(comment.user_id), comment.user.nickname));
                            break;
                        default:
                            break;
                    }
                }
            };
            mInflater = LayoutInflater.from(getApplicationContext());
        }

        /**
         * Positions 0 to 2 are fixed: top ad, web view and middle ad. Then come the like row, the
         * comment heading and the comments. Without likeUsers, everything from position 3 shifts
         * up by one, so 3 becomes the heading and 4 the first comment.
         */
        @Override
        public int getItemViewType(int position) {
            int ret = TypeCommentList;
            switch (position){
                case 0:
                    ret = TypeTopAd;
                    break;
                case 1:
                    ret = TypeWebView;
                    break;
                case  2:
                    ret = TypeMidAd;
                    break;
                case 3:
                    ret = TypeLike;
                    if (classroomDetail != null && classroomDetail.likeUsers == null){
                        ret = TypeCommentTitle;
                    }
                    break;
                case 4:
                    ret = TypeCommentTitle;
                    if (classroomDetail != null && classroomDetail.likeUsers == null){
                        ret = TypeCommentList;
                    }
                    break;
                default:
                    break;
            }

            return ret;
        }

        @Override
        public int getViewTypeCount() {
            return TypeCount;
        }

        /**
         * Three fixed rows, one more when likeUsers exists, and the heading plus one row per
         * comment when comments exists. For example, likes and 2 comments give 3 + 1 + 3 = 7 rows,
         * with the comments at positions 5 and 6.
         */
        @Override
        public int getCount() {
            int ret = 0;
            if(classroomDetail != null) {
                ret = 3;
                if(classroomDetail.likeUsers != null){
                    ret += 1;
                }
                if(classroomDetail.comments != null){
                    ret += (classroomDetail.comments.size() + 1);
                }
            }
            return ret;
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
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            ClassroomHolder holder = null;

            // The type decides both how a new row is built and how it is filled below.
            int type = getItemViewType(i);

            // A reused view without a tag, or a hidden ad row, is rebuilt. Every branch sets a
            // holder as the tag, including the shared web view row.
            if(convertView == null || convertView.getTag() == null || convertView.getVisibility() == View.GONE) {
                holder = new ClassroomHolder();
                switch (type){
                    case TypeTopAd:
                        convertView = mInflater.inflate(R.layout.list_item_classroom_ad, null);
                        holder.advertiseView = convertView.findViewById(R.id.advertise);
                        if (topAdEnable) {
                            // Copies the parsed ad into the ad view's own Bean type and starts
                            // loading it.
                            PFAdvertiseView.Bean bean = holder.advertiseView.new Bean();
                            bean.ad_id = topAd.ad_id;
                            bean.title = topAd.title;
                            bean.description = topAd.description;
                            bean.banner = topAd.banner;
                            bean.link = topAd.link;
                            bean.position = topAd.position;
                            holder.advertiseView.loadPostAds(bean);
                        } else {
                            // A disabled ad row is hidden when the row is inflated. A hidden row
                            // is rebuilt on the next bind, so a later ad is loaded then.
                            convertView.setVisibility(View.GONE);
                        }
                        break;
                    case TypeWebView:
                            // Reuses the shared web view row; its content and height are managed
                            // by onLoadResource, so nothing is bound for it below.
                            convertView = mConvertView;
                        break;
                    case TypeMidAd:
                        convertView = mInflater.inflate(R.layout.list_item_classroom_ad, null);
                        holder.advertiseView = convertView.findViewById(R.id.advertise);
                        if(midAdEnable) {
                            PFAdvertiseView.Bean bean = holder.advertiseView.new Bean();
                            bean.ad_id = midAd.ad_id;
                            bean.title = midAd.title;
                            bean.description = midAd.description;
                            bean.banner = midAd.banner;
                            bean.link = midAd.link;
                            bean.position = midAd.position;
                            holder.advertiseView.loadPostAds(bean);
                        } else {
                            convertView.setVisibility(View.GONE);
                        }
                        break;
                    case TypeLike:
                        convertView = mInflater.inflate(R.layout.list_item_classroom_like, null);
                        // Portraits are stored in reverse order of their ids: index 0 is
                        // like_photo_5 and index 4 is like_photo_1.
                        holder.portraits = new ArrayList<>();
                        holder.likeTitle = convertView.findViewById(R.id.like_title);
                        InstrumentedDraweeView portrait_5 = convertView.findViewById(R.id.like_photo_5);
                        holder.portraits.add(0, portrait_5);
                        InstrumentedDraweeView portrait_4 = convertView.findViewById(R.id.like_photo_4);
                        holder.portraits.add(1, portrait_4);
                        InstrumentedDraweeView portrait_3 = convertView.findViewById(R.id.like_photo_3);
                        holder.portraits.add(2, portrait_3);
                        InstrumentedDraweeView portrait_2 = convertView.findViewById(R.id.like_photo_2);
                        holder.portraits.add(3, portrait_2);
                        InstrumentedDraweeView portrait_1 = convertView.findViewById(R.id.like_photo_1);
                        holder.portraits.add(4, portrait_1);
                        break;
                    case TypeCommentTitle:
                        // The heading row is built in code as a TextView inside a RelativeLayout
                        // padded by the same dimension on all sides.
                        RelativeLayout relativeLayout = new RelativeLayout(PFClassroomDetailActivity.this);
                        TextView title = new TextView(PFClassroomDetailActivity.this);
                        relativeLayout.addView(title);
                        relativeLayout.setPadding((int)getResources().getDimension(R.dimen.dp_10), (int)getResources().getDimension(R.dimen.dp_10), (int)getResources().getDimension(R.dimen.dp_10), (int)getResources().getDimension(R.dimen.dp_10));
                        holder.commentTitle = title;
                        convertView = relativeLayout;
                        break;
                    case TypeCommentList:
                            convertView = mInflater.inflate(R.layout.list_comment_item, null);
                            holder.photo = (InstrumentedDraweeView) convertView.findViewById(R.id.work_comment_portrait);
                            holder.nickname = (TextView) convertView.findViewById(R.id.work_comment_nickname);
                            holder.content = (EmojiTextView) convertView.findViewById(R.id.work_comment_content);
                            holder.time = (TextView) convertView.findViewById(R.id.work_comment_date);
                        break;
                }
                // The tag marks the view as reusable on the next bind of the same type.
                convertView.setTag(holder);
            } else {
                holder = (ClassroomHolder) convertView.getTag();
            }

            switch (type){
                case TypeWebView:
                    break;
                case TypeLike:
                    if (classroomDetail.likeUsers != null) {
                        int count;
                        // At most five portraits are filled, matching the five slots in the row.
                        if (classroomDetail.likeUsers.size() > 5) {
                            count = 5;
                        } else {
                            count = classroomDetail.likeUsers.size();
                        }
                        String likeStr = String.format("%s人点赞", classroomDetail.like_num);
                        holder.likeTitle.setText(likeStr);
                        for (int j = 0; j < count; j++) {
                            Log.i(TAG, "portrait i = " + j);
                            InstrumentedDraweeView portrait = holder.portraits.get(j);
                            // Users are placed in reverse. With 3 likes, slot 0 (like_photo_5)
                            // gets user 2 and slot 2 (like_photo_3) gets user 0.
                            LikeUser likeuser = classroomDetail.likeUsers.get(count - j - 1);
                            // The image URL requests the portrait at the view's current width and
                            // height.
                            Uri uriPhoto = Uri.parse(PFInterface.imageAttachmentUrl(likeuser.portrait, new PFInterface.Size(portrait.getWidth(), portrait.getHeight())));
                            ImageRequest requestTarget = ImageRequestBuilder.newBuilderWithSource(uriPhoto).build();
                            // Passing the old controller lets Fresco reuse it for a recycled view
                            // instead of starting from scratch.
                            PipelineDraweeControllerBuilder builderTarget = Fresco.newDraweeControllerBuilder().setImageRequest(requestTarget).setOldController(portrait.getController());
                            DraweeController controllerPhotoTarget = builderTarget.setControllerListener(portrait.getListener()).setAutoPlayAnimations(true).build();
                            portrait.setController(controllerPhotoTarget);
                            portrait.setVisibility(View.VISIBLE);
                        }
                    }
                    break;
                case TypeCommentTitle:
                    String commentStr = String.format("评论%s", classroomDetail.comment_num);
                    holder.commentTitle.setText(commentStr);
                    break;
                case TypeCommentList:
                    // With a like row, comments start at position 5; without it, they start at 4.
                    // So position 4 without likes gives index 0.
                    int index = i - 5;
                    if (classroomDetail != null && classroomDetail.likeUsers == null){
                        index += 1;
                    }
                    Comment comment = classroomDetail.comments.get(index);
                    InstrumentedDraweeView photo = holder.photo;

                    if (comment.user != null) {
                        int w = (int) PFClassroomDetailActivity.this.getResources().getDimension(R.dimen.photo_vactor_size_small);
                        Uri uriPhoto = android.net.Uri.parse(PFInterface.imageAttachmentUrl(comment.user.portrait, new PFInterface.Size(w, w)));
                        ImageRequest requestTarget = ImageRequestBuilder.newBuilderWithSource(uriPhoto).build();
                        PipelineDraweeControllerBuilder builderTarget = Fresco.newDraweeControllerBuilder().setImageRequest(requestTarget).setOldController(photo.getController());
                        DraweeController controllerPhotoTarget = builderTarget.setControllerListener(photo.getListener()).setAutoPlayAnimations(true).build();
                        photo.setController(controllerPhotoTarget);
                        // Stores the row position on the photo for iconClickListener to read back.
                        photo.setTag(photo.getId(), i);
                    }
                    // The portrait opens a profile only when the comment has a user; otherwise any
                    // listener left from a recycled row is cleared.
                    photo.setOnClickListener(comment.user != null ? iconClickListener : null);

                    if (comment.user != null && comment.user.nickname != null) {
                        holder.nickname.setText(comment.user.nickname);
                    }

                    if (comment.content != null) {
                        if (comment.parent_id != null && comment.parent != null && comment.parent.nickname != null) {
                            // Replies are prefixed with the parent's nickname inside a font tag
                            // and rendered through Html.fromHtml; plain comments are set as raw
                            // text.
                            holder.content.setText(Html.fromHtml("回复 " + "<font color='" + getResources().getColor(R.color.black_deep) + "' >" + comment.parent.nickname + "</font>" + " : " + comment.content));
                        } else {
                            String spanned = comment.content;
                            holder.content.setText(spanned);
                        }
                    }
                    if (comment.create_time != null) {
                        // PFDateFormat turns the create_time string into display text.
                        holder.time.setText(PFDateFormat.getTime(comment.create_time));
                    }
                    break;
            }

            return convertView;
        }
    }

    /**
     * Gson model classes filled by matching JSON field names; every value is kept as a string,
     * including ids and counts, and parsed where a number is needed.
     */
    class User {
        public String nickname;
        public String portrait;
        public String gender;
    }

    class Parent {
        public String id;
        public String user_id;
        public String content;
        public String create_time;
        public String nickname;
        public String portrait;
        public String gender;
    }

    /**
     * A reply shows its prefix only when parent_id, the parent object and the parent's nickname
     * are all present.
     */
    class Comment{
        public String id;
        public String user_id;
        public String content;
        public String create_time;

        public String parent_id;
        public Parent parent;

        public User user;
    }

    class LikeUser{
        public String id;
        public String nickname;
        public String portrait;
        public String gender;
    }

    /**
     * A non-null visitor_like means the current user has liked the post; a null likeUsers or
     * comments removes those rows from the list.
     */
    class ClassroomDetail {
        public String id;
        public String title;
        public String cover;
        public String description;
        public String user_id;
        public String like_num;
        public String content;
        public String create_time;
        public String link;
        public String comment_num;
        public String visitor_like;
        public String visitor;
        public User user;

        public ArrayList<Comment> comments;

        public ArrayList<LikeUser> likeUsers;
    }

    /**
     * position selects the slot: "TOP" fills the top row, "MIDDLE" the middle row, and any other
     * value is ignored.
     */
    class Ad {
        public String ad_id;
        public String title;
        public String description;
        public String banner;
        public String link;
        public String position;
        public  String width;
        public  String height;
    }

    final class InJavaScriptLocalObj {
        @JavascriptInterface
        public void showSource(String html) {
            Log.d("HTML", html);
            if(html != null) {
                final String height = html;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // scrollHeight is in CSS pixels and is multiplied by the scale to get
                        // screen pixels; for example, "1200" at scale 1.5 gives 1800.
                        webviewContentHeight = (int)(Float.parseFloat(height) * mWebView.getScale());
                        Log.d("HTML", "result from js" + webviewContentHeight);
                    }
                });
            }
        }
    }
    /**
     * Reloads the detail after a login so visitor_like and the like icon reflect the new user, and
     * shows the refresh indicator again.
     */
    class LoginReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            mListView.setRefreshing(true);
            loadClassroomDetail();
        }

    }

    /**
     * Reloads the detail after a logout in the same way, so the like state is fetched again.
     */
    class LogoutReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            mListView.setRefreshing(true);
            loadClassroomDetail();
        }
    }
}
