/*
 * Shows one user's works in a pull-to-refresh grid, fetched page by page from the server and drawn
 * by an inner adapter. newInstance stores the user id in the arguments, onCreate reads it back and
 * creates the page holder mPage, and initEvents wires the adapter and listeners and schedules the
 * first load. Pull-down and pull-up both go through loadContacts, whose response reaches
 * onRequestSuccess; that handler replaces or extends mPage.dataArray and notifies the adapter. The
 * adapter reads mPage directly for every row and handles like toggles, which update the row first
 * and post to the server afterwards.
 */
package com.jalritec.ychmusic.activity2.record;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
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
import com.jalritec.common.PFPage;
import com.jalritec.config.AppConstants;
import com.jalritec.emoji.EmojiTextView;
import com.jalritec.player.AudioPlayButton;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.ychmusic.BaseFragment;
import com.jalritec.ychmusic.MusicApplication;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.PFDiscoveryHotestFragment;
import com.jalritec.ychmusic.activity.PFPhoneLoginActivity;
import com.jalritec.ychmusic.activity.PFWorkDetailActivity;
import com.jalritec.ychmusic.activity.PersonalInfoActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own item-click, refresh and network-callback listener, so list requests tagged
 * 'freshRequestTag' report back to onRequestSuccess and onRequestFailed below; like requests use
 * their own anonymous callback instead.
 */
public class PFNetWorksFragment extends BaseFragment implements AdapterView.OnItemClickListener,RoboSpiceInterface,PullToRefreshBase.OnRefreshListener2<HeaderGridView> {
    private static final String TAG = "PFNetWorksFragment";
    private static final String INTENT_PARAM_USERID = "userId";
    private PullToRefreshGridView mListView;
    private WorksAdapter mAdapter;
    private OnFragmentInteractionListener mListener;
    /**
     * Paging state and loaded items, shared by the URL builder, the response handler and the
     * adapter, whose getCount is mPage.dataArray.size().
     */
    private PFPage<PFDiscoveryHotestFragment.Bean> mPage;
    /**
     * Whose works are listed; stays 0 when the fragment is created without arguments.
     */
    private int userId;

    /**
     * The id goes into the argument bundle so onCreate can read it back, including when the system
     * recreates the fragment from its saved arguments.
     */
    public static PFNetWorksFragment newInstance(int uid) {
        PFNetWorksFragment fragment = new PFNetWorksFragment();
        Bundle args = new Bundle();
        args.putInt(INTENT_PARAM_USERID, uid);
        fragment.setArguments(args);
        return fragment;
    }
    public PFNetWorksFragment() {
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            userId = getArguments().getInt(INTENT_PARAM_USERID);
        }
        // Must exist before the adapter or loadContacts use it, since both dereference mPage
        // without a null check.
        mPage = new PFPage<PFDiscoveryHotestFragment.Bean>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_pfnet_work, container, false);
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast fails at attach time when the host activity lacks the callback interface, and
        // it is rethrown with a message naming that activity.
        try {
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared on detach so onButtonPressed does nothing rather than calling into an activity
        // that is no longer attached.
        mListener = null;
    }

    @Override
    protected void initViews() {
        mListView = (PullToRefreshGridView) findViewById(R.id.chatlist_listview);
    }

    @Override
    protected void initEvents() {
        mAdapter = new WorksAdapter();
        mListView.setAdapter(mAdapter);
        // Item clicks are registered on the inner HeaderGridView and only log the position; taps
        // inside a row are handled by listeners set in getView.
        mListView.getRefreshableView().setOnItemClickListener(this);
        mListView.setOnRefreshListener(this);
        // The first load is posted with the delay AppConstants.LIST_DELAY_LOAD_TIME and then takes
        // the same path as a manual pull-down, so mPage.fresh() runs before the first request.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mListView.setRefreshing();
                // the served PullToRefresh does not call the refresh listener from setRefreshing
                onPullDownToRefresh(mListView);
            }
        }, AppConstants.LIST_DELAY_LOAD_TIME);
    }

    @Override
    protected void init() {

    }
    /**
     * Builds the list URL from the viewed user, the logged-in user, the next page number
     * (mPage.page + 1, so page 0 asks for page 1), the page size and mPage.time. It then starts a
     * GET tagged 'freshRequestTag', which onRequestSuccess checks before parsing, and registers it
     * with putNetworkTask.
     */
    private void loadContacts() {
        String url = PFInterface.personalMusicListUrl(userId,
                AccountInfoManager.sharedManager().loginUserId(), mPage.page+1, mPage.size, mPage.time);
        RoboSpiceInstance spiceInstance = RoboSpiceManager.getInstance().startGetRequest(getActivity(), url, 74, "freshRequestTag",0,this);
        putNetworkTask(spiceInstance);

    }
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Log.i(TAG, "click at:" + position);
    }

    @Override
    public void onRequestSuccess(RoboSpiceInstance request, String strContent, String url) {
        Log.i(TAG, "size = " + url);
        Log.i(TAG, "size = " + strContent);
        try
        {
            JSONObject object = new JSONObject(strContent);
            // optInt yields 0 when 'errorCode' is absent, so a response without that key counts as
            // success.
            int error = object.optInt("errorCode");
            if (0 == error)
            {
                if (request.getTag().equalsIgnoreCase("freshRequestTag")) {
                    Gson gson = new Gson();
                    //NO作品列表
                    List<PFDiscoveryHotestFragment.Bean> loadArray;
                    // A missing or null 'musics' skips parsing but still reaches the
                    // notifyDataSetChanged call below.
                    if (!object.isNull("musics")) {
                        loadArray = gson.fromJson(object.optJSONArray("musics").toString(), new TypeToken<List<PFDiscoveryHotestFragment.Bean>>() {
                        }.getType());

                        // A pre-cached response only fills the list when nothing is loaded yet,
                        // and it never steps the page.
                        if (request.isPreCache()) {
                            if (mPage.isEmpty()) {
                                mPage.dataArray = (ArrayList<PFDiscoveryHotestFragment.Bean>) loadArray;
                            }
                        } else {
                            // When mPage.page is 0 the response replaces the list; otherwise, as
                            // for a pull-up after earlier pages, its items are appended.
                            if (mPage.page == 0) {
                                mPage.dataArray = (ArrayList<PFDiscoveryHotestFragment.Bean>) loadArray;
                            } else {
                                mPage.dataArray.addAll(loadArray);
                            }
                            // The page is stepped with the server's 'time' only when items came
                            // back, so an empty page leaves page and time unchanged here, and the
                            // next pull-up asks for that page again.
                            if (loadArray.size() > 0) {
                                mPage.step(object.optLong("time"));
                            }
                        }
                    }
                    mAdapter.notifyDataSetChanged();
                }
            }
            else
            {
                Log.i(TAG, "errorDetail");
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        // This sits outside the try, so the refresh indicator is cleared even when the body fails
        // to parse or reports an error; pre-cached responses leave it as it is.
        if(!request.isPreCache())
        {
            mListView.onRefreshComplete();
        }
    }

    @Override
    public void onRequestFailed(RoboSpiceInstance request, String url) {
        // A failure only ends the refresh animation; mPage is not touched, so the next pull
        // repeats the same request.
        mListView.onRefreshComplete();
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<HeaderGridView> refreshView) {
        // Pull-down calls mPage.fresh() before the URL is built, whereas pull-up keeps the current
        // page state and asks for the following page.
        mPage.fresh();
        loadContacts();
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<HeaderGridView> refreshView) {
        loadContacts();
    }

    /**
     * Adapter over mPage.dataArray, building rows from PFDiscoveryHotestFragment's Bean and
     * WorkItemHolder types.
     */
    class WorksAdapter extends BaseAdapter {
        LayoutInflater mInflater;


        public WorksAdapter() {
            mInflater = LayoutInflater.from(getActivity());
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

        /**
         * A visitor who is not logged in is sent to the login screen and nothing is posted.
         * Otherwise the row is toggled locally before the POST. Because likeWorkAtIndexLocal flips
         * the state, calling it again on a nonzero errorCode, an unparsable reply or a failed
         * request restores the previous state.
         */
        private void likeWorkAtIndex(final int index) {
            if(!AccountInfoManager.sharedManager().isUserLogined())
            {
                startActivity(PFPhoneLoginActivity.class);
                return;
            }
            String urlPath = PFInterface.musicLikeUrl();
            String postValues = "";

            try
            {
                JSONObject object = new JSONObject();
                object.put("userId", AccountInfoManager.sharedManager().loginUserId());
                object.put("musicId", mPage.dataArray.get(index).id);
                postValues = object.toString();
            }
            catch (Exception e)
            {
            }

            // postValues stays empty only when building the JSON threw, and then neither the local
            // toggle nor the request happens.
            if (!postValues.equals(""))
            {
                likeWorkAtIndexLocal(index);
                RoboSpiceInstance spiceInstance = RoboSpiceManager.getInstance().startPostRequest(getActivity(),urlPath,postValues,"like",new RoboSpiceInterface(){
                    @Override
                    public void onRequestSuccess(RoboSpiceInstance request, String strContent,String url)
                    {
                        try
                        {
                            JSONObject obj = new JSONObject(strContent);
                            int retError = obj.optInt("errorCode");
                            if(retError == 0)
                            {
                                showCustomToast("成功");
                            }
                            else
                            {
                                // 失败，撤销操作
                                showCustomToast("失败");
                                likeWorkAtIndexLocal(index);
                            }
                        }
                        catch (JSONException e1)
                        {
                            showCustomToast("失败");
                            likeWorkAtIndexLocal(index);
                        }

                    }

                    @Override
                    public void onRequestFailed(RoboSpiceInstance request, String url)
                    {
                        showCustomToast("失败");
                        likeWorkAtIndexLocal(index);
                    }
                });
                putNetworkTask(spiceInstance);
            }
        }

        /**
         * Flips one row's like state. A null visitor_like becomes the marker '999' and the count
         * rises by one; any non-null value becomes null and the count drops, floored at 0.
         * Example: like_num '5' with a null visitor_like becomes '6' and marked, and a second call
         * returns it to '5' and null. The count is stored back as a string and the grid is
         * redrawn.
         */
        private void likeWorkAtIndexLocal(int index) {
            String visitor_like = mPage.dataArray.get(index).visitor_like;
            int like_num = Integer.valueOf(mPage.dataArray.get(index).like_num);
            if(visitor_like == null)
            {
                visitor_like = "999";  // 赞过的标志
                like_num ++;
            }
            else
            {
                visitor_like = null;
                like_num --;
                if(like_num <0)
                    like_num = 0;
            }
            mPage.dataArray.get(index).visitor_like = visitor_like;
            mPage.dataArray.get(index).like_num = like_num + "";
            notifyDataSetChanged();
        }

        /**
         * Handles portrait taps by reading the row index from the tag keyed by the tapped view's
         * own id, as set in getView, and then opening the user's profile or the work detail.
         */
        View.OnClickListener iconClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final PFDiscoveryHotestFragment.Bean data = mPage.dataArray.get((int) v.getTag(v.getId()));
                switch (v.getId()) {
                    case R.id.photo:
                        startActivity(PersonalInfoActivity.createActivity(getActivity(), Integer.valueOf(data.user_id), data.user.nickname));
                        break;
                    case R.id.cover:
                        startActivity(PFWorkDetailActivity.createIntent(getActivity(),data.img, Integer.valueOf(data.id)));
                        break;
                    default:
                        break;
                }
            }
        };

        @Override
        public View getView(final int position, View convertView, final ViewGroup viewGroup) {
            final PFDiscoveryHotestFragment.WorkItemHolder holder;
            // A recycled view without a holder tag is inflated afresh, so every row that gets
            // reused carries a WorkItemHolder.
            if (convertView == null || convertView.getTag() == null) {
                convertView = mInflater.inflate(R.layout.list_item_work, null);
                holder = new PFDiscoveryHotestFragment.WorkItemHolder();
                convertView.setTag(holder);
                holder.playButton = (AudioPlayButton) convertView.findViewById(R.id.player);
                holder.photo =  (InstrumentedDraweeView)convertView.findViewById(R.id.photo);
                holder.cover = (InstrumentedDraweeView)convertView.findViewById(R.id.cover);
                holder.like_num = (TextView) convertView.findViewById(R.id.like_num);
                holder.comment_num = (TextView) convertView.findViewById(R.id.comment_num);
                holder.tag = (EmojiTextView) convertView.findViewById(R.id.tag);
                holder.likeIcon = (ImageView)convertView.findViewById(R.id.like_icon);
                holder.staveIcon = (ImageView)convertView.findViewById(R.id.stave_icon);
            } else
                holder = (PFDiscoveryHotestFragment.WorkItemHolder) convertView.getTag();

            final PFDiscoveryHotestFragment.Bean data = mPage.dataArray.get(position);
            String[] audioList = {data.audio};
            holder.playButton.setRecource(audioList, false);
            // The button shows playing only when the app-wide player is playing and its current
            // URL equals this item's audio as built by attachmentDownloadUrlNoSize. Otherwise it
            // is stopped, which resets recycled rows that last showed another item.
            if(MusicApplication.shareInstance().player.isPlaying()&&MusicApplication.shareInstance().player.getCurrentUrl() != null && MusicApplication.shareInstance().player.getCurrentUrl().equals(PFInterface.attachmentDownloadUrlNoSize(data.audio)))
            {
                holder.playButton.onStart();
            }
            else
            {
                holder.playButton.onStop();
            }
            holder.tag.setText(data.title);
            int _likenum = Integer.valueOf(data.like_num);
            String like_num;
            // Counts above 10,000 are shown in 'w' units and those above 1,000 in 'k', with one
            // decimal. Example: 12345 gives '1.2w' and 1500 gives '1.5k'. Exactly 10000 is not
            // above the first bound, so it gives '10.0k'.
            if(_likenum > Math.pow(10, 4)){
                like_num = String.format("%.1fw",_likenum/10000.f);
            }else if(_likenum > Math.pow(10, 3)){
                like_num = String.format("%.1fk",_likenum/1000.f);
            }else{
                like_num = String.format("%d",_likenum);
            }
            holder.like_num.setText(like_num);

            // Same scaling as the like count above.
            int _commentnum = Integer.valueOf(data.comment_num);
            String comment_num;
            if(_commentnum > Math.pow(10, 4)){
                comment_num = String.format("%.1fw",_commentnum/10000.f);
            }else if(_commentnum > Math.pow(10, 3)){
                comment_num = String.format("%.1fk",_commentnum/1000.f);
            }else{
                comment_num = String.format("%d",_commentnum);
            }
            holder.comment_num.setText(comment_num);

            InstrumentedDraweeView icon = holder.photo;
            // The portrait is requested as a square at the photo_vactor_size_normal dimension, and
            // passing the old controller lets Fresco reuse it when the row is recycled.
            int vactorW =(int) getResources().getDimension(R.dimen.photo_vactor_size_normal);
            Uri uri = Uri.parse(PFInterface.imageAttachmentUrl(data.user.portrait,new PFInterface.Size(vactorW,vactorW)));
            ImageRequest request = ImageRequestBuilder
                    .newBuilderWithSource(uri)
                    .build();
            DraweeController controller = Fresco.newDraweeControllerBuilder()
                    .setImageRequest(request)
                    .setOldController(icon.getController())
                    .setControllerListener(icon.getListener())
                    .setAutoPlayAnimations(true)
                    .build();
            icon.setController(controller);
            // Stores the row position under the view's own id so iconClickListener can find the
            // bean.
            icon.setTag(icon.getId(),position);
            icon.setOnClickListener(iconClickListener);
            icon = holder.cover;
            // The cover is requested as a square half the display width.
            int width =  (getActivity().getWindowManager().getDefaultDisplay().getWidth())/2;
            uri = Uri.parse(PFInterface.imageAttachmentUrl(data.img, new PFInterface.Size(width, width)));
            request = ImageRequestBuilder
                    .newBuilderWithSource(uri)
                    .build();
            controller = Fresco.newDraweeControllerBuilder()
                    .setImageRequest(request)
                    .setOldController(icon.getController())
                    .setControllerListener(icon.getListener())
                    .setAutoPlayAnimations(true)
                    .build();
            icon.setController(controller);
            icon.setTag(icon.getId(),position);
            icon.setOnClickListener(iconClickListener);

            final PFDiscoveryHotestFragment.WorkItemHolder holder1 = holder;
            // A view keeps a single click listener, so this one replaces iconClickListener on the
            // cover. A tap opens the work detail and also stops this row's play button.
            icon.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view) {
                    startActivity(PFWorkDetailActivity.createIntent(getActivity(),data.img, Integer.valueOf(data.id)));
                    holder1.playButton.onStop();
                }
            });
            // The like icon's selected state follows visitor_like, which likeWorkAtIndexLocal
            // toggles.
            if(data.visitor_like!=null)
            {
                holder.likeIcon.setSelected(true);
            }
            else
            {
                holder.likeIcon.setSelected(false);
            }

            // The stave icon is shown only for items whose stave_type is set.
            if(data.stave_type!=null)
            {
                holder.staveIcon.setVisibility(View.VISIBLE);
            }
            else
            {
                holder.staveIcon.setVisibility(View.GONE);
            }
            return convertView;
        }
    }

    /**
     * Callback that the host activity must implement; onButtonPressed forwards a Uri to it while
     * the fragment is attached.
     */
    public interface OnFragmentInteractionListener{
        public void onFragmentInteraction(Uri uri);
    }

}
