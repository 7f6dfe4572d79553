/*
 * Shows the members of one group in a pull-to-refresh swipe list and lets the user remove a member
 * by swiping a row. The caller passes the group id and an initial member list, and onCreate puts
 * that list into mPage. A delayed refresh then fetches the current list from the server and
 * replaces it. List loads and removals both go through RoboSpiceManager with this activity as
 * callback, and onRequestSuccess and onRequestFailed tell them apart by the request tag:
 * "freshRequestTag" for loads, the removed member's id for removals. All list and view changes in
 * those callbacks run on the UI thread.
 */
package com.jalritec.ychmusic.activity2.group;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.fresco.sample.instrumentation.InstrumentedDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshMenuListView;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.api.PFInterface;
import com.jalritec.common.ContactsCompletionView;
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

public class PFGroupMembersActivity extends BaseActivity implements PFHeader.PFHeaderListener, AdapterView.OnItemClickListener, RoboSpiceInterface, PullToRefreshBase.OnRefreshListener2<SwipeMenuListView> {

    private final static String TAG = "PFLessonsActivity";
    private final static String GROUP_MEMBERS = "GROUP_MEMBERS";
    private final static String GROUP_ID = "GROUP_ID";

    private PFHeader mHeaderLayout;
    public View mEmpty;
    private PullToRefreshMenuListView mListView;
    private ContactsAdapter mAdapter;
    /**
     * Holds the members shown by ContactsAdapter. getCount, getView, item clicks and swipe actions
     * all index mPage.dataArray, so it must not be null once the adapter is attached.
     */
    private PFPage<PFGroupInfoActivity.UserBean> mPage;
    /**
     * Despite its name, holds the group id read from GROUP_ID; it builds the members URL and is
     * sent as groupId in removal requests.
     */
    private int userId;

    /**
     * Builds the intent onCreate expects. onCreate reads both the GROUP_ID and GROUP_MEMBERS
     * extras through getExtras() with no fallback, so both must be present.
     */
    public static Intent createActivity(Context context, int gid, ArrayList<PFGroupInfoActivity.UserBean> members) {
        Intent intent = new Intent();
        intent.setClass(context, PFGroupMembersActivity.class);
        intent.putExtra(GROUP_ID, gid);
        intent.putParcelableArrayListExtra(GROUP_MEMBERS, members);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // mPage is created and filled before setContentView and initViews, so the adapter built in
        // initEvents can show the passed-in members before the first network load returns.
        mPage = new PFPage<PFGroupInfoActivity.UserBean>();
        getIntent();
        userId = getIntent().getExtras().getInt(GROUP_ID);

        mPage.dataArray = getIntent().getExtras().getParcelableArrayList(GROUP_MEMBERS);

        setContentView(R.layout.activity_pfblack_manage);
        initViews();
        initEvents();
    }

    /**
     * Converts density-independent pixels to screen pixels and truncates the result. For example,
     * 90 dp on a screen of density 2.0 gives 180 px, and on density 1.5 gives 135 px.
     */
    private int dp2px(int dp){
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                dp,
                getResources().getDisplayMetrics()
        );
    }

    protected void initViews() {
        mHeaderLayout = (PFHeader) findViewById(R.id.chatlist_header);
        mHeaderLayout.getmRightBtn().setVisibility(View.GONE);
        mHeaderLayout.setDefaultTitle("群成员", "");
        mEmpty = findViewById(R.id.chatlist_emptyview);
        mListView = (PullToRefreshMenuListView) findViewById(R.id.chatlist_listview);
        // BOTH enables pull-down and pull-up, and each leads to loadContacts; only pull-down first
        // resets the page through mPage.fresh.
        mListView.setMode(PullToRefreshBase.Mode.BOTH);

        // Every row gets the same single-item menu, so the item index passed to the click listener
        // is always 0.
        SwipeMenuCreator creator = new SwipeMenuCreator() {

            @Override
            public void create(SwipeMenu menu) {
                // create "delete" item
                SwipeMenuItem deleteItem = new SwipeMenuItem(
                        getApplicationContext());
                // set item background
                deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF9,
                        0x3F, 0x25)));
                // set item width
                deleteItem.setWidth(dp2px(90));
                deleteItem.setTitle("解除");
                deleteItem.setTitleSize(18);
                deleteItem.setTitleColor(Color.WHITE);
                // add to menu
                menu.addMenuItem(deleteItem);
            }
        };
        mListView.getRefreshableView().setMenuCreator(creator);

        mListView.getRefreshableView().setOnMenuItemClickListener(
                new SwipeMenuListView.OnMenuItemClickListener() {

                    @Override
                    public boolean onMenuItemClick(int position, SwipeMenu menu,
                            int index) {
                        // Here position indexes mPage.dataArray directly, with no offset. user_id
                        // is parsed as an int before being sent, so a non-numeric user_id throws
                        // NumberFormatException.
                        PFGroupInfoActivity.UserBean data = mPage.dataArray.get(position);
                        switch (index) {
                            case 0:
                                deleteLesson(Integer.valueOf(data.user_id), position);
                                break;
                        }
                        // Returning false lets the swipe list close the open menu after the click.
                        return false;
                    }
                });

        mListView.getRefreshableView().setOnItemClickListener(this);
    }

    protected void initEvents() {

        mHeaderLayout.setListener(this);

        mAdapter = new ContactsAdapter();
        mListView.setAdapter(mAdapter);
        mListView.getRefreshableView().setOnItemClickListener(this);

        mListView.setOnRefreshListener(this);

        // Posts the first load to this thread's queue with a delay of
        // AppConstants.LIST_DELAY_LOAD_TIME milliseconds. The Handler is created in onCreate, so
        // the Runnable runs on the UI thread.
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
    public void onLeftClicked() {
        finish();
    }

    @Override
    public void onRightClicked() {
    }

    /**
     * Starts the member-list GET. The callbacks compare the tag against "freshRequestTag" to treat
     * the response as a list load. Pull-down and pull-up use the same URL, so pull-up reloads the
     * whole list.
     */
    private void loadContacts() {
        String url = PFInterface.groupMemberUrl(userId);

        RoboSpiceManager spiceManager = RoboSpiceManager.getInstance();
        RoboSpiceInstance request = spiceManager.startGetRequest(this, url, 74, "freshRequestTag", 0,
                this);
        this.putNetworkTask(request);
    }

    private void deleteLesson(int toUserId, int position) {
        // The removal body is JSON with the logged-in user as userId, this activity's group id as
        // groupId and the swiped member as toUserId.
        String url = AppConstants.PLATFORM_SERVER_BASE_URL + "/group/removemember";

        JSONObject object = new JSONObject();
        try {
            object.put("userId", AccountInfoManager.sharedManager().loginUserId());
            object.put("groupId", userId);
            object.put("toUserId", toUserId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The dialog stays up until a success, error or failure callback for a non-list tag
        // dismisses it.
        showLoadingDialog("加载中");

        RoboSpiceManager spiceManager = RoboSpiceManager.getInstance();
        // The removed member's id is sent as the request tag, so onRequestSuccess finds the row
        // to remove even when the list changed meanwhile.
        RoboSpiceInstance request = spiceManager.startPostRequest(this, url, object.toString(), toUserId
                + "", this);

        this.putNetworkTask(request);
    }

    /**
     * Holds a row's child views. getView stores it as the row's tag so that a recycled row can be
     * recognised.
     */
    class ContactsItemHolder {
        InstrumentedDraweeView photo;
        TextView name;
        TextView about;
        ImageView priceIcon;
        ContactsCompletionView tag;

        TextView old;
        ImageView genderIcon;
        ImageView teacherIcon;
    }

    class ContactsAdapter extends BaseAdapter {

        LayoutInflater mInflater;

        public ContactsAdapter() {
            mInflater = LayoutInflater.from(getApplicationContext());
        }

        @Override
        public int getCount() {
            // getCount also drives the empty view: the success callback and the list-load failure
            // path show mEmpty when it returns 0.
            return mPage.dataArray.size();
        }

        @Override
        public Object getItem(int pos) {
            // getItem and getItemId return null and 0; the click handlers read rows straight from
            // mPage.dataArray by position instead.
            return null;
        }

        @Override
        public long getItemId(int pos) {
            return 0;
        }

        @Override
        public View getView(int pos, View cvt, ViewGroup parent) {
            View v = null;
            ContactsItemHolder holder = null;

            // A recycled row is reused only if it carries a holder tag. Otherwise a new row is
            // inflated from list_item_contact with a fresh holder.
            if (cvt != null && cvt.getTag() != null) {
                v = cvt;
                holder = (ContactsItemHolder) v.getTag();
            } else {
                v = mInflater.inflate(R.layout.list_item_contact, null);

                holder = new ContactsItemHolder();
                v.setTag(holder);
            }

            // The child views are looked up on every call, including for reused rows, so the
            // holder always points at the current row's views.
            holder.photo = (InstrumentedDraweeView) v.findViewById(R.id.photo);
            holder.name = (TextView) v.findViewById(R.id.name);
            holder.about = (TextView) v.findViewById(R.id.about);
            holder.priceIcon = (ImageView) v.findViewById(R.id.price);
            holder.tag = (ContactsCompletionView) v.findViewById(R.id.tag);
            holder.old = (TextView) v.findViewById(R.id.age);
            holder.genderIcon = (ImageView) v.findViewById(R.id.gender);
            holder.teacherIcon = (ImageView) v.findViewById(R.id.teacher);

            PFGroupInfoActivity.UserBean data = mPage.dataArray.get(pos);

            holder.name.setText(data.nickname);
            // A gender of "0" selects the girl icon and any other value the boy icon; gender must
            // not be null here.
            holder.genderIcon
                    .setImageResource(data.gender.equals("0") ? R.drawable.pic_girl_hd : R.drawable.pic_boy_hd);

            // Price, age and teacher markers are always hidden in this list, because isteacher is
            // fixed to false.
            holder.priceIcon.setVisibility(View.INVISIBLE);
            holder.old.setVisibility(View.INVISIBLE);
            boolean isteacher = false;
            holder.teacherIcon.setVisibility(isteacher ? View.VISIBLE : View.GONE);

            // The tag view is made non-focusable and non-clickable so taps fall through to the
            // list row and reach onItemClick.
            holder.tag.setFocusable(false);
            holder.tag.setFocusableInTouchMode(false);
            holder.tag.setEnabled(false);
            holder.tag.setClickable(false);

            InstrumentedDraweeView view = holder.photo;
            // photoW is the photo_vactor_size_normal dimension in pixels, and the portrait URL
            // asks for a square of photoW by photoW.
            final int photoW = (int) getResources().getDimension(R.dimen.photo_vactor_size_normal);
            String uri = PFInterface.imageAttachmentUrl(data.portrait,
                    new PFInterface.Size(photoW, photoW));

            ImageRequest imageRequest = ImageRequestBuilder
                    .newBuilderWithSource(Uri.parse(uri)).build();

            // Passing the view's old controller lets Fresco reuse it when the row is recycled, and
            // the view's own listener stays attached to the new controller.
            DraweeController controller = Fresco.newDraweeControllerBuilder()
                    .setImageRequest(imageRequest)
                    .setOldController(view.getController())
                    .setControllerListener(view.getListener())
                    .setAutoPlayAnimations(true)
                    .build();

            view.setController(controller);

            return v;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
        // Positions delivered here are one higher than the dataArray index, so pos 1 opens the
        // first member. The user_id string must parse as an int.
        PFGroupInfoActivity.UserBean data = mPage.dataArray.get(pos - 1);
        int uid = Integer.valueOf(data.user_id);
        String nickname = data.nickname;

        startActivity(PersonalInfoActivity.createActivity(this, uid, nickname));
    }

    @Override
    public void onRequestSuccess(final RoboSpiceInstance request, final String msg, final String url) {
        // The body runs through runOnUiThread, so parsing, list changes and view updates happen on
        // the UI thread whatever thread delivers the callback.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "size = " + url);
                Log.i(TAG, "size = " + msg);

                try {
                    JSONObject object = new JSONObject(msg);
                    // optInt yields 0 when errorCode is missing, so a response without that key is
                    // handled as a success.
                    int errorCode = object.optInt("errorCode");
                    if (errorCode == 0) {
                        if (request.getTag().equalsIgnoreCase("freshRequestTag")) {
                            Gson gson = new Gson();
                            // When members is absent or null, the current list is kept, but the
                            // adapter is still notified.
                            if (!object.isNull("members")) {
                                ArrayList<PFGroupInfoActivity.UserBean> list = gson.fromJson(object.optJSONArray("members").toString(),
                                        new TypeToken<List<PFGroupInfoActivity.UserBean>>() {
                                        }.getType()
                                );
                                // The parsed list replaces the old one rather than being appended,
                                // on pull-down and pull-up alike.
                                mPage.dataArray = list;

                                if (list.size() > 0) {
                                    // The page is advanced with the response's time value only
                                    // when at least one member came back; optLong gives 0 if time
                                    // is missing.
                                    mPage.step(object.optLong("time"));
                                }
                            }
                            mAdapter.notifyDataSetChanged();

                            // A pre-cache response returns here, so onRefreshComplete and the
                            // empty-view update below are skipped for it.
                            if (request.isPreCache()) {
                                return;
                            }
                        } else { // delete lesson
                            dismissLoadingDialog();
                            showCustomToast("解除成功");

                            // Finds the row of the member id set as the tag in deleteLesson, then
                            // removes that row.
                            for (int postion = 0; postion < mPage.dataArray.size(); postion++) {
                                // The tag is compared with equals, so the match is exact: tag "42"
                                // removes the row whose user_id is "42". If no row matches,
                                // nothing is removed.
                                if (request.getTag().equals(mPage.dataArray.get(postion).user_id)) {
                                    mPage.dataArray.remove(postion);
                                    break;
                                }
                            }
                            mAdapter.notifyDataSetChanged();

                            //send black
                            Intent intent = new Intent("NOTIFICATION_BLACK_DELETE");
                            sendBroadcast(intent);
                        }

                    } else {
                        Log.i(TAG, "errorDetail");
                        // A list-load error shows no message; only removal requests dismiss the
                        // dialog and may show a toast.
                        if (!request.getTag().equalsIgnoreCase("freshRequestTag")) {
                            dismissLoadingDialog();
                            // Code 5 already showed the server's reason.
                            if (errorCode != 5) {
                                showCustomToast("删除课程失败");
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A response that is not valid JSON gets the failure toast for a removal
                    // request and is ignored for a list load.
                    if (!request.getTag().equalsIgnoreCase("freshRequestTag")) {
                        dismissLoadingDialog();
                        showCustomToast("删除课程失败");
                    }
                }

                // Reached after every outcome except a pre-cache success, errors included, so the
                // refresh indicator stops and the empty view matches the current count.
                mListView.onRefreshComplete();
                mEmpty.setVisibility(mAdapter.getCount() == 0 ? View.VISIBLE : View.GONE);
            }
        });
    }

    @Override
    public void onRequestFailed(final RoboSpiceInstance request, final String url) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // The refresh indicator is stopped for both kinds of failed request, before the
                // tag is checked.
                mListView.onRefreshComplete();
                Log.i(TAG, "errorDetail");

                if (request.getTag().equalsIgnoreCase("freshRequestTag")) {
                    mEmpty.setVisibility(mAdapter.getCount() == 0 ? View.VISIBLE : View.GONE);
                } else {
                    dismissLoadingDialog();
                    showCustomToast("删除课程失败");
                }
            }
        });
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<SwipeMenuListView> refreshView) {
        // mPage.fresh runs only on pull-down, before the request starts.
        mPage.fresh();

        loadContacts();
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<SwipeMenuListView> refreshView) {
        // Pull-up skips the reset and sends the same request as pull-down.
        loadContacts();
    }

    /**
     * Plain holder for a member's profile fields as strings, with teacher details in a nested
     * TeacherBean.
     */
    private class Bean {

        public String user_id;
        public String nickname;
        public String portrait;
        public String birthday;
        public String gender;
        public String description;
        public String tags;
        public TeacherBean teacher;
        public String id;
        public String call_price;
    }

    /**
     * Static nested holder for teaching tags and a phone number, the type of Bean.teacher. Because
     * it is static, it needs no activity instance.
     */
    public static class TeacherBean {

        public String teach_tags;
        public String phone;
    }

}
