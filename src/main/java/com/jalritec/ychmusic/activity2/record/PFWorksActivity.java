/*
 * Shows a user's works and picks its layout by comparing the requested user id with the logged-in
 * user and checking the login state. The owner, when logged in, gets a two-tab pager of network
 * works and local works. A logged-in viewer of someone else sees only that user's network works.
 * Without a login, only local works appear. A broadcast receiver registered in initEvents reruns
 * initViews after login so an owner's screen switches to the pager, and onDestroy unregisters it.
 */
package com.jalritec.ychmusic.activity2.record;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.jalritec.api.AccountInfoManager;
import com.jalritec.common.PFHeader;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;
import com.viewpagerindicator.TabPageIndicator;

public class PFWorksActivity extends BaseActivity implements PFHeader.PFHeaderListener, PFLocalWorksFragment.OnFragmentInteractionListener, PFNetWorksFragment.OnFragmentInteractionListener {

    private static final String TAG = "PFWorksActivity";
    private static final String INTENT_PARAM_USERID = "userId";
    public static final String INTENT_PARAM_USERNAME = "nickname";
    public static final String INTENT_PARAM_SHARE_WORK = "share_work";
    public static final String INTENT_PARAM_SHARE_TOUSERID = "toUserId";
    public static boolean[] needRefresh = new boolean[3];
    private PFHeader mHeaderLayout;
    private int userId;
    private String userName;
    boolean isSelf = false;
    /**
     * Only the length of this array is used for paging: it fixes two pages and sizes the fragment
     * cache.
     */
    final String[] apis = {"/item_trade/records?", "/item_trade/records?status=ORDER&"};
    /**
     * Page fragments indexed by pager position, filled lazily by GoodsAdapter.getItem and reused
     * afterwards.
     */
    private Fragment[] mStudentFragment = new Fragment[apis.length];
    private LoginReceiver mReveiver;

    /**
     * The share flag is set to false and no target user is added.
     */
    public static Intent createActivity(Context context, int userId, String nickname) {//查看他人作品 不需要操作
        Intent intent = new Intent();
        intent.setClass(context, PFWorksActivity.class);
        intent.putExtra(INTENT_PARAM_USERID, userId);
        intent.putExtra(INTENT_PARAM_USERNAME, nickname);
        intent.putExtra(INTENT_PARAM_SHARE_WORK, false);
        return intent;
    }

    /**
     * The share flag is set to true and the recipient's id is stored under toUserId.
     */
    public static Intent createActivity(Context context, int userId, String nickname, int toUserId) {//作品分享
        Intent intent = new Intent();
        intent.setClass(context, PFWorksActivity.class);
        intent.putExtra(INTENT_PARAM_USERID, userId);
        intent.putExtra(INTENT_PARAM_USERNAME, nickname);
        intent.putExtra(INTENT_PARAM_SHARE_WORK, true);
        intent.putExtra(INTENT_PARAM_SHARE_TOUSERID, toUserId);

        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // Without the extra, userId stays 0, and isSelf then holds only if loginUserId also
        // returns 0.
        if (intent.hasExtra(INTENT_PARAM_USERID)) {
            userId = intent.getIntExtra(INTENT_PARAM_USERID, 0);
            userName = intent.getStringExtra(INTENT_PARAM_USERNAME);
        }

        isSelf = (userId == AccountInfoManager.sharedManager().loginUserId()) ? true : false;

        setContentView(R.layout.activity_pfworks2);
        initViews();
        initEvents();
    }

    @Override
    protected void onDestroy() {
        // This must pair with the registerReceiver call in initEvents, which onCreate reaches
        // before the activity can be destroyed.
        unregisterReceiver(mReveiver);
        super.onDestroy();
    }

    @Override
    protected void initViews() {
        // initViews runs from onCreate and again from LoginReceiver, so it rereads the intent and
        // recomputes isSelf against the possibly new login each time.
        Intent intent = getIntent();
        if (intent.hasExtra(INTENT_PARAM_USERID)) {
            userId = intent.getIntExtra(INTENT_PARAM_USERID, 0);
            userName = intent.getStringExtra(INTENT_PARAM_USERNAME);
        }

        isSelf = (userId == AccountInfoManager.sharedManager().loginUserId()) ? true : false;
        mHeaderLayout = (PFHeader) findViewById(R.id.chatlist_header);
        mHeaderLayout.getmRightBtn().setVisibility(View.GONE);
        mHeaderLayout.setDefaultTitle(isSelf ? "我的作品" : "作品", "");
        mHeaderLayout.setListener(this);

        final boolean logined = AccountInfoManager.sharedManager().isUserLogined();

        // The branch order matters: the owner check comes first, so only a logged-in owner gets
        // the pager, any other logged-in viewer gets the single network fragment, and everyone
        // else falls through to local works.
        if (isSelf && logined) {//已登录
            findViewById(R.id.pager).setVisibility(View.VISIBLE);
            findViewById(R.id.indicator).setVisibility(View.VISIBLE);
            findViewById(R.id.container).setVisibility(View.GONE);

            FragmentPagerAdapter adapter = new GoodsAdapter(getSupportFragmentManager());
            ViewPager pager = (ViewPager) findViewById(R.id.pager);
            pager.setAdapter(adapter);

            TabPageIndicator indicator = (TabPageIndicator) findViewById(R.id.indicator);
            indicator.setViewPager(pager);
            // The pager opens on page 1, the local works tab, rather than the network tab at page
            // 0.
            indicator.setCurrentItem(1);
        } else if (logined) {//已登录 但不是自己
            findViewById(R.id.pager).setVisibility(View.GONE);
            findViewById(R.id.indicator).setVisibility(View.GONE);
            findViewById(R.id.container).setVisibility(View.VISIBLE);
            // The null check keeps a repeated initViews call, such as after a login broadcast,
            // from stacking a second fragment in the container.
            if (getSupportFragmentManager().findFragmentById(R.id.container) == null) {
                getSupportFragmentManager().beginTransaction().add(R.id.container, PFNetWorksFragment.newInstance(userId)).commit();
            }
        } else {//未登录
            findViewById(R.id.pager).setVisibility(View.GONE);
            findViewById(R.id.indicator).setVisibility(View.GONE);
            findViewById(R.id.container).setVisibility(View.VISIBLE);
            if (getSupportFragmentManager().findFragmentById(R.id.container) == null) {
                getSupportFragmentManager().beginTransaction().add(R.id.container, new PFLocalWorksFragment()).commit();
            }
        }
    }

    @Override
    protected void initEvents() {
        //监听是否登录
        mReveiver = new LoginReceiver();
        // The action string must match exactly the one the login code broadcasts, or onReceive
        // never fires.
        IntentFilter intentFilter = new IntentFilter("NOTIFICATION_USER_LOG_IN");
        registerReceiver(mReveiver, intentFilter);
    }


    class GoodsAdapter extends FragmentPagerAdapter {

        /**
         * The resource array needs at least two entries, because getPageTitle indexes it directly
         * by page position 0 or 1.
         */
        String[] titles = getResources().getStringArray(R.array.worktitle);

        public GoodsAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            String api = apis[position];
            Fragment f = mStudentFragment[position];
            // For example, the first call for position 0 creates a PFNetWorksFragment for userId
            // and caches it, and later calls return that same instance; position 1 likewise caches
            // a PFLocalWorksFragment.
            if (f == null) {
                if (position == 0) {
                    mStudentFragment[position] = PFNetWorksFragment.newInstance(userId);
                } else if (position == 1) {
                    mStudentFragment[position] = new PFLocalWorksFragment();
                }
            }

            return mStudentFragment[position];
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles[position];
        }

        @Override
        public int getCount() {
            // getCount returns 2 here, so positions passed to getItem and getPageTitle stay within
            // 0 and 1.
            return apis.length;
        }
    }

    @Override
    public void onFragmentInteraction(Uri uri) {

    }

    @Override
    public void onLeftClicked() {
        finish();
    }

    @Override
    public void onRightClicked() {

    }


    class LoginReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context arg0, Intent arg1) {
            // Only the owner's screen is rebuilt. After login, initViews sees logined as true and
            // switches from the local-only container to the pager. The fragment already added to
            // the container is only hidden, not removed.
            if (isSelf) {
                initViews();
            }
        }
    }
}
