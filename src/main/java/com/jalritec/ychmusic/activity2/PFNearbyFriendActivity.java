package com.jalritec.ychmusic.activity2;

import android.text.TextUtils;

import com.jalritec.api.AccountInfoManager;
import com.jalritec.api.PFInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.ychmusic.activity.PFContactsActivity;

/**
 * Users near a point, from /explore/users, in the paged list of PFContactsActivity. The point
 * comes from the float extras "lan" (latitude) and "lon"; without them the selected city's
 * coordinates are used, else the device position.
 */
public class PFNearbyFriendActivity extends PFContactsActivity {

    /** Sent as gender: no filter on gender (0 female, 1 male). */
    private static final int GENDER_ALL = -1;

    private double mLatitude;
    private double mLongitude;

    @Override
    protected void initViews() {
        super.initViews();
        mHeaderLayout.setDefaultTitle("附近的人", "");

        AccountInfoManager manager = AccountInfoManager.sharedManager();
        if (getIntent().hasExtra("lan") && getIntent().hasExtra("lon")) {
            mLatitude = getIntent().getFloatExtra("lan", 0f);
            mLongitude = getIntent().getFloatExtra("lon", 0f);
        } else if (manager.getUserSelectedLatitude() > 0.0f) {
            mLatitude = manager.getUserSelectedLatitude();
            mLongitude = manager.getUserSelectedLongitude();
        } else {
            if (!TextUtils.isEmpty(manager.getDeviceLan()))
                mLatitude = Double.valueOf(manager.getDeviceLan());
            if (!TextUtils.isEmpty(manager.getDeviceLon()))
                mLongitude = Double.valueOf(manager.getDeviceLon());
        }
    }

    @Override
    protected String getKey() {
        return "users";
    }

    @Override
    protected void loadContacts() {
        String url = PFInterface.exploreUsersUrl(mPage.page + 1, mPage.size, mPage.time, GENDER_ALL, "", mLongitude, mLatitude);
        putNetworkTask(RoboSpiceManager.getInstance().startGetRequest(this, url, 74, "freshRequestTag", 0, this));
    }
}
