/*
 * Shows the users the logged-in user follows by reusing the PFContactsActivity list, with a
 * different title, data key and URL. A swipe menu on each row sends an unfollow POST tagged with
 * the row position. A broadcast receiver keeps the list in step with follow changes made
 * elsewhere: it drops one row in place when a known user is unfollowed, and otherwise reloads from
 * the first page.
 */
package com.jalritec.ychmusic.activity2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.api.PFInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.ychmusic.activity.PFContactsActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class PFFollowedActivity extends PFContactsActivity {
    private FriendShipReveiver mReveiver;
    @Override
    protected void initViews() {
        super.initViews();

        mHeaderLayout.setDefaultTitle("关注的人", "");

        // Each row gets one red swipe button, so index 0 in the click listener is always the
        // unfollow action.
        SwipeMenuCreator creator = new SwipeMenuCreator() {

            @Override
            public void create(SwipeMenu menu) {
                SwipeMenuItem deleteItem = new SwipeMenuItem(
                        getApplicationContext());
                deleteItem.setBackground(new ColorDrawable(Color.rgb(249,
                        0x3F, 0x25)));
                // 90dp is converted to pixels for the current screen; on a density of 2.0 that is
                // 180 px.
                deleteItem.setWidth(dp2px(90));
                deleteItem.setTitle("取消关注");
                deleteItem.setTitleSize(18);
                deleteItem.setTitleColor(Color.WHITE);
                menu.addMenuItem(deleteItem);
            }

        };
        mListView.getRefreshableView().setMenuCreator(creator);

        mListView.getRefreshableView().setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
                // user_id is stored as a string and must parse as an integer for the request.
                PFContactsActivity.Bean itemBean = mPage.dataArray.get(position);
                switch (index) {
                    case 0:
                        deleteLesson(Integer.valueOf(itemBean.user_id), position);
                        break;
                }
                return false;
            }
        });
    }

    @Override
    protected void initEvents() {
        super.initEvents();

        mReveiver =new FriendShipReveiver();
        // The receiver is registered here and unregistered in onDestroy; these two calls must stay
        // paired.
        IntentFilter intentFilter = new IntentFilter("NOTIFICATION_FOLLOW_DELETE");
        intentFilter.addAction("NOTIFICATION_FOLLOW_ADD");
        registerReceiver(mReveiver,intentFilter);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(mReveiver);
        super.onDestroy();
    }

    @Override
    protected String getKey() {
        return "followed";
    }

    /**
     * Follows the same paging as the base list: the page is sent one-based, along with the stored
     * time.
     */
    @Override
    protected void loadContacts() {
        String url = PFInterface.friendshipFollowedUrl(AccountInfoManager.sharedManager().loginUserId(), mPage.page + 1, mPage.size, mPage.time);
        putNetworkTask(RoboSpiceManager.getInstance().startGetRequest(this, url, 74, "freshRequestTag", 0, this));
    }

    // Unfollows the user; the list position is used as the request tag
    private void deleteLesson(int toUserId, int position) {
        String url = PFInterface.friendshipUnFollowUrl();
        JSONObject obj = new JSONObject();
        try {
            obj.put("userId", AccountInfoManager.sharedManager().loginUserId());
            obj.put("toUserId", toUserId);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        showLoadingDialog("加载中");
        // The row position is sent as the request tag, so the reply handler can tell which row the
        // unfollow was for.
        putNetworkTask(RoboSpiceManager.getInstance().startPostRequest(this, url, obj.toString(), "" + position, this));
    }

    /**
     * A linear scan that compares each row's numeric user_id with toUserid; it returns the first
     * match, or -1 when no row matches.
     */
    private int findPostionOfUser(int toUserid){
        int position = -1;
        for(int i= 0;i< mPage.dataArray.size();i++){
            PFContactsActivity.Bean users = mPage.dataArray.get(i);
            if(Integer.valueOf(users.user_id)==toUserid){
                position = i;
                break;
            }
        }
        return position;
    }

	class FriendShipReveiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Only a delete with a non-zero toUserId that is in the list is handled in place. A
			// follow add, a missing extra, or an unknown user falls through to a full reload.
			if(action!=null&&action.equals("NOTIFICATION_FOLLOW_DELETE")){
				if(intent.hasExtra("toUserId")){
					int toUserId = intent.getIntExtra("toUserId", 0);
					if(toUserId != 0){
						int position = findPostionOfUser(toUserId);
						if(position != -1){
							mPage.dataArray.remove(position);
							mAdapter.notifyDataSetChanged();
							return;
						}
					}
				}
			}
			mPage.fresh();
            loadContacts();
		}

	}

    /**
     * Used so the swipe button's width scales with the screen density.
     */
    private int dp2px(int dpValue) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dpValue, getResources().getDisplayMetrics());
    }

}
