/*
 * Shows a paged, pull-to-refresh grid of music works from the "hot" explore endpoint, with per-row
 * playback state, like toggling and links to the detail and profile screens. initViews creates the
 * PFPage and loads its cache, initEvents wires the adapter and listeners and posts the first
 * loadContacts. loadContacts sends a GET tagged "freshRequestTag", and onRequestSuccess parses the
 * "musics" array into Bean objects, stores them in mPage.dataArray, saves the cache and refreshes
 * the adapter. The adapter, the like toggles and the response handler all read and write the same
 * mPage.dataArray. likedMap holds like states returned from the detail screen and overrides the
 * row data until the next non-pre-cache success clears it.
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
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PFDiscoveryHotestFragment extends BaseFragment implements AdapterView.OnItemClickListener,
        PullToRefreshBase.OnRefreshListener2<HeaderGridView>,
        RoboSpiceInterface,
        PFHeader.PFHeaderListener {

    private static final String TAG = "PFDiscoveryHotestFragment";
    /**
     * Static handle to the live fragment; onDestroy clears it only while it still points at this
     * object, so destroying an older fragment does not wipe a newer one.
     */
    public static PFDiscoveryHotestFragment instance = null;
    private PullToRefreshGridView mListView;
    private WorksAdapter mAdapter;
    private RelativeLayout emptyLayout;

    /**
     * Paging state shared by the request builder, the response handler and the adapter: page, size
     * and time feed the URL, and dataArray backs every row.
     */
    private PFPage<Bean> mPage;

    private LoginReceiver mLoginReceiver;

    /**
     * Request code given to startActivityFromFragment for the detail screen; onActivityResult only
     * accepts results that carry this code.
     */
    private int REQUEST_WORK = 1;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_works, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    protected void initViews() {
        // The static instance is set here and is cleared in onDestroy.
        instance = this;
        mPage = new PFPage<Bean>();
        // The cache key must match the one passed to saveCache in onRequestSuccess, or cached rows
        // are never found.
        mPage.loadCache(new TypeToken<ArrayList<Bean>>() {}.getType(), "PFDiscoveryHotestFragment");
        mListView = (PullToRefreshGridView) getView().findViewById(R.id.chatlist_listview);
        emptyLayout = (RelativeLayout) findViewById(R.id.work_empty);
    }

    @Override
    protected void initEvents() {
        mAdapter = new WorksAdapter();
        mListView.setAdapter(mAdapter);
        mListView.getRefreshableView().setOnItemClickListener(this);
        mListView.setOnRefreshListener(this);
        Log.i(TAG, "initEvents");
        // The first load is posted to a Handler with a 600 ms delay rather than run inline.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                loadContacts();
            }
        }, 600);
    }

    @Override
    protected void init() {
        mLoginReceiver = new LoginReceiver();
        // Registered on the hosting activity for the "NOTIFICATION_USER_LOG_IN" action; onDestroy
        // must unregister it on the same activity.
        getActivity().registerReceiver(mLoginReceiver, new IntentFilter("NOTIFICATION_USER_LOG_IN"));
    }

    @Override
    public void onDestroy() {
        getActivity().unregisterReceiver(mLoginReceiver);
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }

    @Override
    public void onLeftClicked() {

    }

    @Override
    public void onRightClicked() {

    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<HeaderGridView> refreshView) {
        // Pull-down calls mPage.fresh() before loading; pull-up loads from the current page state,
        // so its response is appended.
        mPage.fresh();
        loadContacts();
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<HeaderGridView> refreshView) {
        loadContacts();
    }

    @Override
    public void onRequestSuccess(RoboSpiceInstance request, String msg, String url) {
        // Each response is logged in full, URL first.
        Log.i(TAG, "size = " + url);
        Log.i(TAG, "size = " + msg);
        JSONObject response = null;
        try {
            response = new JSONObject(msg);
            int errorCode = response.optInt("errorCode");
            if (errorCode == 0) {
                // Only responses to loadContacts carry this tag; like requests use their own
                // listener.
                if (request.getTag().equalsIgnoreCase("freshRequestTag")) {
                    Gson gson = new Gson();
                    if (!response.isNull("musics")) {
                        ArrayList<Bean> array = gson.fromJson(response.optJSONArray("musics").toString(), new TypeToken<List<Bean>>() {}.getType());
                        // A pre-cached response only fills the list while it is still empty, so
                        // cached rows never replace rows already loaded. This path returns early:
                        // it does not stop the refresh indicator, save the cache or clear
                        // likedMap.
                        if (request.isPreCache()) {
                            if (mPage.isEmpty()) {
                                mPage.dataArray = array;
                                mAdapter.notifyDataSetChanged();
                                if (mPage.dataArray.size() > 0) {
                                    emptyLayout.setVisibility(View.INVISIBLE);
                                } else {
                                    emptyLayout.setVisibility(View.VISIBLE);
                                }
                            }
                            return;
                        } else {
                            // A response for page 0 replaces the list and later pages append, so
                            // after two loads of 20 items the grid holds 40 rows.
                            if (mPage.page == 0) {
                                mPage.dataArray = array;
                            } else {
                                mPage.dataArray.addAll(array);
                            }
                            if (mPage.dataArray.size() > 0) {
                                Bean obj = mPage.dataArray.get(0);
                                Log.i(TAG, "size = " + mPage.dataArray.size() + obj.id);
                            }
                            // An empty batch skips mPage.step, so page and time stay as they were
                            // and the next pull-up asks for the same page again. optLong gives 0
                            // when "time" is missing.
                            if (array.size() > 0) {
                                mPage.step(response.optLong("time"));
                            }
                        }
                    }
                    mPage.saveCache("PFDiscoveryHotestFragment");
                    mAdapter.notifyDataSetChanged();
                }
                // Reached on any errorCode 0 that is not pre-cached, so overrides from the detail
                // screen last only until the next successful load.
                likedMap.clear();
            } else {
                Log.i(TAG, "errorDetail");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Also reached after a non-zero errorCode or a JSON parse error, so the refresh indicator
        // stops in those cases too.
        mListView.onRefreshComplete();
        if (mPage.dataArray.size() > 0) {
            emptyLayout.setVisibility(View.INVISIBLE);
        } else {
            emptyLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onRequestFailed(RoboSpiceInstance request, String url) {
        // A failed load only stops the indicator; the rows and paging state are left unchanged.
        mListView.onRefreshComplete();
        Log.i(TAG, "errorDetail" + url);
    }

    private void loadContacts() {
        // The page number sent is one past mPage.page, so page 0 asks the server for page 1. The
        // same call serves first load, pull-up, pull-down and login.
        String url = PFInterface.exploreHotUrl(mPage.page + 1, AccountInfoManager.sharedManager().loginUserId(), mPage.size, mPage.time);
        RoboSpiceInstance loadRequest = RoboSpiceManager.getInstance().startGetRequest(this.getActivity(), url, 74, "freshRequestTag", 0, this);
        putNetworkTask(loadRequest);
    }

    // Like states returned from the work detail screen, keyed by work id
    private HashMap<String, Boolean> likedMap = new HashMap<String, Boolean>();
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(TAG, "onActivityResult");
        if (requestCode == REQUEST_WORK && resultCode == Activity.RESULT_OK) {
            String id = data.getStringExtra("id");
            Boolean liked = data.getBooleanExtra("liked", false);
            likedMap.put(id, liked);
            Log.i(TAG, "onActivityResult OK " + liked + " " + liked + " " + id);
            mAdapter.notifyDataSetChanged();
        }
    }


    class LoginReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context content, Intent intent) {
            mPage.fresh();
            loadContacts();
        }
    }

    class WorksAdapter extends BaseAdapter {

        String[] itemsString = getResources().getStringArray(R.array.setting_item_string);
        private LayoutInflater mInflater;

        public WorksAdapter() {
            mInflater = LayoutInflater.from(getActivity());
        }

        /**
         * Logged-out users are sent to the phone login screen instead. Otherwise the like is
         * toggled locally before the POST is sent. A non-zero errorCode, an unparsable reply or a
         * failed request toggles it again, which undoes the change because each toggle flips the
         * state.
         */
        private void likeWorkAtIndex(final int index) {
            if (!AccountInfoManager.sharedManager().isUserLogined()) {
                startActivity(PFPhoneLoginActivity.class);
            } else {

                String url = PFInterface.musicLikeUrl();
                String postData = "";
                try {
                    final JSONObject param = new JSONObject();
                    param.put("userId", AccountInfoManager.sharedManager().loginUserId());
                    param.put("musicId", mPage.dataArray.get(index).id);
                    postData = param.toString();
                } catch (Exception e) {

                }
                // postData is empty only when building the JSON threw, and then neither the
                // request nor the local toggle happens.
                if (!postData.equals("")) {
                    likeWorkAtIndexLocal(index);
                    RoboSpiceInstance instance = RoboSpiceManager.getInstance().startPostRequest(getActivity(), url, postData, "like", new RoboSpiceInterface() {
                        @Override
                        public void onRequestSuccess(RoboSpiceInstance request, String msg, String url) {
                            int errorCode;
                            try {
                                JSONObject response = new JSONObject(msg);
                                errorCode = response.optInt("errorCode");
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
                    });
                    putNetworkTask(instance);
                }
            }
        }

        // Toggles the like state locally; a non-null visitor_like marks the work as liked
        private void likeWorkAtIndexLocal(int index) {
            // Example: visitor_like null with like_num "41" becomes liked with "42"; a second call
            // restores null and "41". Integer.valueOf throws if like_num is null or not a decimal
            // integer.
            String visitorLike = mPage.dataArray.get(index).visitor_like;
            int like_num = Integer.valueOf(mPage.dataArray.get(index).like_num);
            if (visitorLike == null) {
                visitorLike = "999";
                like_num += 1;
            } else {
                visitorLike = null;
                like_num -= 1;
                // The clamp keeps the count at 0 when a liked work already showed 0.
                if (like_num < 0) {
                    like_num = 0;
                }
            }
            mPage.dataArray.get(index).visitor_like = visitorLike;
            mPage.dataArray.get(index).like_num = String.valueOf(like_num);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // Rows are read from mPage.dataArray by position; getItem and getItemId return
            // placeholders and are not used here.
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
            WorkItemHolder holder;
            // A recycled view without a holder tag is treated like a new one and inflated again,
            // so the holder cast below always finds a WorkItemHolder.
            if (convertView == null || convertView.getTag() == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.list_item_work, null);
                holder = new WorkItemHolder();
                convertView.setTag(holder);
                holder.playButton = (AudioPlayButton) convertView.findViewById(R.id.player);
                holder.photo = (InstrumentedDraweeView) convertView.findViewById(R.id.photo);
                holder.cover = (InstrumentedDraweeView) convertView.findViewById(R.id.cover);
                holder.like_num = (TextView) convertView.findViewById(R.id.like_num);
                holder.comment_num = (TextView) convertView.findViewById(R.id.comment_num);
                holder.tag = (EmojiTextView)convertView.findViewById(R.id.tag);
                holder.likeIcon = (ImageView)convertView.findViewById(R.id.like_icon);
                holder.staveIcon = (ImageView)convertView.findViewById(R.id.stave_icon);
                holder.tags = (TextView)convertView.findViewById(R.id.tags);
            } else {
                holder = (WorkItemHolder) convertView.getTag();
            }

            final Bean data = mPage.dataArray.get(position);
            String[] dataSource = {data.audio};
            holder.playButton.setRecource(dataSource, false);
            // The button shows as playing only when the shared player is playing and its URL
            // equals this row's audio download URL. Every other case calls onStop, so a recycled
            // row never keeps another row's playing state.
            if (MusicApplication.shareInstance().player.isPlaying()
                && MusicApplication.shareInstance().player.getCurrentUrl() != null
                && (MusicApplication.shareInstance().player.getCurrentUrl()).equals(PFInterface.attachmentDownloadUrlNoSize(data.audio))) {
               holder.playButton.onStart();
            } else {
                holder.playButton.onStop();
            }

            holder.tag.setText(data.title);

            InstrumentedDraweeView draweeView = holder.photo;
            // The portrait is requested as a square of the small photo dimension, converted from
            // the dimension resource to whole pixels.
            int dimen = (int)getResources().getDimension(R.dimen.photo_vactor_size_small);
            ImageRequest request = ImageRequestBuilder.newBuilderWithSource(
                    Uri.parse(PFInterface.imageAttachmentUrl(data.user.portrait, new PFInterface.Size(dimen, dimen))))
                    .build();
            DraweeController controller = Fresco.newDraweeControllerBuilder()
                    .setImageRequest(request)
                    .setOldController(draweeView.getController())
                    .setControllerListener(draweeView.getListener())
                    .setAutoPlayAnimations(true)
                    .build();
            draweeView.setController(controller);
            // The row position is stored under the view's own id so the shared iconClickListener
            // can find the Bean for whichever row was tapped.
            draweeView.setTag(draweeView.getId(), position);
            draweeView.setOnClickListener(iconClickListener);

            draweeView = holder.cover;
            // The cover is requested as a square of half the screen width, for example 540 × 540
            // on a 1080-pixel-wide display.
            dimen = getActivity().getWindowManager().getDefaultDisplay().getWidth() / 2;
            request = ImageRequestBuilder.newBuilderWithSource(
                    Uri.parse(PFInterface.imageAttachmentUrl(data.img, new PFInterface.Size(dimen, dimen))))
                    .build();
            controller = Fresco.newDraweeControllerBuilder()
                    .setImageRequest(request)
                    .setOldController(draweeView.getController())
                    .setControllerListener(draweeView.getListener())
                    .setAutoPlayAnimations(true)
                    .build();
            draweeView.setController(controller);
            draweeView.setTag(draweeView.getId(), position);
            draweeView.setOnClickListener(iconClickListener);

            final WorkItemHolder finalHolder = holder;
            // This replaces the iconClickListener set just above for the cover. A tap opens the
            // detail screen for a result under REQUEST_WORK and stops this row's play button.
            draweeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getActivity().startActivityFromFragment(PFDiscoveryHotestFragment.this, PFWorkDetailActivity.createIntent(getActivity(), data.img, Integer.valueOf(data.id)), REQUEST_WORK);
                    finalHolder.playButton.onStop();
                }
            });

            // Integer.valueOf throws NumberFormatException if like_num is null or not a decimal
            // integer.
            int likeNum = Integer.valueOf(data.like_num);
            if (data.visitor_like != null) {
                holder.likeIcon.setSelected(true);
            } else {
                holder.likeIcon.setSelected(false);
            }
            // A stored state overrides visitor_like. The server count changes by one only when the
            // stored state differs from it, for example 41 becomes 42 for a newly liked work.
            if (likedMap.get(data.id) != null) {
                boolean liked = likedMap.get(data.id);
                if (liked && data.visitor_like == null) {
                    likeNum++;
                } else if (!liked && data.visitor_like != null) {
                    likeNum--;
                }
                holder.likeIcon.setSelected(liked);
            }
            String str;
            // Counts above 10000 are shown in units of ten thousand and counts above 1000 in
            // thousands, each with one decimal: 12345 gives "1.2w" and 1500 gives "1.5k". Exactly
            // 1000 stays "1000" and exactly 10000 gives "10.0k". String.format uses the default
            // locale, so the decimal separator can differ.
            if (likeNum > Math.pow(10, 4)) {
                str = String.format("%.1fw", (float) likeNum / 10000);
            }
            else if (likeNum > Math.pow(10, 3)) {
                str = String.format("%.1fk", (float)likeNum / 1000);
            }
            else {
                str = String.format("%d", likeNum);
            }
            holder.like_num.setText(str);

            // Same thresholds and suffixes as the like count, and the same exception if
            // comment_num is not a decimal integer.
            int commentNum = Integer.valueOf(data.comment_num);
            if (commentNum > Math.pow(10, 4)) {
                str = String.format("%.1fw", (float) commentNum / 10000);
            }
            else if (commentNum > Math.pow(10, 3)) {
                str = String.format("%.1fk", (float)commentNum / 1000);
            }
            else {
                str = String.format("%d", commentNum);
            }
            holder.comment_num.setText(str);

            // GONE removes the stave icon's space from the row when stave_type is null.
            if (data.stave_type != null) {
                holder.staveIcon.setVisibility(View.VISIBLE);
            } else {
                holder.staveIcon.setVisibility(View.GONE);
            }

            if (data.tags != null) {
                // Only the first space-separated tag is shown, so "pop piano" displays "pop".
                // INVISIBLE keeps the row layout when there are no tags.
                String[] tags = data.tags.split(" ");
                holder.tags.setVisibility(View.VISIBLE);
                holder.tags.setText(tags[0]);
            } else {
                holder.tags.setVisibility(View.INVISIBLE);
            }

            return convertView;
        }

        /**
         * Looks up the row by the position tag set in getView. The photo opens the author's
         * profile, parsing user_id as an integer. The cover branch opens the detail screen, but
         * the cover's own listener set in getView is the one that runs.
         */
        View.OnClickListener iconClickListener = new View.OnClickListener() {
            public void onClick(View v) {
                Bean data = mPage.dataArray.get((int) v.getTag(v.getId()));
                if (v.getId() == R.id.photo) {
                    startActivity(PersonalInfoActivity.createActivity(getActivity(), Integer.valueOf(data.user_id), data.user.nickname));
                }
                if (v.getId() == R.id.cover) {

                    getActivity().startActivityFromFragment(PFDiscoveryHotestFragment.this,
                            PFWorkDetailActivity.createIntent(getActivity(), data.img, Integer.valueOf(data.id)),
                            REQUEST_WORK);
                }
            }
        };
    }

    /**
     * Caches a row's subviews; getView stores it as the row's tag so recycled rows skip
     * findViewById.
     */
    public static class WorkItemHolder {
        public AudioPlayButton playButton;
        public InstrumentedDraweeView photo;
        public InstrumentedDraweeView cover;
        public TextView like_num;
        public TextView comment_num;
        public EmojiTextView tag;
        public ImageView likeIcon;
        public ImageView staveIcon;
        TextView tags;
    }

    /**
     * One work as Gson maps it from the "musics" array. Every field is a String; counts are parsed
     * only when a row is drawn, and visitor_like is non-null while the work is liked.
     */
    public static class Bean implements Parcelable {

        public static final Creator<Bean> CREATOR = new Creator<Bean>() {
            @Override
            public Bean createFromParcel(Parcel source) {
                return new Bean(source);
            }

            @Override
            public Bean[] newArray(int size) {
                return new Bean[size];
            }
        };
        public String id;
        public String user_id;
        public String visitor;
        public String title;
        public String audio;
        public String digital_audio;
        public String duration;
        public String img;
        public String img_width;
        public String img_height;
        public String comment_num;
        public String like_num;
        public String create_time;
        public String visitor_like;
        public String stave_type;
        public String tags;
        public User user;

        public Bean() {

        }

        /**
         * Fields are read in exactly the order writeToParcel writes them, including user before
         * tags; a new field must go at the same position in both methods.
         */
        protected Bean(Parcel in) {
            this.id = in.readString();
            this.user_id = in.readString();
            this.visitor = in.readString();
            this.title = in.readString();
            this.audio = in.readString();
            this.digital_audio = in.readString();
            this.duration = in.readString();
            this.img = in.readString();
            this.img_width = in.readString();
            this.img_height = in.readString();
            this.comment_num = in.readString();
            this.like_num = in.readString();
            this.create_time = in.readString();
            this.visitor_like = in.readString();
            this.stave_type = in.readString();
            this.user = in.readParcelable(User.class.getClassLoader());
            this.tags = in.readString();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.id);
            dest.writeString(this.user_id);
            dest.writeString(this.visitor);
            dest.writeString(this.title);
            dest.writeString(this.audio);
            dest.writeString(this.digital_audio);
            dest.writeString(this.duration);
            dest.writeString(this.img);
            dest.writeString(this.img_width);
            dest.writeString(this.img_height);
            dest.writeString(this.comment_num);
            dest.writeString(this.like_num);
            dest.writeString(this.create_time);
            dest.writeString(this.visitor_like);
            dest.writeString(this.stave_type);
            dest.writeParcelable(this.user, flags);
            dest.writeString(this.tags);
        }
    }

    /**
     * The work's author; portrait builds the avatar URL and nickname is passed to the profile
     * screen.
     */
    public static class User implements Parcelable {

        public static final Creator<User> CREATOR = new Creator<User>() {
            @Override
            public User createFromParcel(Parcel source) {
                return new User(source);
            }

            @Override
            public User[] newArray(int size) {
                return new User[size];
            }
        };
        public String nickname;
        public String gender;
        public String portrait;

        public User() {
        }

        /**
         * Read order must stay identical to writeToParcel: nickname, gender, portrait.
         */
        protected User(Parcel in) {
            this.nickname = in.readString();
            this.gender = in.readString();
            this.portrait = in.readString();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.nickname);
            dest.writeString(this.gender);
            dest.writeString(this.portrait);
        }
    }
}
