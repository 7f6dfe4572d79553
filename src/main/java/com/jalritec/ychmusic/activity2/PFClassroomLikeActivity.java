/*
 * Lists the users who liked one classroom post in a paged pull-to-refresh list, and opens a user's
 * profile when a row is tapped. createIntent carries the post id, onCreate reads it, and
 * initEvents schedules a delayed first load through onPullDownToRefresh. loadLikeList sends the
 * request. onRequestSuccess parses the "likeUsers" array into Bean objects in mPage.dataArray.
 * LikeAdapter draws each Bean as a contact-style row.
 */
package com.jalritec.ychmusic.activity2;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.jalritec.api.PFInterface;
import com.jalritec.common.ContactsCompletionView;
import com.jalritec.common.PFDateFormat;
import com.jalritec.common.PFHeader;
import com.jalritec.common.PFPage;
import com.jalritec.config.AppConstants;
import com.jalritec.emoji.EmojiTextView;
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

public class PFClassroomLikeActivity extends BaseActivity implements PFHeader.PFHeaderListener, AdapterView.OnItemClickListener, RoboSpiceInterface, PullToRefreshBase.OnRefreshListener2<ListView> {
    
    /**
     * Set on a Bean only when the server sends a teacher object; the adapter then shows the
     * teacher icon and teach_tags instead of tags.
     */
    class Teacher{
        public String teach_tags;
        public String phone;
    }
    
    /**
     * Gson fills one Bean per entry of the "likeUsers" array; mPage is a raw PFPage, so every
     * reader casts its items back to Bean.
     */
    class Bean{
        public String id;
        public String user_id;
        public String birthday;
        public String nickname;
        public String description;
        public String call_price;
        public Teacher teacher;
        public String tags;
        public String super_vip;
        public String gender;
        public String portrait;
    }
    
    /**
     * Also the key passed to mPage.saveCache.
     */
    private static final String TAG = "PFClassroomCommentActivity";
    
    /**
     * Post whose likes are listed; stays 0 when the intent lacks the extra, and loadLikeList sends
     * nothing for 0.
     */
    private int                 postId      = 0;
    private PFHeader            mHeaderLayout = null;
    private PFPage              mPage       = null;
    private PullToRefreshListView          mList       = null;
    private LikeAdapter         mAdapter    = null;
    
    public static Intent createIntent(Context context, int postId) {
        Intent intent = new Intent();
        intent.setClass(context, PFClassroomLikeActivity.class);
        intent.putExtra("postId", postId);
        return intent;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        postId = getIntent().getIntExtra("postId", 0);
        
        setContentView(R.layout.activity_classroom_like);
        initViews();
        initEvents();
    }
    
    @Override
    protected void initViews() {
        mPage = new PFPage();
        mHeaderLayout = (PFHeader) findViewById(R.id.activity_header);
        mHeaderLayout.setDefaultTitle("赞过的用户", "");
        mHeaderLayout.setListener(this);
        
        mList = (PullToRefreshListView) findViewById(R.id.comment_list);
        mList.getRefreshableView().setOnItemClickListener(this);
        mList.setOnRefreshListener(this);
        mAdapter = new LikeAdapter();
        mList.setAdapter(mAdapter);
    }
    
    @Override
    protected void initEvents() {
        new Handler().postDelayed(new Runnable() {
            public void run() {
                // 手势下拉刷新
                mList.setRefreshing();
                // the served PullToRefresh does not call the refresh listener from setRefreshing
                onPullDownToRefresh(mList);
            }
        }, AppConstants.LIST_DELAY_LOAD_TIME.intValue());
    }
    
    private void loadLikeList(int postId) {
        if (postId > 0) {
            // Asks for page mPage.page + 1 with the page size and time cursor held in mPage.
            String url = PFInterface.classroomLikesUrl(postId, mPage.page + 1, mPage.size, mPage.time);
            putNetworkTask(RoboSpiceManager.getInstance().startGetRequest(this, url, 74, "freshRequestTag",
                    0, PFClassroomLikeActivity.this));
        }
    }
    
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Log.i(TAG, "position = " + position);
        int userId;
        String nickname;
        boolean isteacher;
        // Subtracting one skips the pull-to-refresh header row, so list position 1 is data index
        // 0.
        Bean bean = (Bean) mPage.dataArray.get(position - 1);
        // A non-empty user_id becomes the profile id; otherwise the entry's own id is used, so
        // user_id "42" opens profile 42. Either value must be numeric text, because
        // Integer.valueOf throws on anything else.
        isteacher = !TextUtils.isEmpty(bean.user_id);
        if (isteacher) {//teacher
            userId = Integer.valueOf(bean.user_id);           
        }
        else{
            userId = Integer.valueOf(bean.id);
        }
        nickname = bean.nickname;
        startActivity(PersonalInfoActivity.createActivity(PFClassroomLikeActivity.this,
                userId, nickname));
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
            int errorCode = root.optInt("errorCode");
            if (errorCode == 0) {
                Gson gson = new Gson();
                if (!root.isNull("likeUsers")) {
                    ArrayList<Bean> list = gson.fromJson(root.optJSONArray("likeUsers").toString(), new TypeToken<List<Bean>>(){}.getType());
                    // A pre-cached response only fills an empty page and returns before the
                    // cursor, the cache or the refresh indicator are touched.
                    if(request.isPreCache()){
                        if(mPage.isEmpty()){
                            mPage.dataArray = list;
                            mAdapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    // Page 0 is a reload and replaces the rows; later pages are appended.
                    if(mPage.page==0){
                        mPage.dataArray = list;
                    } else {
                        mPage.dataArray.addAll(list);
                    }
                    // Logs the size and a few fields of the first row; the check keeps an empty
                    // list from being read.
                    if (!mPage.dataArray.isEmpty()) {
                        Bean bean = (Bean)mPage.dataArray.get(0);
                        Log.i(TAG, "size = " + mPage.dataArray.size()+bean.birthday+bean.gender+bean.nickname);
                    }
                    // The cursor advances only when rows came back, taking the server's time
                    // value; after an empty page the next pull-up repeats the same request.
                    if (list.size() > 0) {
                        mPage.step(root.optLong("time"));
                    }
                }
                // Runs for every zero errorCode, even when likeUsers is null, so the current rows
                // are saved and redrawn either way.
                mPage.saveCache(TAG);
                mAdapter.notifyDataSetChanged();
            }
            else {
                Log.i(TAG, "errorDetail");
            }
            
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Placed after the try so the indicator also stops on error codes and JSON failures.
        mList.onRefreshComplete();
    }
    
    @Override
    public void onRequestFailed(RoboSpiceInstance request, String url) {
        mList.onRefreshComplete();
    }
    
    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        // Reached from both a user pull and the delayed load in initEvents; mPage.fresh() runs
        // before the request is built.
        mPage.fresh();
        loadLikeList(postId);
    }
    
    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        // Keeps mPage's cursor, fetching the page after the last one that returned rows.
        loadLikeList(postId);
    }
    
    /**
     * Rows read mPage.dataArray directly, so onRequestSuccess calls notifyDataSetChanged after
     * every change to it.
     */
    class LikeAdapter extends BaseAdapter {
        LayoutInflater mInflater = LayoutInflater.from(getApplicationContext());
        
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
            ContactsItemHolder holder = null;
            // New or untagged rows are inflated and given an empty holder; the lookups below run
            // for every row, recycled or not, and refill the holder's fields.
            if (convertView == null || convertView.getTag() == null) {
                convertView = mInflater.inflate(R.layout.list_item_contact, null);
                holder = new ContactsItemHolder();
                convertView.setTag(holder);
            } else {
                holder = (ContactsItemHolder) convertView.getTag();
            }
            holder.photo = (InstrumentedDraweeView) convertView.findViewById(R.id.photo);
            holder.name = (TextView) convertView.findViewById(R.id.name);
            holder.about = (EmojiTextView) convertView.findViewById(R.id.about);
            holder.priceIcon = (ImageView) convertView.findViewById(R.id.price);
            holder.tag = (ContactsCompletionView) convertView.findViewById(R.id.tag);
            holder.old = (TextView) convertView.findViewById(R.id.age);
            holder.genderIcon = (ImageView) convertView.findViewById(R.id.gender);
            holder.teacherIcon = (ImageView) convertView.findViewById(R.id.teacher);
            
            Bean bean = (Bean) mPage.dataArray.get(position);
            holder.name.setText(bean.nickname);
            holder.about.setText(bean.description);
            // The price icon is hidden but keeps its space when call_price is the string "0".
            holder.priceIcon.setVisibility(bean.call_price.equals("0")?View.INVISIBLE:View.VISIBLE);
            boolean isteacher = false;
            // The teacher object decides the teacher icon and which tag string is shown;
            // onItemClick uses user_id instead to pick the profile id.
            if(bean.teacher!=null){
                isteacher = true;
            }
            if(isteacher){
                holder.tag.setString(bean.teacher.teach_tags," ");
                
            }
            else{
                holder.tag.setString(bean.tags," ");
            }
            holder.teacherIcon.setVisibility(isteacher?View.VISIBLE:View.GONE);
            // Focusable or clickable children in a ListView row stop the row from getting item
            // clicks, so the tag view is made inert and taps reach onItemClick.
            holder.tag.setFocusable(false);
            holder.tag.setFocusableInTouchMode(false);
            holder.tag.setEnabled(false);
            holder.tag.setClickable(false);
            // Age comes from birthday via PFDateFormat.getAge and is shown with a years suffix.
            holder.old.setText(PFDateFormat.getAge(bean.birthday)+"岁");
            // Gender "0" shows the girl icon; any other value shows the boy icon.
            holder.genderIcon.setImageResource(bean.gender.equals("0")?R.drawable.pic_girl_hd:R.drawable.pic_boy_hd);

            InstrumentedDraweeView view = holder.photo;
            // The portrait is requested as a square of the normal photo dimension, converted to
            // pixels and truncated to int.
            int photoSize = (int)getResources().getDimension(R.dimen.photo_vactor_size_normal);
            String photoUri = PFInterface.imageAttachmentUrl(bean.portrait, new PFInterface.Size(photoSize, photoSize));
            ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(Uri.parse(photoUri)).build();
            PipelineDraweeControllerBuilder builder = Fresco.newDraweeControllerBuilder();
            // Handing over the view's old controller lets Fresco reuse it for the new portrait on
            // a recycled row.
            DraweeController draweeController = builder.setImageRequest(imageRequest).setOldController(view.getController()).setControllerListener(view.getListener()).setAutoPlayAnimations(true).build();
            view.setController(draweeController);

            return convertView;
        }
        
    }
    
    /**
     * Holds a row's child views; LikeAdapter refills it with findViewById on every getView call.
     */
    class ContactsItemHolder {
        InstrumentedDraweeView photo;
        TextView      name;
        EmojiTextView about;
        ImageView priceIcon;
        ContactsCompletionView tag;
        TextView      old;
        ImageView     genderIcon;
        ImageView     teacherIcon;
    }
}
