/*
 * Shows a paged grid of music works loaded from the server, seeded from a local cache and
 * refreshed one second after the events are set up. Pull-down and the login broadcast reset paging
 * and reload. Pull-up requests the next page. Each "freshRequestTag" response either replaces or
 * extends mPage.dataArray, then saves the cache and redraws the WorksAdapter rows. Like state has
 * two sources: likeWorkAtIndexLocal toggles the row data directly, and likedMap (filled from
 * detail-screen results and "like_work" broadcasts) overrides it on display until the next
 * successful response clears it.
 */
package com.jalritec.ychmusic.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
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
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.handmark.pulltorefresh.library.extras.HeaderGridView;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.api.PFInterface;
import com.jalritec.common.PFHeader;
import com.jalritec.common.PFPage;
import com.jalritec.emoji.EmojiTextView;
import com.jalritec.player.AudioPlayButton;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.ychmusic.BaseFragment;
import com.jalritec.ychmusic.MusicApplication;
import com.jalritec.ychmusic.R;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment is its own grid item-click listener, pull-to-refresh listener, header listener and
 * network callback, so every list request reports back to onRequestSuccess or onRequestFailed
 * here.
 */
public class PFDiscoveryNewestFragment extends BaseFragment implements AdapterView.OnItemClickListener, PullToRefreshBase.OnRefreshListener2<HeaderGridView>, RoboSpiceInterface, PFHeader.PFHeaderListener {

    /**
     * Set in initViews and cleared in onDestroy only while it still points at this fragment, so a
     * newer fragment's reference is not wiped by an older one being destroyed.
     */
    public static PFDiscoveryNewestFragment instance = null;
    private PullToRefreshGridView mListView;
    private WorksAdapter mAdapter;
    private LoginReceiver mLoginReceiver;
    private LikeReceiver likeReceiver;
    /**
     * Holds the row list plus the page number, page size and time passed to the request URL; while
     * page is 0 a response replaces the list instead of being appended.
     */
    private PFPage<Bean> mPage;
    /**
     * Request code passed when the detail screen is opened; onActivityResult ignores results
     * carrying any other code.
     */
    private int REQUEST_WORK = 1;
    private static final String TAG = "PFDiscoveryNewestFragment";
    /**
     * Keyed by work id, holding the last like state reported by the detail screen or a "like_work"
     * broadcast; getView lets it override visitor_like until a successful response clears the map.
     */
    private HashMap<String, Boolean> likedMap = new HashMap<>();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_works, container, false);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    protected void initViews() {
        instance = this;
        mPage = new PFPage<>();
        // Uses the same key as saveCache in onRequestSuccess, so rows from the previous successful
        // load can be shown before the network answers.
        mPage.loadCache(new TypeToken<ArrayList<Bean>>(){}.getType(), "PFDiscoveryNewestFragment");
        mListView = (PullToRefreshGridView)getView().findViewById(R.id.chatlist_listview);
    }

    @Override
    protected void initEvents() {
        // Relies on mListView having been found in initViews, so initViews has to run before this
        // method.
        mAdapter = new WorksAdapter();
        mListView.setAdapter(mAdapter);
        mListView.getRefreshableView().setOnItemClickListener(this);
        mListView.setOnRefreshListener(this);
        Log.i(TAG, "initEvents");
        // After one second the pull indicator is shown and a first-page load starts, the same path
        // a manual pull-down takes.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mListView.setRefreshing();
                // the served PullToRefresh does not call the refresh listener from setRefreshing
                onPullDownToRefresh(mListView);
            }
        }, 1000);
    }

    @Override
    protected void init() {
        mLoginReceiver = new LoginReceiver();
        // Both receivers are unregistered in onDestroy, which assumes init ran; unregistering a
        // receiver that was never registered throws IllegalArgumentException.
        getActivity().registerReceiver(mLoginReceiver, new IntentFilter("NOTIFICATION_USER_LOG_IN"));

        likeReceiver = new LikeReceiver();
        getActivity().registerReceiver(likeReceiver, new IntentFilter("like_work"));
    }

    @Override
    public void onDestroy() {
        getActivity().unregisterReceiver(mLoginReceiver);
        getActivity().unregisterReceiver(likeReceiver);
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws rows on return to the fragment so play-button and like states pick up changes
        // made elsewhere, such as likes stored by saveLikeData; the adapter is null until
        // initEvents has run.
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
    }

    @Override
    public void onLeftClicked() {

    }

    @Override
    public void onRightClicked() {

    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<HeaderGridView> refreshView) {
        // Resets the page state before the request is built, so the response is taken as a first
        // page and replaces the list.
        mPage.fresh();
        loadContacts();
    }


    @Override
    public void onPullUpToRefresh(PullToRefreshBase<HeaderGridView> refreshView) {
        // No reset here, so the request asks for the page after the last one stepped and the rows
        // are appended.
        loadContacts();
    }

    public static class User {
        public String gender;
        public String nickname;
        public String portrait;
    }

    /**
     * Filled by Gson from each "musics" entry; id, user_id, like_num and comment_num are later
     * parsed with Integer.valueOf, so they must hold integer text or the click and getView code
     * throws NumberFormatException.
     */
    public static class Bean implements Serializable {
        public String id;
        public String title;
        public String tags;
        public String audio;
        public String stave_type;
        public String digital_audio;
        public String visitor_like;
        public String img;
        public String img_width;
        public String img_height;
        public String duration;
        public String create_time;
        public String comment_num;
        public String user_id;
        public User user;
        public String like_num;
        public String visitor;
    }

    @Override
    public void onRequestSuccess(RoboSpiceInstance request, String msg, String url) {
        Log.i(TAG, "size = " + url);
        Log.i(TAG, "size = " + msg);
        try {
            JSONObject result = new JSONObject(msg);
            // optInt yields 0 when errorCode is absent, so a response without that key is handled
            // as a success.
            int errorCode = result.optInt("errorCode");
            if (errorCode == 0) {
                // Only the list request tag updates rows, matched case-insensitively; any
                // successful response still clears likedMap below.
                if(request.getTag().equalsIgnoreCase("freshRequestTag")) {
                    Gson gson = new Gson();
                    if(!result.isNull("musics")) {
                        Type listType = new TypeToken<List<Bean>>(){}.getType();
                        ArrayList<Bean> list = gson.fromJson(result.optJSONArray("musics").toString(), listType);
                        // A pre-cache response only fills a page that is still empty and returns
                        // early, skipping the page step, the cache save and likedMap clearing.
                        if (request.isPreCache()) {
                            //请求缓存
                            if (mPage.isEmpty()) {
                                mPage.dataArray = list;
                                mAdapter.notifyDataSetChanged();
                            }
                            return;
                        }
                        // Example: on page 2 with 40 rows, a 20-item response is appended to give
                        // 60; on page 0 the 20 items replace whatever was there.
                        if(mPage.page == 0) {
                            mPage.dataArray = list;
                        } else {
                            mPage.dataArray.addAll(list);
                        }

                        if (!mPage.dataArray.isEmpty()) {
                            Bean b = mPage.dataArray.get(0);
                            Log.i(TAG, "size = " + mPage.dataArray.size() + b.id);
                        }
                        // Steps only when the page brought items, so an empty page leaves page and
                        // time unchanged and the next pull-up asks for the same page again;
                        // optLong gives 0 when "time" is missing.
                        if (list.size() > 0) {
                            mPage.step(result.optLong("time"));
                        }
                    }
                    // Runs even when "musics" is null, saving the current rows unchanged.
                    mPage.saveCache("PFDiscoveryNewestFragment");
                    mAdapter.notifyDataSetChanged();
                }
                likedMap.clear();
            } else {
                Log.i(TAG, "errorDetail");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Reached after a JSON parse error too, since the exception is caught above, so the pull
        // indicator always stops on this non-pre-cache path.
        mListView.onRefreshComplete();
    }

    @Override
    public void onRequestFailed(RoboSpiceInstance request, String url) {
        mListView.onRefreshComplete();
        Log.i(TAG, "errorDetail" + url);
    }

    /**
     * 发送异步请求
     */
    private void loadContacts() {
        // Asks for page + 1, so mPage.page counts pages already loaded; the login user id, page
        // size and stored time are passed along with it.
        String getLatestUrl = PFInterface.exploreNewestUrl(mPage.page + 1, AccountInfoManager.sharedManager().loginUserId(), mPage.size, mPage.time);
        // Callbacks come back to this fragment, and onRequestSuccess matches the "freshRequestTag"
        // tag given here.
        putNetworkTask(RoboSpiceManager.getInstance().startGetRequest(getActivity(), getLatestUrl, 74, "freshRequestTag", 0, this));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(TAG, "onActivityResult");
        // data is read only for an OK result with REQUEST_WORK; the liked flag defaults to false
        // when the extra is missing.
        if(requestCode == REQUEST_WORK && resultCode == Activity.RESULT_OK) {
            String id = data.getStringExtra("id");
            Boolean liked = data.getBooleanExtra("liked", false);
            likedMap.put(id, liked);
            Log.i(TAG, "onActivityResult OK " + liked + " " + data.getBooleanExtra("liked", false) + " " + id);
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Same as onActivityResult but without redrawing, so the new state appears at the next
     * notifyDataSetChanged, for example in onResume.
     */
    public void saveLikeData(Intent data) {
        String id = data.getStringExtra("id");
        Boolean liked = data.getBooleanExtra("liked", false);
        likedMap.put(id, liked);
        Log.i(TAG, "onActivityResult OK " + liked + " " + data.getBooleanExtra("liked", false) + " " + id);
    }


    class LoginReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Treated like a pull-down: paging is reset and the first page reloaded, so rows
            // reflect the newly logged-in user.
            mPage.fresh();
            loadContacts();
        }
    }


    class LikeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "onActivityResult onReceive");
            saveLikeData(intent);
        }
    }

    class WorksAdapter extends BaseAdapter {
        String[] itemsString = getResources().getStringArray(R.array.setting_item_string);
        LayoutInflater mInflater = LayoutInflater.from(getActivity());

        /**
         * Reads the row position stored on the clicked view under its own id; the avatar opens the
         * author's profile and the cover opens the detail screen with REQUEST_WORK so its result
         * reaches onActivityResult.
         */
        View.OnClickListener iconClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bean bean = mPage.dataArray.get((int)v.getTag(v.getId()));
                if(v.getId() == R.id.photo) {
                    startActivity(PersonalInfoActivity.createActivity(getActivity(), Integer.valueOf(bean.user_id), bean.user.nickname));
                }
                if(v.getId() == R.id.cover) {
                    getActivity().startActivityFromFragment(PFDiscoveryNewestFragment.this, PFWorkDetailActivity.createIntent(getActivity(), bean.img, Integer.valueOf(bean.id)), REQUEST_WORK);
                }

            }
        };

        public WorksAdapter() {

        }

        @Override
        public int getCount() {
            // Rows reach their data by position through mPage.dataArray, not through getItem or
            // getItemId.
            return mPage.dataArray.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        /**
         * Requires login, otherwise opens the login screen and returns. The toggle is applied
         * locally before the POST; a nonzero errorCode, an unparsable reply or a failed request
         * toggles again, and since the toggle is its own inverse the row returns to its earlier
         * state.
         */
        private void likeWorkAtIndex(final int index) {
            if (!AccountInfoManager.sharedManager().isUserLogined()) {
                startActivity(PFPhoneLoginActivity.class);
                return;
            }

            String url = PFInterface.musicLikeUrl();
            String params = "";
            try {
                JSONObject parent = new JSONObject();
                parent.put("userId", AccountInfoManager.sharedManager().loginUserId());
                parent.put("musicId", mPage.dataArray.get(index).id);
                params = parent.toString();
            } catch (Exception e) {

            }

            // params stays empty only if building the JSON threw; then nothing is sent and the row
            // is left unchanged.
            if (!params.equals("")) {
                likeWorkAtIndexLocal(index);
                RoboSpiceInterface rf = new RoboSpiceInterface() {
                    @Override
                    public void onRequestSuccess(RoboSpiceInstance request, String msg, String url) {
                        try {
                            JSONObject result = new JSONObject(msg);
                            Integer errorCode = result.optInt("errorCode");
                            if (errorCode == 0) {
                                showCustomToast("成功");
                            } else {
                                showCustomToast("失败");
                                likeWorkAtIndexLocal(index);
                            }
                        } catch (JSONException e) {
                            showCustomToast("失败");
                            likeWorkAtIndexLocal(index);
                        }

                    }

                    @Override
                    public void onRequestFailed(RoboSpiceInstance request, String url) {
                        showCustomToast("失败");
                        likeWorkAtIndexLocal(index);
                    }
                };
                putNetworkTask(RoboSpiceManager.getInstance().startPostRequest(getActivity(), url, params, "like", rf));

            }
        }

        /**
         * A null visitor_like means not liked: it becomes a non-null marker and the count rises by
         * one, otherwise it is cleared and the count falls, clamped at 0. Example: "5" unliked
         * becomes "6" liked; "0" liked becomes "0" unliked.
         */
        private void likeWorkAtIndexLocal(int index) {
            String likeString = mPage.dataArray.get(index).visitor_like;
            Integer likeNum = Integer.valueOf(mPage.dataArray.get(index).like_num);
            if (likeString == null) {
                likeString = "999";
                likeNum++;
            } else {
                likeString = null;
                likeNum--;
                if (likeNum < 0) {
                    likeNum = 0;
                }
            }
            mPage.dataArray.get(index).visitor_like = likeString;
            mPage.dataArray.get(index).like_num = "" + likeNum;

            notifyDataSetChanged();
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            WorkItemHolder holder;
            // A recycled row keeps its holder in the view tag, so the child lookups run only when
            // a row is first inflated.
            if (view == null || view.getTag() == null) {
                view = getActivity().getLayoutInflater().inflate(R.layout.list_item_work, null);
                holder = new WorkItemHolder();
                view.setTag(holder);
                holder.playButton = (AudioPlayButton)view.findViewById(R.id.player);
                holder.photo = (InstrumentedDraweeView)view.findViewById(R.id.photo);
                holder.cover = (InstrumentedDraweeView)view.findViewById(R.id.cover);
                holder.comment_num = (TextView)view.findViewById(R.id.comment_num);
                holder.like_num = (TextView)view.findViewById(R.id.like_num);
                holder.tag = (EmojiTextView)view.findViewById(R.id.tag);
                holder.likeIcon = (ImageView)view.findViewById(R.id.like_icon);
                holder.staveIcon = (ImageView)view.findViewById(R.id.stave_icon);
                holder.tags = (TextView) view.findViewById(R.id.tags);
            } else {
                holder = (WorkItemHolder) view.getTag();
            }

            // Final copy so the cover click listener below can stop this row's play button.
            final WorkItemHolder finalHolder = holder;
            final Bean data = mPage.dataArray.get(i);
            String[] url = {data.audio};
            holder.playButton.setRecource(url, false);
            // The button shows started only when the shared player is playing and its current URL
            // equals the download URL built from this row's audio, so recycled rows don't inherit
            // another row's playing state.
            if(MusicApplication.shareInstance().player.isPlaying()) {

                if(MusicApplication.shareInstance().player.getCurrentUrl() != null && MusicApplication.shareInstance().player.getCurrentUrl() .equals(PFInterface.attachmentDownloadUrlNoSize(data.audio))) {
                    holder.playButton.onStart();
                } else {
                    holder.playButton.onStop();
                }
            } else {
                holder.playButton.onStop();
            }
            holder.tag.setText(data.title);

            //头像
            InstrumentedDraweeView drawView = holder.photo;
            DraweeController controller = null;
            // The avatar is requested square at the normal photo dimension.
            Integer imageSize = (int)getResources().getDimension(R.dimen.photo_vactor_size_normal);
            ImageRequest imageRequest = ImageRequestBuilder
                    .newBuilderWithSource(Uri.parse(PFInterface.imageAttachmentUrl(data.user.portrait, new PFInterface.Size(imageSize, imageSize))))
                    .build();
            // Passing the old controller lets Fresco reuse it when a recycled row gets a new
            // image.
            PipelineDraweeControllerBuilder builder = Fresco.newDraweeControllerBuilder()
                    .setImageRequest(imageRequest)
                    .setOldController(drawView.getController());
            controller = builder.setControllerListener(drawView.getListener())
                    .setAutoPlayAnimations(true)
                    .build();
            drawView.setController(controller);
            // Stores the position under the view's own id, the key iconClickListener reads back.
            drawView.setTag(drawView.getId(), i);
            drawView.setOnClickListener(iconClickListener);

            //封面
            drawView = holder.cover;
            // The cover is requested as a square half the display width; for a 1080-pixel-wide
            // display that is 540 by 540.
            Integer widthPixels = getActivity().getWindowManager().getDefaultDisplay().getWidth()/2;
            imageRequest = ImageRequestBuilder
                    .newBuilderWithSource(Uri.parse(PFInterface.imageAttachmentUrl(data.img, new PFInterface.Size(widthPixels, widthPixels))))
                    .build();
            builder = Fresco.newDraweeControllerBuilder()
                    .setImageRequest(imageRequest)
                    .setOldController(drawView.getController());
            controller = builder.setControllerListener(drawView.getListener())
                    .setAutoPlayAnimations(true)
                    .build();
            drawView.setController(controller);
            drawView.setTag(drawView.getId(), i);
            drawView.setOnClickListener(iconClickListener);
            // This listener replaces iconClickListener on the cover, so cover clicks open the
            // detail screen here and also stop this row's play button.
            drawView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getActivity().startActivityFromFragment(PFDiscoveryNewestFragment.this, PFWorkDetailActivity.createIntent(getActivity(), data.img, Integer.valueOf(data.id)), REQUEST_WORK);
                    finalHolder.playButton.onStop();
                }
            });

            if (data.visitor_like != null) {
                holder.likeIcon.setSelected(true);
            } else {
                holder.likeIcon.setSelected(false);
            }

            // Example: server count 10 and visitor_like null with a stored true shows 11 and a
            // selected icon; visitor_like set with a stored false shows 9; a stored state matching
            // the server flag leaves 10.
            Integer num = Integer.valueOf(data.like_num);
            // A stored state overrides visitor_like. The server count changes by one only when the
            // stored state differs from it.
            if(likedMap.get(data.id) != null) {
                Boolean liked = likedMap.get(data.id);
                if(liked && data.visitor_like == null) {
                    num++;
                } else if(!liked && data.visitor_like != null) {
                    num--;
                }
                holder.likeIcon.setSelected(liked);
            }

            String likeText = "";
            // Counts above 10000 show one decimal with "w", above 1000 with "k". Example: 12345
            // shows "1.2w", 1500 shows "1.5k", and exactly 1000 shows "1000".
            if (num > Math.pow(10, 4)) {
                likeText = String.format("%.1fw", num / 10000.0f);
            }  else if (num > Math.pow(10, 3)) {
                likeText = String.format("%.1fk", num / 1000.0f);
            }  else{
                likeText = String.format("%d", num);
            }
            holder.like_num.setText(likeText);

            // Uses the same thresholds as the like count.
            Integer commentNum = Integer.valueOf(data.comment_num);
            String commentText = "";
            if (commentNum > Math.pow(10, 4)) {
                commentText = String.format("%.1fw", commentNum / 10000.0f);
            }  else if (commentNum > Math.pow(10, 3)) {
                commentText = String.format("%.1fk", commentNum / 1000.0f);
            }  else{
                commentText = String.format("%d", commentNum);
            }
            holder.comment_num.setText(commentText);
            if (data.stave_type != null) {
                holder.staveIcon.setVisibility(View.VISIBLE);
            } else {
                holder.staveIcon.setVisibility(View.GONE);
            }

            // Only the first space-separated tag is shown; INVISIBLE keeps the tag's space in the
            // layout when a row has none.
            if (data.tags != null) {
                String[] tags = data.tags.split(" ");
                holder.tags.setVisibility(View.VISIBLE);
                holder.tags.setText(tags[0]);
            } else {
                holder.tags.setVisibility(View.INVISIBLE);
            }

            return view;
        }

    }

    /**
     * Stored in each row view's tag by getView so recycled rows skip findViewById.
     */
    public static class WorkItemHolder {

        AudioPlayButton playButton;
        InstrumentedDraweeView photo;
        InstrumentedDraweeView cover;
        EmojiTextView tag;
        public TextView comment_num;
        TextView like_num;
        ImageView likeIcon;
        ImageView staveIcon;
        TextView tags;
    }

}
