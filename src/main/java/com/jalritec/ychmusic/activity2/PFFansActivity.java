package com.jalritec.ychmusic.activity2;

import com.jalritec.api.AccountInfoManager;
import com.jalritec.api.PFInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.ychmusic.activity.PFContactsActivity;

/**
 * The users who follow the logged-in user, from /friendship/fans. It reuses the paged list of
 * PFContactsActivity, as PFFollowedActivity does, without the unfollow menu.
 */
public class PFFansActivity extends PFContactsActivity {

    @Override
    protected void initViews() {
        super.initViews();
        mHeaderLayout.setDefaultTitle("粉丝", "");
    }

    @Override
    protected String getKey() {
        return "fans";
    }

    @Override
    protected void loadContacts() {
        String url = PFInterface.friendshipFansUrl(AccountInfoManager.sharedManager().loginUserId(), mPage.page + 1, mPage.size, mPage.time);
        putNetworkTask(RoboSpiceManager.getInstance().startGetRequest(this, url, 74, "freshRequestTag", 0, this));
    }
}
