/*
 * Shows the logged-in user's contacts as a pull-to-refresh, swipeable list: three shortcut rows
 * with counts, one disabled "friends (n)" row, then one row per friend loaded page by page from
 * the server. A refresh resets mPage and calls loadContacts, which issues a GET tagged
 * "freshRequestTag". onRequestSuccess parses the JSON with Gson into Bean rows, replaces or
 * appends them in mPage, stores the four counters and notifies ContactsAdapter, which reads mPage
 * and the counters to draw rows. The swipe menu's unfollow action posts a request tagged with the
 * friend's id, and its success removes that row. Broadcast receivers registered in init reload the
 * list on follow, friend, blacklist and login events, and onDestroy unregisters them.
 */
package com.jalritec.ychmusic.activity2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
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
import com.jalritec.common.PFDateFormat;
import com.jalritec.common.PFPage;
import com.jalritec.config.AppConstants;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.ychmusic.BaseFragment;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.PersonalInfoActivity;
import com.jalritec.ychmusic.activity2.group.PFGroupListActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PFFriendListFragment extends BaseFragment
        implements AdapterView.OnItemClickListener, RoboSpiceInterface,
        PullToRefreshBase.OnRefreshListener2<SwipeMenuListView> {

    /**
     * Log tag for the response and error logging in the request callbacks.
     */
    private static final String TAG = "PFFriendListFragment";
    /**
     * Reloads from the first page on follow, friend and blacklist broadcasts. Registered in init
     * and unregistered in onDestroy.
     */
    public IMReveiver mIMReveiver;
    /**
     * Clears and reloads the list when the user logs in. It shares the same register/unregister
     * lifecycle as mIMReveiver.
     */
    public LoginReceiver mLoginReceiver;

    /**
     * Holds the friend rows plus the page, size and time values that loadContacts sends as page +
     * 1, size and time. Requests therefore ask for 200 friends at a time.
     */
    private PFPage<Bean> mPage = new PFPage<>(0, 200 , 0L);

    private PullToRefreshMenuListView mListView;

    /**
     * The four counters are overwritten from groupsNum, followedNum, friendsNum and fansNum
     * whenever the first page arrives. getView reads them for the header rows.
     */
    private int qunCount;
    private int friendCount;
    private int followCount;
    private int fansCount;

    private ContactsAdapter mAdapter;

    /**
     * Shown only when the adapter reports zero rows, checked after every request completes.
     */
    public  View mEmpty;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.activity_friendlist, container,false);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Returns to the first page and refetches. Both broadcast receivers use this.
     */
    private void initFriends(){
        mPage.fresh();
        loadContacts();
    }

    /**
     * Converts density-independent pixels to pixels for the current screen, truncating toward
     * zero. For example, 90 dp at density 2.0 gives 180 px.
     */
    private int  dp2px(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                getResources().getDisplayMetrics());
    }
    @Override
    protected void initViews() {
        // Assigns mListView, which initEvents and every request callback use afterwards.
        mListView = (PullToRefreshMenuListView) getView().findViewById(R.id.chatlist_listview);
        // BOTH enables pull-down to reload the first page and pull-up to fetch the next page.
        mListView.setMode(PullToRefreshBase.Mode.BOTH);

        mEmpty = getView().findViewById(R.id.chatlist_emptyview);

        SwipeMenuCreator creator = new SwipeMenuCreator() {

            @Override
            public void create(SwipeMenu menu) {
                // create "delete" item
                SwipeMenuItem deleteItem = new SwipeMenuItem(
                        getActivity().getApplicationContext());
                // set item background
                deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF9,
                        0x3F, 0x25)));
                // set item width
                deleteItem.setWidth(dp2px(90));
                // set item title
                deleteItem.setTitle("取消关注");
                // set item title fontsize
                deleteItem.setTitleSize(18);
                // set item title font color
                deleteItem.setTitleColor(Color.WHITE);

                // add to menu
                menu.addMenuItem(deleteItem);

            }
        };
// set creator
        mListView.getRefreshableView().setMenuCreator(creator);
        // A swipe on any row offers one "unfollow" item at menu index 0.
        mListView.getRefreshableView().setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
                // The first four adapter positions are header rows, so position 4 maps to friend
                // index 0. Swipes on headers are ignored.
                int realPostion = position - 4;
                if (realPostion < 0) {
                    return false;
                }
                Bean data = mPage.dataArray.get(realPostion);

                switch (index) {

                    case 0:
                        // user_id is a numeric string, parsed here for the request body.
                        // realPostion is passed along but the success handler finds the row by id
                        // instead.
                        deleteLesson(Integer.valueOf(data.user_id), realPostion);
                        break;
                }
                return false;
            }
        });

    }

    @Override
    protected void initEvents() {
        // Uses mListView, so it must run after initViews has assigned it.
        mAdapter = new ContactsAdapter();
        mListView.setAdapter(mAdapter);
        mListView.getRefreshableView().setOnItemClickListener(this);
        mListView.setOnRefreshListener(this);
        // The first load starts after LIST_DELAY_LOAD_TIME milliseconds rather than immediately.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mListView.setRefreshing();
                // the served PullToRefresh does not call the refresh listener from setRefreshing
                onPullDownToRefresh(mListView);
            }
        },AppConstants.LIST_DELAY_LOAD_TIME.intValue());
    }

    @Override
    protected void init() {
        // Both receivers are registered against the host activity, so onDestroy must unregister
        // them from the same activity.
        mIMReveiver = new IMReveiver();
        IntentFilter intentFilter = new IntentFilter("NOTIFICATION_FOLLOW_ADD");
        intentFilter.addAction("NOTIFICATION_FOLLOW_DELETE");
        intentFilter.addAction("NOTIFICATION_FRIEND_ADD");
        intentFilter.addAction("NOTIFICATION_BLACK_ADD");
        intentFilter.addAction("NOTIFICATION_BLACK_DELETE");
        getActivity().registerReceiver(mIMReveiver, intentFilter);

        //登陆广播
        mLoginReceiver = new LoginReceiver();
        // This receiver is separate because a login must also wipe the previous user's rows before
        // reloading.
        getActivity().registerReceiver(mLoginReceiver, new IntentFilter("NOTIFICATION_USER_LOG_IN"));
    }

    @Override
    public void onDestroy() {
        // Unregistering needs the receivers created in init. It runs before super.onDestroy while
        // getActivity is still available.
        getActivity().unregisterReceiver(mIMReveiver);
        getActivity().unregisterReceiver(mLoginReceiver);
        super.onDestroy();
    }
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // These positions run one higher than the adapter positions, so subtracting five maps list
        // position 1 to -4 (group list), 2 to -3 (followed), 3 to -2 (fans), 4 to -1 (the disabled
        // count row) and 5 to friend index 0.
        int realPosition = position - 4 - 1;
        switch (realPosition){
            case -4:
                startActivity(PFGroupListActivity.class);
                break;
            case -3:
                startActivity(PFFollowedActivity.class);
                break;
            case -2:
                startActivity(PFFansActivity.class);
                break;
            case -1:
                break;
            default:
                Bean data = mPage.dataArray.get(realPosition);
                int userIdFriend = Integer.valueOf(data.user_id);
                String nickname = data.nickname;
                // Opens the friend's profile using the numeric id and nickname taken from the
                // clicked row.
                startActivity(PersonalInfoActivity.createActivity(getActivity(),userIdFriend,nickname));
                break;
        }
    }

    /**
     * Lays out adapter positions 0 to 2 as icon shortcut rows, position 3 as the friends count row
     * and position 4 onward as friend rows. The count is always the friend total plus four.
     */
    class ContactsAdapter extends BaseAdapter{
        /**
         * These values are returned by getItemViewType and must stay in the range 0 to 2 to match
         * getViewTypeCount.
         */
        int TYPE_ITEM = 1;
        int TYPE_FRIEND = 0;
        int TYPE_FRIENDCOUNT = 2;
        String[] itemsString ;
        TypedArray itemIcon;
        LayoutInflater mInflater;
        public ContactsAdapter() {
            // The label and icon arrays are indexed directly by positions 0 to 2.
            itemsString = getResources().getStringArray(R.array.friend_item_string);
            itemIcon = getResources().obtainTypedArray(R.array.friend_item_icon);
            // Uses the application context so inflated rows do not hold on to the activity.
            mInflater = LayoutInflater.from(getActivity().getApplicationContext());
        }

        @Override
        public int getCount() {
            return mPage.dataArray.size() + 4;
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
        public int getViewTypeCount() {
            return 3;
        }

        @Override
        public boolean isEnabled(int position) {
            // Disabling the count row keeps it from reacting to taps.
            if(position == 3){
                return false;
            }
            else
                return true;
        }

        @Override
        public int getItemViewType(int position) {
            // Position 3 gives type 2, positions 0 to 2 give type 1, and everything from 4 on
            // gives type 0 (friend rows).
            if(position == 3){
                return TYPE_FRIENDCOUNT;
            }
            return position < 3 ? TYPE_ITEM : TYPE_FRIEND;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            int type = getItemViewType(position);
            ContactsItemHolder holder = null;
            IconItemHolder iconItemHolder = null;
            TextView countHolder = null;
            // The order follows the shortcut rows: groups at 0, followed at 1, fans at 2.
            // friendCount sits last and is not reached by positions 0 to 2.
            int[] itemNum = {qunCount,followCount,fansCount,friendCount};
            // The tag's class depends on the view type. The list recycles views only within one
            // type, so each cast matches the holder stored when that view was inflated.
            if(convertView != null && convertView.getTag() != null){
                switch (type){
                    case 1:
                        iconItemHolder = (IconItemHolder) convertView.getTag();
                        break;
                    case 2:
                        countHolder = (TextView) convertView.getTag();
                        break;
                    default:
                        holder = (ContactsItemHolder) convertView.getTag();
                        break;
                }
            }else{
                switch (type){
                    case 1:
                        convertView = mInflater.inflate(R.layout.list_iconitem_friend, null);
                        iconItemHolder = new IconItemHolder();
                        convertView.setTag(iconItemHolder);
                        iconItemHolder.title = (TextView) convertView.findViewById(R.id.title);
                        iconItemHolder.subTitle = (TextView) convertView.findViewById(R.id.subtitle);
                        iconItemHolder.icon = (ImageView) convertView.findViewById(R.id.photo);
                        break;
                    case 2:
                        convertView = mInflater.inflate(R.layout.list_item_count, null);
                        countHolder = (TextView) convertView.findViewById(R.id.title);
                        // The count row keeps its TextView as the tag directly instead of a holder
                        // object.
                        convertView.setTag(countHolder);
                        break;
                    default:
                        // Friend-row children are looked up during binding below, not here, so the
                        // new holder starts empty.
                        convertView = mInflater.inflate(R.layout.list_item_contact, null);
                        holder = new ContactsItemHolder();
                        convertView.setTag(holder);
                        break;
                }
            }

            switch (type){
                case 1:
                    iconItemHolder.title.setText(itemsString[position]);
                    // Shows the count followed by a counter word, for example "12个" for twelve
                    // groups.
                    iconItemHolder.subTitle.setText(itemNum[position] +"个");

                        iconItemHolder.title.setTypeface(Typeface.DEFAULT);
                    iconItemHolder.title.setTextColor(getResources().getColor(R.color.black_deep));
                    // Only sets the icon when the inflated layout contains a photo view.
                    if(iconItemHolder.icon != null){
                        iconItemHolder.icon.setImageDrawable(itemIcon.getDrawable(position));
                    }
                    break;
                case 2:
                    // Produces text such as "好友(8)" from the friends count.
                    countHolder.setText("好友("+friendCount + ")");
                    break;
                default:
                    holder.photo = (InstrumentedDraweeView) convertView.findViewById(R.id.photo);
                    holder.name = (TextView) convertView.findViewById(R.id.name);
                    holder.about = (TextView) convertView.findViewById(R.id.about);
                    holder.priceIcon = (ImageView) convertView.findViewById(R.id.price);
                    holder.tag = (ContactsCompletionView) convertView.findViewById(R.id.tag);
                    holder.old = (TextView) convertView.findViewById(R.id.age);
                    holder.genderIcon = (ImageView) convertView.findViewById(R.id.gender);
                    holder.teacherIcon = (ImageView) convertView.findViewById(R.id.teacher);

                    // Subtracts the header rows (the label array length plus the count row). With
                    // a three-entry label array, position 4 maps to friend index 0.
                    Bean data = mPage.dataArray.get(position - itemsString.length - 1);

                    holder.name.setText(data.nickname);
                    holder.about.setText(data.description);
                    // A gender of "0" selects the girl icon, and any other value selects the boy
                    // icon.
                    holder.genderIcon.setImageResource(data.gender.equals("0") ? R.drawable.pic_girl_hd : R.drawable.pic_boy_hd);
                    // A call price of "0" hides the price icon but keeps its space in the layout.
                    holder.priceIcon.setVisibility(data.call_price.equals("0") ? View.INVISIBLE : View.VISIBLE);
                    // A teacher row shows teaching tags in the teacher token style and the teacher
                    // badge. Other rows show their own tags in the plain token style.
                    boolean isteacher = data.teacher != null;
                    if (isteacher){
                        if (data.teacher != null){
                            holder.tag.setTagViewLayoutRes(R.layout.contact_token_teacher);
                            holder.tag.setString(data.teacher.teach_tags," ");
                        }
                    }else {
                        holder.tag.setTagViewLayoutRes(R.layout.contact_token);
                        holder.tag.setString(data.tags," ");
                    }
                    holder.teacherIcon.setVisibility(isteacher  ? View.VISIBLE : View.GONE);
                    // Disabling the tag view keeps it from taking focus or clicks, so taps reach
                    // the list's item click listener.
                    holder.tag.setFocusable(false);
                    holder.tag.setFocusableInTouchMode(false);
                    holder.tag.setEnabled(false);
                    holder.tag.setClickable(false);
                    // The age comes from the birthday string, for example "25岁".
                    holder.old.setText(PFDateFormat.getAge(data.birthday) + "岁");
                    InstrumentedDraweeView view = holder.photo;
                    // Asks for a square image of the normal photo size so the server-side resize
                    // matches the view.
                    int photoW = (int) getResources().getDimension(R.dimen.photo_vactor_size_normal);

                    String uri = PFInterface.imageAttachmentUrl(data.portrait, new PFInterface.Size(photoW, photoW));
                    ImageRequest imageRequest =
                            ImageRequestBuilder
                                    .newBuilderWithSource(Uri.parse(uri))
                                    .build();
                    // The location where ImageRequest is created and submitted to the pipeline.
                    DraweeController draweeController =
                            Fresco.newDraweeControllerBuilder()
                                    .setImageRequest(imageRequest)
                                    .setOldController(view.getController())
                                    .setControllerListener(view.getListener())
                                    .setAutoPlayAnimations(true).build();
                    // Passing the old controller lets a recycled row reuse its existing controller
                    // for the new image request.
                    view.setController(draweeController);
                    break;
            }
            return convertView;
        }
    }

    /**
     * Caches the three views of a shortcut row between recycles.
     */
    class IconItemHolder{
        TextView title;
        TextView subTitle;
        ImageView icon;
    }

    /**
     * Holds the friend-row views, re-fetched from the row on every bind.
     */
    class ContactsItemHolder{
        InstrumentedDraweeView photo;
        ContactsCompletionView tag;
        TextView about;
        TextView name;
        ImageView priceIcon;
        TextView old;
        ImageView genderIcon;
        ImageView teacherIcon;
    }



    /**
     * Gson fills these fields by name from each object in the response's "friends" array, keeping
     * every value as a string.
     */
    private class Bean {
        public String album;
        public String description;
        public String description_audio;
        public String call_price;
        public String gender;
        public String nickname;
        public String user_id;
        public String tags;
        public String portrait;
        public String sub_account_sid;
        public String voip_account;
        public String birthday;
        public String super_vip;
        public String vip_expire;
        public TeacherBean teacher;
    }

    /**
     * Filled from a friend's nested "teacher" object. A null teacher marks a non-teacher row.
     */
    public static class TeacherBean{
        public String phone;
        public String teach_tags;
    }



    /**
     * The "freshRequestTag" tag lets both request callbacks tell list loads apart from unfollow
     * posts. When mPage.page is 0, the request asks for page 1.
     */
    private void loadContacts(){
        String url = PFInterface.friendshipUrl(AccountInfoManager.sharedManager().loginUserId(), mPage.page + 1, mPage.size, mPage.time);
        RoboSpiceInstance code = RoboSpiceManager.getInstance().startGetRequest(getActivity(), url, 74, "freshRequestTag", 0, this);
        putNetworkTask(code);
    }

    private void deleteLesson(int toUserId, int position){
        String url = PFInterface.friendshipUnFollowUrl();
        // The body carries the logged-in user's id and the unfollowed user's id. A JSONException
        // is only printed, and the request is still sent.
        JSONObject object = new JSONObject();
        try {
            object.put("userId", AccountInfoManager.sharedManager().loginUserId());
            object.put("toUserId", toUserId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Only unfollow requests show this dialog, so only non-list tags dismiss it in the
        // callbacks.
        showLoadingDialog("加载中");
        // The unfollowed user's id travels as the request tag so the success handler can find the
        // row to remove.
        RoboSpiceInstance code = RoboSpiceManager.getInstance().startPostRequest(getActivity(), url, object.toString(), toUserId + "", this);
        putNetworkTask(code);
    }


    @Override
    public void onRequestSuccess(RoboSpiceInstance request, String result, String content) {
        Log.i(TAG, "size = " + content);
        Log.i(TAG, "size = " + result);

        JSONObject responseObj;
        try {
            responseObj = new JSONObject(result);
            // Any non-zero errorCode leaves the data and counts unchanged. Only the refresh
            // indicator and empty view are updated, and an unfollow's loading dialog is dismissed.
            int errorCode = responseObj.optInt("errorCode");
            if (errorCode == 0){
                // A precached response is applied only to an empty page, and it returns early, so
                // later network results are not overwritten by cache.
                if (request.getTag().equalsIgnoreCase("freshRequestTag")) {
                    Gson gson = new Gson();

                    if (!responseObj.isNull("friends")){
                        ArrayList<Bean> dataArray = gson.fromJson(responseObj.optJSONArray("friends").toString(), new TypeToken<List<Bean>>() {
                        }.getType());
                        if (request.isPreCache()){
                            if (mPage.isEmpty()) {
                                mPage.dataArray = dataArray;
                                fansCount = Integer.valueOf(responseObj.optString("fansNum"));
                                followCount = Integer.valueOf(responseObj.optString("followedNum"));
                                friendCount = Integer.valueOf(responseObj.optString("friendsNum"));
                                qunCount = Integer.valueOf(responseObj.optString("groupsNum"));
                                mListView.onRefreshComplete();
                                mAdapter.notifyDataSetChanged();
                            }
                            return;
                        }
                        // Page 0 replaces the rows and counters. Later pages are appended to the
                        // existing rows.
                        if (mPage.page == 0) {
                            mPage.dataArray = dataArray;
                            fansCount = Integer.valueOf(responseObj.optString("fansNum"));
                            followCount = Integer.valueOf(responseObj.optString("followedNum"));
                            friendCount = Integer.valueOf(responseObj.optString("friendsNum"));
                            qunCount = Integer.valueOf(responseObj.optString("groupsNum"));
                        } else {
                            mPage.dataArray.addAll(dataArray);
                        }

                        if (!mPage.dataArray.isEmpty()) {
                            Bean aObj = mPage.dataArray.get(0);
                            Log.i(TAG, "size = " + mPage.dataArray.size() + aObj.birthday + aObj.gender + aObj.nickname);
                        }

                        // The page advances with the server's time only when rows arrived. For
                        // example, an empty page 3 leaves the next pull-up asking for page 3
                        // again.
                        if (dataArray.size() > 0) {
                            mPage.step(responseObj.optLong("time"));
                        }
                    } else if (mPage.page == 0) {
                        mPage.clear();
                        fansCount = Integer.valueOf(responseObj.optString("fansNum"));
                        followCount = Integer.valueOf(responseObj.optString("followedNum"));
                        friendCount = Integer.valueOf(responseObj.optString("friendsNum"));
                        qunCount = Integer.valueOf(responseObj.optString("groupsNum"));
                    }
                }else {
                    // Any tag other than the list tag is an unfollow, whose tag holds the removed
                    // user's id as text.
                    dismissLoadingDialog();
                    showCustomToast("关注已取消");
                    // Only the first row whose user_id matches the tag is removed.
                    for (int postion = 0; postion < mPage.dataArray.size(); postion++) {
                        if (request.getTag().equals(mPage.dataArray.get(postion).user_id)) {
                            mPage.dataArray.remove(postion);
                            break;
                        }
                    }
                    // Both counters drop by one per successful unfollow, whether or not a row was
                    // found.
                    friendCount --;
                    followCount --;
                }
                mAdapter.notifyDataSetChanged();
            }else{
                if (!request.getTag().equalsIgnoreCase("freshRequestTag")) {
                    dismissLoadingDialog();
                }
                Log.i(TAG, "errorDetail");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Runs for every response except the precache early return, so the refresh indicator
        // always stops.
        mListView.onRefreshComplete();
        mEmpty.setVisibility(mAdapter.getCount() == 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onRequestFailed(RoboSpiceInstance request, String result) {
        // Only unfollow requests opened the loading dialog, so a list load leaves it alone.
        if (!"freshRequestTag".equalsIgnoreCase(request.getTag())) {
            dismissLoadingDialog();
        }
        mListView.onRefreshComplete();
        Log.i(TAG, "errorDetail");
        mEmpty.setVisibility(mAdapter.getCount() == 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<SwipeMenuListView> refreshView) {
        // Pull-down restarts from the first page so the response replaces the rows and counters.
        mPage.fresh();
        loadContacts();
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<SwipeMenuListView> refreshView) {
        // Pull-up keeps the current page, so once the page has advanced the response is appended.
        // If the page is still 0, the first page is fetched and replaces the rows.
        loadContacts();
    }

    class IMReveiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            initFriends();
        }
    }

    class LoginReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Clearing and redrawing first removes the previous account's rows at once, before the
            // reload for the new user completes.
            mPage.clear();
            mAdapter.notifyDataSetChanged();
            initFriends();
        }
    }

}
