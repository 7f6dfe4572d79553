/*
 * Lists the users who liked one talk, page by page: pulling down reloads and pulling up fetches
 * the next page. onCreate seeds mPage with any users passed in the intent and sets its page
 * counter past them. initEvents starts an automatic load only when no users were passed. Both pull
 * directions go through loadLikeList, which builds the URL from mPage's page, size and time.
 * onRequestSuccess either replaces or extends mPage.dataArray, and LikeAdapter draws each user
 * from it.
 */
package com.jalritec.ychmusic.activity2.topic;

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

/**
 * The users who liked a talk. It opens with the users PFTalkActivity has already loaded, and
 * pages on through /talk/likeusers; a pull-down reloads from the first page. Tapping a user opens
 * the profile.
 */
public class PFTalkLikeUsersActivity extends BaseActivity implements PFHeader.PFHeaderListener,
        AdapterView.OnItemClickListener, RoboSpiceInterface, PullToRefreshBase.OnRefreshListener2<ListView> {

    private static final String TAG = "PFTalkLikeUsersActivity";
    private static final String INTENT_PARAM_TALK_ID = "talkId";
    private static final String INTENT_PARAM_USERS = "likeUsers";

    private int talkId;
    private PFHeader mHeaderLayout;
    private PullToRefreshListView mList;
    private LikeAdapter mAdapter;
    /**
     * Holds both the users shown and the paging cursor. It is shared by loadLikeList,
     * onRequestSuccess, onItemClick and LikeAdapter.
     */
    private PFPage<PFTalkActivity.LikeUserBean> mPage;

    /**
     * Carries the talk id and the like users the caller already loaded, with the list passed as
     * parcelables.
     */
    public static Intent createIntent(Context context, int talkId, ArrayList<PFTalkActivity.LikeUserBean> likeUsers) {
        Intent intent = new Intent();
        intent.setClass(context, PFTalkLikeUsersActivity.class);
        intent.putExtra(INTENT_PARAM_TALK_ID, talkId);
        intent.putParcelableArrayListExtra(INTENT_PARAM_USERS, likeUsers);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        talkId = getIntent().getIntExtra(INTENT_PARAM_TALK_ID, 0);
        mPage = new PFPage<PFTalkActivity.LikeUserBean>();
        ArrayList<PFTalkActivity.LikeUserBean> users = getIntent().getParcelableArrayListExtra(INTENT_PARAM_USERS);
        if (users != null && users.size() > 0) {
            // The users passed in fill the first pages, so paging goes on after them; a partly
            // filled page counts as loaded.
            mPage.dataArray = users;
            // Ceiling division: with a page size of 20, 45 users give (45 + 19) / 20 = 3 and 40
            // users give 59 / 20 = 2, so loadLikeList next asks for page 4 or page 3.
            mPage.page = (users.size() + mPage.size - 1) / mPage.size;
        }
        setContentView(R.layout.activity_pf_talk_like_users);
        initViews();
        initEvents();
    }

    @Override
    protected void initViews() {
        mHeaderLayout = (PFHeader) findViewById(R.id.talk_like_users_header);
        mHeaderLayout.getmRightBtn().setVisibility(View.GONE);
        mHeaderLayout.setDefaultTitle("赞过的用户", "");
        mHeaderLayout.setListener(this);

        mList = (PullToRefreshListView) findViewById(R.id.talk_like_users_list);
        // BOTH enables pull-down, routed to onPullDownToRefresh, and pull-up, routed to
        // onPullUpToRefresh.
        mList.setMode(PullToRefreshBase.Mode.BOTH);
        mList.getRefreshableView().setOnItemClickListener(this);
        mList.setOnRefreshListener(this);
        mAdapter = new LikeAdapter();
        mList.setAdapter(mAdapter);
    }

    @Override
    protected void initEvents() {
        // When users were passed in, nothing loads until the user pulls, and the seeded list is
        // shown as given.
        if (mPage.dataArray.isEmpty()) {
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    mList.setRefreshing();
                    // the served PullToRefresh does not call the refresh listener from setRefreshing
                    onPullDownToRefresh(mList);
                }
            }, AppConstants.LIST_DELAY_LOAD_TIME.intValue());
        }
    }

    private void loadLikeList() {
        // A talkId of 0, the default when the extra is missing, sends no request.
        if (talkId > 0) {
            // Asks for the page after mPage.page, sending mPage.size and mPage.time along with it.
            String url = PFInterface.topicLikeUserListUrl(talkId, mPage.page + 1, mPage.size, mPage.time);
            putNetworkTask(RoboSpiceManager.getInstance().startGetRequest(this, url, 74, "freshRequestTag", 0, this));
        } else {
            // No reply will come to end the pull, so the indicator is stopped here right away.
            mList.onRefreshComplete();
        }
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        // fresh is called on mPage before the URL is built, so the request uses the page and time
        // it leaves. The replace branch in onRequestSuccess expects page 0 for a first-page reply.
        mPage.fresh();
        loadLikeList();
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        // Pull-up leaves mPage as it is, so it requests the page after the last one counted.
        loadLikeList();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Minus one skips the pull-to-refresh header row.
        int index = position - 1;
        if (index < 0 || index >= mPage.dataArray.size()) {
            return;
        }
        PFTalkActivity.LikeUserBean bean = mPage.dataArray.get(index);
        // user_id is used unless it is null or empty, in which case id is used instead. The chosen
        // string is parsed to an int for the profile screen.
        int userId = Integer.valueOf(!TextUtils.isEmpty(bean.user_id) ? bean.user_id : bean.id);
        startActivity(PersonalInfoActivity.createActivity(this, userId, bean.nickname));
    }

    @Override
    public void onRequestSuccess(RoboSpiceInstance request, String msg, String url) {
        Log.i(TAG, "msg = " + msg);
        try {
            JSONObject root = new JSONObject(msg);
            int errorCode = root.optInt("errorCode");
            if (errorCode == 0) {
                if (!root.isNull("likeUsers")) {
                    ArrayList<PFTalkActivity.LikeUserBean> list = new Gson().fromJson(
                            root.optJSONArray("likeUsers").toString(),
                            new TypeToken<List<PFTalkActivity.LikeUserBean>>() {
                            }.getType());
                    // A cached reply only fills an empty list and then returns early, skipping
                    // onRefreshComplete. The indicator keeps spinning until the fresh reply or a
                    // failure arrives, and the paging cursor is not touched.
                    if (request.isPreCache()) {
                        if (mPage.isEmpty()) {
                            mPage.dataArray = list;
                            mAdapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    // Page 0 marks a first load, so the reply replaces the list; on any later page
                    // its users are appended after the current ones.
                    if (mPage.page == 0) {
                        mPage.dataArray = list;
                    } else {
                        mPage.dataArray.addAll(list);
                    }
                    // An empty page does not call step, so page and time stay as they were and the
                    // next pull-up asks for the same page again.
                    if (list.size() > 0) {
                        mPage.step(root.optLong("time"));
                    }
                }
                // This also runs when likeUsers is null, which leaves both the list and the cursor
                // unchanged.
                mAdapter.notifyDataSetChanged();
            } else if (errorCode != 5) {
                // Codes other than 0 and 5 show errorDetail. Neither error branch changes mPage.
                showCustomToast(root.optString("errorDetail"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Every non-cached reply ends the pull, including error codes and JSON that fails to
        // parse.
        mList.onRefreshComplete();
    }

    @Override
    public void onRequestFailed(RoboSpiceInstance request, String url) {
        mList.onRefreshComplete();
    }

    @Override
    public void onLeftClicked() {
        finish();
    }

    @Override
    public void onRightClicked() {
    }

    /**
     * Positions here index mPage.dataArray directly; the header row offset is handled in
     * onItemClick.
     */
    private class LikeAdapter extends BaseAdapter {
        private final LayoutInflater mInflater = LayoutInflater.from(PFTalkLikeUsersActivity.this);

        @Override
        public int getCount() {
            return mPage.dataArray.size();
        }

        @Override
        public Object getItem(int position) {
            return mPage.dataArray.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.list_item_contact, parent, false);
            }
            PFTalkActivity.LikeUserBean bean = mPage.dataArray.get(position);
            ((TextView) convertView.findViewById(R.id.name)).setText(bean.nickname);
            ((TextView) convertView.findViewById(R.id.about)).setText(bean.description);
            ((TextView) convertView.findViewById(R.id.age)).setText(PFDateFormat.getAge(bean.birthday) + "岁");
            ((ImageView) convertView.findViewById(R.id.gender)).setImageResource(
                    "0".equals(bean.gender) ? R.drawable.pic_girl_hd : R.drawable.pic_boy_hd);
            // Gender "0" picks the girl icon above, and any other value, null included, picks the
            // boy icon. INVISIBLE rather than GONE keeps the price badge's space in the row; the
            // badge is hidden for a null price or exactly "0".
            convertView.findViewById(R.id.price).setVisibility(
                    bean.call_price == null || bean.call_price.equals("0") ? View.INVISIBLE : View.VISIBLE);

            // A non-null teacher object switches the tag layout, takes the tags from teach_tags
            // instead of tags, and shows the teacher badge.
            boolean isteacher = bean.teacher != null;
            ContactsCompletionView tags = (ContactsCompletionView) convertView.findViewById(R.id.tag);
            tags.setTagViewLayoutRes(isteacher ? R.layout.contact_token_teacher : R.layout.contact_token);
            tags.setString(isteacher ? bean.teacher.teach_tags : bean.tags, " ");
            // The tag view is made unfocusable and disabled so that a focusable child does not
            // take the touch meant for the row, keeping onItemClick working.
            tags.setFocusable(false);
            tags.setFocusableInTouchMode(false);
            tags.setEnabled(false);
            tags.setClickable(false);
            convertView.findViewById(R.id.teacher).setVisibility(isteacher ? View.VISIBLE : View.GONE);

            InstrumentedDraweeView photo = (InstrumentedDraweeView) convertView.findViewById(R.id.photo);
            // The portrait is a square whose side is the normal photo dimension truncated to int
            // pixels.
            int w = (int) getResources().getDimension(R.dimen.photo_vactor_size_normal);
            String path = PFInterface.imageAttachmentUrl(bean.portrait, new PFInterface.Size(w, w));
            ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(Uri.parse(path)).build();
            // The row's previous controller is passed as the old controller, so a recycled row
            // switches over to the new portrait.
            DraweeController controller = Fresco.newDraweeControllerBuilder()
                    .setImageRequest(imageRequest)
                    .setOldController(photo.getController())
                    .setControllerListener(photo.getListener())
                    .setAutoPlayAnimations(true)
                    .build();
            photo.setController(controller);
            return convertView;
        }
    }
}
