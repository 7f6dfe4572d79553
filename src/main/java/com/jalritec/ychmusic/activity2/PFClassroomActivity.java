/*
 * Shows a paged, pull-to-refresh list of classroom posts from the server, and can add a topic
 * banner as a list header. onCreate restores the cached page, then initEvents schedules the first
 * load, which runs through onPullDownToRefresh and loadClassroomInfo. Each response arrives in
 * onRequestSuccess. It replaces or appends to mPage.dataArray, advances the paging cursor, saves
 * the cache and notifies ClassroomAdapter, whose rows read straight from mPage. Tapping a row
 * opens the detail screen, and an OK result from that screen reloads the list.
 */
package com.jalritec.ychmusic.activity2;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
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
import com.jalritec.common.PFDateFormat;
import com.jalritec.common.PFHeader;
import com.jalritec.common.PFPage;
import com.jalritec.config.AppConstants;
import com.jalritec.emoji.EmojiTextView;
import com.jalritec.model.CoverTopicBean;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.util.DensityUtil;
import com.jalritec.util.PFFrescoUtils;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.kobjects.htmlview.DefaultRequestHandler;

public class PFClassroomActivity extends BaseActivity implements PFHeader.PFHeaderListener, RoboSpiceInterface, AdapterView.OnItemClickListener, PullToRefreshBase.OnRefreshListener2<ListView> {

    private static final String TAG = "PFClassroomActivity";
    private View topicLayout;
    /**
     * Parsed from the response's "topic" object; freshTopic builds the banner from it, and the
     * banner's click handler reads its link.
     */
    private CoverTopicBean topicBean;
    /**
     * Gson fills these fields by name from each entry of the response's "posts" array; the adapter
     * shows cover, title, create_time, like_num and comment_num, and onItemClick passes id to the
     * detail screen.
     */
    class Classroom
    {
        public String id;
        public String title;
        public String description;
        public String cover;
        public String user_id;
        public String visitor;
        public String create_time;
        public String like_num;
        public String comment_num;
        public User   user;
    }
    class User
    {
        public String nickname;
        public String portrait;
        public String gender;
    }

    private PFHeader           mHeaderLayout;
    private PullToRefreshListView mListView;
    /**
     * Request code for the detail screen; onActivityResult reacts only to results that carry it.
     */
    private static  int REQUEST_CLASSROOM     = 1;

    /**
     * Holds the loaded rows and the paging cursor (page, size, time) sent by loadClassroomInfo;
     * the adapter and onItemClick index into its dataArray.
     */
    private PFPage<Classroom>  mPage;
    /**
     * Logged-in user id, sent with every list request.
     */
    private int                mVisitor    = 0;
    private ClassroomAdapter    mAdapter    = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_classroom);
        mPage = new PFPage<Classroom>();
        // Restores rows saved under TAG by saveCache so the list has data before the first
        // response; the type token gives Gson the element type.
        mPage.loadCache(new TypeToken<ArrayList<Classroom>>(){}.getType(), TAG);
        mVisitor = AccountInfoManager.sharedManager().loginUserId();
        initViews();
        initEvents();
    }

    @Override
    protected void initViews() {
        mHeaderLayout = (PFHeader) findViewById(R.id.activity_header);
        mHeaderLayout.getmRightBtn().setVisibility(View.GONE);
        mHeaderLayout.setDefaultTitle("乐读", "");
        mHeaderLayout.setListener(this);
        mListView = (PullToRefreshListView) findViewById(R.id.classroom_list);
        mListView.getRefreshableView().setOnItemClickListener(this);
        mListView.setOnRefreshListener(this);
        // BOTH lets a pull-down reload the list and a pull-up fetch the next page.
        mListView.setMode(PullToRefreshBase.Mode.BOTH);
        mAdapter = new ClassroomAdapter();
        mListView.setAdapter(mAdapter);
    }
/**
 * Adds the banner at most once: it runs only when a topic has been parsed and no header exists
 * yet, so later responses with a topic neither add a second header nor change the existing one.
 */
private void freshTopic(){
        if(topicBean!=null&&topicLayout==null){
            topicLayout = LayoutInflater.from(this).inflate(R.layout.layout2lepiano_topic, null);
            AbsListView.LayoutParams lp=new AbsListView.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            topicLayout.setLayoutParams(lp);
            mListView.getRefreshableView().addHeaderView(topicLayout);

            topicLayout.setVisibility(View.VISIBLE);
            TextView hotItemTitle = (TextView) topicLayout.findViewById(R.id.text_show);
            TextView hotItemSub = (TextView) topicLayout.findViewById(R.id.text_show_sub);
            InstrumentedDraweeView mDraweeView = (InstrumentedDraweeView) topicLayout.findViewById(R.id.cover);
            // The cover fills the display width with a 64:21 shape; on a 1080-pixel-wide display
            // the height is (int)(1080 * 21 / 64f) = 354.
            mDraweeView.getLayoutParams().width = getWindow().getWindowManager().getDefaultDisplay().getWidth();
            mDraweeView.getLayoutParams().height = (int) (mDraweeView.getLayoutParams().width * 21 / 64f);
            hotItemTitle.setText(topicBean.getTitle());
            hotItemSub.setText(topicBean.getDetail());
            PFFrescoUtils.loadImageBannerWithAttachmentId(topicBean.getCover(), mDraweeView, this);
            // Tapping the cover hands the topic link to DefaultRequestHandler.webViewUrlPressed.
            mDraweeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    DefaultRequestHandler.webViewUrlPressed(topicBean.getLink(), PFClassroomActivity.this);
                }
            });
        }
}
    @Override
    protected void initEvents() {
        // The first load is delayed by LIST_DELAY_LOAD_TIME. The pull-down handler resets the page
        // and loads.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                // 手势下拉刷新
                mListView.setRefreshing();
                // the served PullToRefresh does not call the refresh listener from setRefreshing
                onPullDownToRefresh(mListView);
            }
        }, AppConstants.LIST_DELAY_LOAD_TIME.intValue());
    }
    
    /**
     * Asks for page mPage.page + 1, so with page at 0 this requests page 1; the response returns
     * to onRequestSuccess or onRequestFailed through this activity as listener.
     */
    private void loadClassroomInfo() {
        String url = PFInterface.classroomCommendUrl(mPage.page + 1, mPage.size, mPage.time, mVisitor);
        putNetworkTask(RoboSpiceManager.getInstance().startGetRequest(PFClassroomActivity.this, url, 74, "",
                0, this));
    }

    @Override
    public void onLeftClicked() {
        finish();
    }

    @Override
    public void onRightClicked() {
        
    }

    @Override
    public void onRequestSuccess(RoboSpiceInstance request, String msg, String url) {
        Log.i(TAG, "msg = " + msg);
        JSONObject root;
        try {
            root = new JSONObject(msg);
            // optInt yields 0 when errorCode is absent, so a body without that field counts as a
            // success; any other code goes straight to ending the refresh.
            int errorCode = root.optInt("errorCode");
            if (errorCode == 0) {
                Gson gson = new Gson();
                if (!root.isNull("posts")) {
                    JSONArray posts = root.optJSONArray("posts");
                    ArrayList<Classroom> list = gson.fromJson(posts.toString(), new TypeToken<List<Classroom>>() {
                    }.getType());
                    // A pre-cached response only fills an empty page and returns here, before the
                    // cursor, the cache or the refresh indicator are touched.
                    if (request.isPreCache()) {
                        if (mPage.isEmpty()) {
                            mPage.dataArray = list;
                            mAdapter.notifyDataSetChanged();
                        }
                        
                        return;
                    }
                    
                    // Page 0 means a reload, so the rows are replaced; otherwise they are appended
                    // after those already shown.
                    if (mPage.page == 0) {
                        mPage.dataArray = list;
                    } else {
                        mPage.dataArray.addAll(list);
                    }
                    // The cursor advances only when rows came back, so after an empty page the
                    // next pull-up asks for the same page again.
                    if (list.size() > 0) {
                        mPage.step(root.optLong("time"));
                    }
                    // Saved under TAG, the key onCreate loads from.
                    mPage.saveCache(TAG);
                    if(!root.isNull("topic")){
                        topicBean = gson.fromJson(root.optJSONObject("topic").toString(),CoverTopicBean.class);
                        freshTopic();
                    }
                    mAdapter.notifyDataSetChanged();
                }
            }
            // Also ends the pull indicator for error codes and for responses without posts; the
            // catch below does the same for unparsable bodies.
            mListView.onRefreshComplete();
        } catch (JSONException e) {
            e.printStackTrace();
            mListView.onRefreshComplete();
        }
        
    }

    @Override
    public void onRequestFailed(RoboSpiceInstance request, String url) {
        mListView.onRefreshComplete();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Log.i(TAG, "Classroom clicked ->" + position);
        position-=1;
        // The list position counts the pull-to-refresh header row and, once freshTopic has added
        // it, the topic header; with a topic shown, a tap at position 2 maps to data index 0.
        position-=(topicLayout==null?0:1);
        // header rows (refresh header, topic) have no data item
        if (position < 0 || position >= mPage.dataArray.size()) {
            return;
        }
        Classroom bean = mPage.dataArray.get(position);
        Intent detailIntent = PFClassroomDetailActivity.createIntent(this, bean.id);
        // Started for a result so onActivityResult can reload the list when the detail screen
        // reports RESULT_OK.
        startActivityForResult(detailIntent, REQUEST_CLASSROOM);
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        // Reached from both a user pull and the delayed first load in initEvents; mPage.fresh()
        // runs before the request is built.
        mPage.fresh();
        loadClassroomInfo();
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        // Keeps the current cursor, so this asks for the page after the last one that returned
        // rows.
        loadClassroomInfo();
    }
    
    class ClassroomHolder {
        InstrumentedDraweeView photo;
        EmojiTextView        title;
        TextView             time;
        ImageView            likeIcon;
        TextView             likeNum;
        TextView             commentNum;
    }
    
    /**
     * Rows come straight from mPage.dataArray, so every change to it must be followed by
     * notifyDataSetChanged; getItem and getItemId return placeholders, and onItemClick indexes
     * dataArray itself.
     */
    class ClassroomAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        
        public ClassroomAdapter() {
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
            ClassroomHolder holder;
            // A recycled row without a holder tag is handled like a new one and inflated again.
            if (convertView == null || convertView.getTag() == null) {
                holder = new ClassroomHolder();
                convertView = mInflater.inflate(R.layout.layout_classroom_list, null);
                holder.photo = (InstrumentedDraweeView) convertView.findViewById(R.id.photo);
                holder.title = (EmojiTextView) convertView.findViewById(R.id.title);
                holder.time = (TextView) convertView.findViewById(R.id.time);
                holder.likeIcon = (ImageView) convertView.findViewById(R.id.like_icon);
                holder.likeNum = (TextView) convertView.findViewById(R.id.like_num);
                holder.commentNum = (TextView) convertView.findViewById(R.id.comment_num);
                convertView.setTag(holder);
            } else {
                holder = (ClassroomHolder) convertView.getTag();
            }
            
            Classroom bean = mPage.dataArray.get(position);
            // The image size requested is the photo view's current width and height.
            String photoUrl = PFInterface.imageAttachmentUrl(bean.cover, new PFInterface.Size(holder.photo.getWidth(),
                    holder.photo.getHeight()));
            Uri uri = Uri.parse(photoUrl);
            ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(uri).build();
            PipelineDraweeControllerBuilder builder = Fresco.newDraweeControllerBuilder();
            DraweeController draweeController = builder.setImageRequest(imageRequest).setOldController(holder.photo.getController()).setControllerListener(holder.photo.getListener()).setAutoPlayAnimations(true).build();
            holder.photo.setController(draweeController);
            // Tags the photo view, keyed by its own id, with the row position it now shows.
            holder.photo.setTag(holder.photo.getId(),position);
            holder.title.setText(bean.title);
            holder.time.setText(PFDateFormat.getTime(bean.create_time));
            holder.likeNum.setText(bean.like_num);
            holder.commentNum.setText(bean.comment_num);
            
            return convertView;
        }
        
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // An OK result from the detail screen is passed on to this activity's caller, and
        // initEvents reloads the list after the usual delay.
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_CLASSROOM) {
                setResult(RESULT_OK);
                initEvents();
            }
        }
    }
}
