/*
 * Shows one user's profile screen. On a pull-to-refresh, or on the automatic refresh shortly after
 * creation, it sends GET requests for the profile, gift summary, teacher summary and call
 * permission. onRequestSuccess routes each reply by its tag into fields that the nested adapters
 * and fragments read straight from the host activity. A TouchInterceptionFrameLayout container
 * slides vertically between 0 and minus the flexible-space height. It does this by intercepting
 * vertical drags, then flinging with an OverScroller that posted runnables step frame by frame.
 * Once the teacher reply settles isTeacher, updateInfoCell rebuilds the pager. Follow, unfollow,
 * block and unblock POSTs replace permission.friendship, refresh the attention footer and send a
 * broadcast.
 */
package com.jalritec.ychmusic.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.OverScroller;
import android.widget.TextView;

import com.baoyz.actionsheet.ActionSheet;
import com.github.ksoichiro.android.observablescrollview.CacheFragmentStatePagerAdapter;
import com.github.ksoichiro.android.observablescrollview.ObservableListView;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.github.ksoichiro.android.observablescrollview.ScrollUtils;
import com.github.ksoichiro.android.observablescrollview.Scrollable;
import com.github.ksoichiro.android.observablescrollview.TouchInterceptionFrameLayout;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.api.PFInterface;
import com.jalritec.common.FlowerItem;
import com.jalritec.common.PFAttentionFooter;
import com.jalritec.common.PFClassicRefreshHeader;
import com.jalritec.common.PFDateFormat;
import com.jalritec.common.PFDialFooter;
import com.jalritec.common.PFHeader;
import com.jalritec.common.PFPage;
import com.jalritec.common.PFSchedule;
import com.jalritec.common.PFSystemTime;
import com.jalritec.common.PhotoCell;
import com.jalritec.common.StaticListView;
import com.jalritec.emoji.EmojiTextView;
import com.jalritec.menu.OnEnsureListener;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.BaseFragment;
import com.jalritec.ychmusic.R;
import com.niceapp.lib.tagview.widget.TagListView;
import com.nineoldandroids.view.ViewHelper;
import com.viewpagerindicator.TabPageIndicator;

import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own header listener, network callback target and dial-footer listener. It is
 * also registered as scroll callbacks for the fragment lists, but those three callbacks are empty
 * because vertical movement is handled by mInterceptionListener instead. Most state lives in
 * fields that onRequestSuccess fills and that the nested adapters read through host, so any new
 * reply field must be stored here before the adapters can show it.
 */
public class PersonalInfoActivity extends BaseActivity implements PFHeader.PFHeaderListener, AdapterView.OnItemClickListener, RoboSpiceInterface, PFDialFooter.DialListener, ObservableScrollViewCallbacks {
    private static final String TAG = "PersonalInfoActivity";
    public static final String INTENT_PARAM_USERID = "userId";
    public static final String INTENT_PARAM_USERNAME = "nickname";
    /**
     * True when the viewed userId equals the logged-in user's id. It is computed in onCreate
     * before initViews and recomputed on each permission reply. It decides the edit versus more
     * button, whether footers show, the container's bottom padding, and whether
     * MorePersonalInfoFragment drops its last (relationship) row.
     */
    boolean isSelf = false;
    /**
     * Three-state flag: null until the first teacher-summary reply, then true if that reply has a
     * "teacher" object, otherwise false. Both branches only act while it is still null, so
     * mFlexibleSpaceHeight is reduced at most once per activity. Until it is non-null,
     * onRequestSuccess does not complete the refresh or schedule updateInfoCell.
     */
    Boolean isTeacher = null;
    /**
     * Gates the teacher-summary request in loadContacts; it is the only place this flag is read.
     */
    boolean showTeacher = true;

    /**
     * Builds the launch intent. onCreate reads both extras only when the userId extra is present;
     * otherwise userId keeps its default of 0.
     */
    public static Intent createActivity(Context context, int userId, String nickname) {
        Intent intent = new Intent();
        intent.setClass(context, PersonalInfoActivity.class);
        intent.putExtra(INTENT_PARAM_USERID, userId);
        intent.putExtra(INTENT_PARAM_USERNAME, nickname);
        return intent;
    }

    /**
     * Id of the profile being shown; it is sent in every profile, gift, teacher, permission and
     * friendship request.
     */
    private int userId;
    /**
     * Starts as the nickname extra (possibly null) for the header title, then is replaced by the
     * profile reply's nickname.
     */
    private String userName;
    private PFDialFooter mDialFooter;
    private PFAttentionFooter mAttentionFooter;
    private LinearLayout mPhotoLayout;
    private PFHeader mHeaderLayout;
    /**
     * Paging holder whose page field is checked when profile and gift replies are parsed; both
     * branches of that check currently do the same thing.
     */
    private PFPage<Bean> mPage;
    private StaticListView mListView;
    private LoginReceiver mLoginReceiver;
    private PtrFrameLayout ptrFrameLayout;
    private InfoAdapter mAdapter;
    /**
     * Gift counts from the gift summary reply, shown by the flowers row of
     * MorePersonalInfoFragment.
     */
    private ArrayList<FlowerBean> gifts;
    /**
     * Parsed profile. It stays null until the profile reply arrives, and every row that depends on
     * it hides or skips filling while it is null.
     */
    private Bean data;
    /**
     * Call permission and relationship data for the logged-in user toward userId. It can be null
     * when no one is logged in or the permission reply lacked userRonglian; the follow and block
     * replies create it on demand.
     */
    private Permission permission;
    private CacheFragmentStatePagerAdapter mPagerAdapter;
    private ViewPager mPager;
    /**
     * Teacher summary parsed from the teacher reply. It drives the dial footer's phone number, the
     * video row, and MoreTeacherInfoFragment.
     */
    private Teacher teacher;
    private VelocityTracker mVelocityTracker;
    private OverScroller mScroller;
    /**
     * Pointer id recorded on the down event, used to read that pointer's velocity on release, and
     * reset to INVALID_POINTER afterwards.
     */
    private int mActivePointerId = INVALID_POINTER;
    /**
     * Set by shouldInterceptTouchEvent and returned by the PtrHandler. Pull-to-refresh may
     * therefore start only when the container is fully expanded with the list at its top, or while
     * the container itself is being dragged.
     */
    private boolean mCanScrollUp;
    /**
     * True once a gesture has begun moving the container. This disables the early horizontal
     * bail-out, so the ViewPager cannot take over halfway through a vertical drag. It is cleared
     * on release.
     */
    private boolean mScrolled;
    private int mSlop;
    private int mMaximumVelocity;
    /**
     * Container translation at the down event. Velocity samples are shifted by the distance moved
     * since then.
     */
    private float mBaseTranslationY;
    private static final int INVALID_POINTER = -1;
    private TouchInterceptionFrameLayout mInterceptionLayout;
    /**
     * Height of the collapsible area above the pager. onCreate sets it to screenWidth/4 + dp_56;
     * for example 1080/4 + 168 = 438 px on a 1080-px-wide screen where dp_56 is 168 px. The photo
     * row and the teacher reply adjust it later. Container translation is kept within
     * [-(mFlexibleSpaceHeight - mTabHeight), 0].
     */
    private int mFlexibleSpaceHeight = Integer.MAX_VALUE;
    /**
     * Subtracted from the flexible space in every range calculation. At 0, the container can slide
     * up by the full flexible space.
     */
    private int mTabHeight = 0;
    private int mListCellHight;
    private int statusBarHeight;
    /**
     * Handler used only to delay mUpdateInfoCellRunable; onDestroy removes that callback before
     * clearing the field.
     */
    private Handler mHandler = new Handler();
    /**
     * Tab the indicator opens on when the teacher pager is built. Page changes by non-self viewers
     * write it back, so rebuilding the pager after each reply keeps the chosen tab.
     */
    private int defaultPage = 1;
    /**
     * Posted 200 ms after each completed reply. runOnUiThread runs the body directly when already
     * on the main thread, which is where mHandler was created.
     */
    private Runnable mUpdateInfoCellRunable = new Runnable() {
        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateInfoCell();
                }
            });
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        if (intent.hasExtra(INTENT_PARAM_USERID)) {
            userId = intent.getIntExtra(INTENT_PARAM_USERID, 0);
            userName = intent.getStringExtra(INTENT_PARAM_USERNAME);
        }
        // Must be computed before initViews, which hides the right header button for other users.
        // With no userId extra, userId 0 is compared to the logged-in id.
        isSelf = userId == AccountInfoManager.sharedManager().loginUserId();

        // 初始化View
        setContentView(R.layout.activity_personal_info);
        // Created before any request can arrive, because the profile and gift reply handlers read
        // mPage.page.
        mPage = new PFPage<Bean>();
        // initViews must run before initEvents, which sets the adapter on mListView and the
        // handler on ptrFrameLayout that initViews looks up.
        initViews();
        initEvents();
        // 拦截事件处理

        final ViewConfiguration vc = ViewConfiguration.get(this);
        // The touch slop decides when a sideways move counts as horizontal enough to leave to the
        // ViewPager.
        mSlop = vc.getScaledTouchSlop();
        mMaximumVelocity = vc.getScaledMaximumFlingVelocity();
        mInterceptionLayout = (TouchInterceptionFrameLayout) findViewById(R.id.container);
        // Adds statusBarHeight to the top padding. For one's own profile the bottom padding is
        // dropped, since both footers stay hidden for self.
        mInterceptionLayout.setPadding(mInterceptionLayout.getPaddingLeft(), mInterceptionLayout.getPaddingTop() + statusBarHeight,
                mInterceptionLayout.getPaddingRight(), isSelf ? 0 : mInterceptionLayout.getPaddingBottom());
        mInterceptionLayout.setScrollInterceptionListener(mInterceptionListener);
        // Drives the post-release fling; updateLayout reads its position each frame.
        mScroller = new OverScroller(getApplicationContext());

        // Initial estimate: one quarter of the screen width for a single row of album photos plus
        // dp_56 for a second row. Replies may shrink or recompute it.
        mFlexibleSpaceHeight = getWindowManager().getDefaultDisplay().getWidth() / 4 + (int) getResources().getDimension(R.dimen.dp_56);
        // After layout, the container is made screen height plus flexible space tall, for example
        // 1920 + 438 = 2358 px. When it slides up by the whole flexible space, it still covers the
        // screen. requestLayout is called only when the height changes, which stops each layout
        // from triggering another.
        ScrollUtils.addOnGlobalLayoutListener(mInterceptionLayout, new Runnable() {
            @Override
            public void run() {
                final FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mInterceptionLayout.getLayoutParams();
                final int newHeight = getScreenHeight() + mFlexibleSpaceHeight;
                if (newHeight != lp.height) {
                    lp.height = newHeight;
                    mInterceptionLayout.requestLayout();
                }

                updateFlexibleSpace();
            }
        });
    }

    /**
     * Steps a fling started in onUpOrCancelMotionEvent. While computeScrollOffset reports motion,
     * the current Y is clamped into [-flexibleSpace, 0] and applied, and the method posts itself
     * again for the next frame. For example, a currY of -500 with a flexible space of 438 becomes
     * -438. The three branches cover every value, so posting stops only once the scroller has
     * finished.
     */
    private void updateLayout() {
        boolean needsUpdate = false;
        float translationY = 0;

        if (mScroller.computeScrollOffset()) {
            translationY = mScroller.getCurrY();
            int flexibleSpace = mFlexibleSpaceHeight - mTabHeight;
            if (-flexibleSpace <= translationY && translationY <= 0) {
                needsUpdate = true;
            } else if (translationY < -flexibleSpace) {
                translationY = -flexibleSpace;
                needsUpdate = true;
            } else if (0 < translationY) {
                translationY = 0;
                needsUpdate = true;
            }
        }

        if (needsUpdate) {
            updateFlexibleSpace(translationY);
            // A fresh Handler on the main thread queues the next step after the current frame, so
            // the fling animates instead of jumping.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    updateLayout();
                }
            });
        }
    }

    /**
     * Gets the fragment the CacheFragmentStatePagerAdapter cached for the current page. It is null
     * when that page has not been created yet.
     */
    private Fragment getCurrentFragment() {
        return mPagerAdapter.getItemAt(mPager.getCurrentItem());
    }

    /**
     * Looks up the view with id scroll in the current page. The interception listener treats a
     * null result as "nothing to coordinate with" and does not intercept.
     */
    private Scrollable getCurrentScrollable() {
        Fragment fragment = getCurrentFragment();
        if (fragment == null) {
            return null;
        }
        View view = fragment.getView();
        if (view == null) {
            return null;
        }
        return (Scrollable) view.findViewById(R.id.scroll);
    }

    /**
     * Re-applies the container's current translation, used after layout changes so the list offset
     * and header scale stay in step with it.
     */
    private void updateFlexibleSpace() {
        updateFlexibleSpace(ViewHelper.getTranslationY(mInterceptionLayout));
    }

    /**
     * Applies one vertical position to the container and the views tied to it. mListView gets
     * -translationY/2 clamped into [-listHeight, 0]; for translationY -400 the value is 200, which
     * the clamp cuts to 0. The header's pivot is its top edge, and its scale is reset to 1 on
     * every call.
     */
    private void updateFlexibleSpace(float translationY) {
        ViewHelper.setTranslationY(mInterceptionLayout, translationY);
        int minOverlayTransitionY = 0 - mListView.getHeight();
        ViewHelper.setTranslationY(mListView, ScrollUtils.getFloat(-translationY / 2, minOverlayTransitionY, 0));
        float flexibleRange = mFlexibleSpaceHeight + 0;
        float scaleX = 1;
        float scaleY = 1;

        ViewHelper.setPivotY(mHeaderLayout, 0);
        ViewHelper.setScaleX(mHeaderLayout, scaleX);
        ViewHelper.setScaleY(mHeaderLayout, scaleY);
    }

    /**
     * Decides when vertical drags move the container instead of the inner list. It also tracks
     * velocity so that releasing the finger continues as a fling.
     */
    private TouchInterceptionFrameLayout.TouchInterceptionListener mInterceptionListener = new TouchInterceptionFrameLayout.TouchInterceptionListener() {
        @Override
        public boolean shouldInterceptTouchEvent(MotionEvent ev, boolean moving, float diffX, float diffY) {
            // Before any vertical movement this gesture, a move that is past the slop and wider
            // than it is tall goes uncaptured, leaving the swipe to the pager.
            if (!mScrolled && (mSlop < Math.abs(diffX)) && (Math.abs(diffY) < Math.abs(diffX))) {
                // Horizontal scroll is maybe handled by ViewPager
                return false;
            }

            // Without a page list there is nothing to hand the scroll back to, so the flags are
            // cleared and the event passes through.
            Scrollable scrollable = getCurrentScrollable();
            if (scrollable == null) {
                mScrolled = false;
                mCanScrollUp = false;
                return false;
            }

            // If interceptionLayout can move, it should intercept.
            // And once it begins to move, horizontal scroll shouldn't work any longer.
            int flexibleSpace = mFlexibleSpaceHeight - mTabHeight;
            int translationY = (int) ViewHelper.getTranslationY(mInterceptionLayout);
            // diffY > 0 means the finger moves down, which pulls the container back toward
            // translation 0. diffY < 0 means the finger moves up, collapsing the container.
            boolean scrollingUp = 0 < diffY;
            boolean scrollingDown = diffY < 0;
            mScrolled = false;
            mCanScrollUp = false;
            // Fully expanded with the list at its top is the only resting state in which
            // pull-to-refresh may begin.
            if (translationY == 0 && scrollable.getCurrentScrollY() == 0) {
                mCanScrollUp = true;
            }
            if (scrollingUp) {
                // A downward drag grabs the container only while it is partly collapsed and the
                // list is already at its top; otherwise the list scrolls back first.
                if (translationY < 0 && scrollable.getCurrentScrollY() == 0 ) {
                    mScrolled = true;
                    mCanScrollUp = true;
                    return true;
                }
            } else if (scrollingDown) {
                // An upward drag grabs the container until it reaches -flexibleSpace; after that
                // the list scrolls on its own.
                if (-flexibleSpace < translationY) {
                    mScrolled = true;
                    mCanScrollUp = true;
                    return true;
                }
            }
            // Any other case, including diffY of 0, leaves the event to the list.
            return false;
        }

        @Override
        public void onDownMotionEvent(MotionEvent ev) {
            // A new touch stops any running fling, so the container follows the finger from its
            // current position. The velocity tracker is created once and then cleared for reuse.
            mActivePointerId = ev.getPointerId(0);
            mScroller.forceFinished(true);
            if (mVelocityTracker == null) {
                mVelocityTracker = VelocityTracker.obtain();
            } else {
                mVelocityTracker.clear();
            }
            mBaseTranslationY = ViewHelper.getTranslationY(mInterceptionLayout);
            mVelocityTracker.addMovement(ev);
        }

        @Override
        public void onMoveMotionEvent(MotionEvent ev, float diffX, float diffY) {
            final int flexibleSpace = mFlexibleSpaceHeight - mTabHeight;
            // Adds the move delta to the current translation and clamps it. For example, -100 plus
            // -50 gives -150, while -420 plus -50 gives -470, which is clamped to -438 when the
            // flexible space is 438.
            float translationY = ScrollUtils.getFloat(ViewHelper.getTranslationY(mInterceptionLayout) + diffY, -flexibleSpace, 0);
            // Copies the event without its history and offsets it by how far the container has
            // moved since the down event. The tracker then measures the container's motion rather
            // than the raw finger position.
            MotionEvent e = MotionEvent.obtainNoHistory(ev);
            e.offsetLocation(0, translationY - mBaseTranslationY);
            mVelocityTracker.addMovement(e);
            updateFlexibleSpace(translationY);
        }

        @Override
        public void onUpOrCancelMotionEvent(MotionEvent ev) {
            // Runs only once a down event has created the tracker, so a stray up with no matching
            // down does nothing.
            if (mVelocityTracker != null) {
                mScrolled = false;
                mCanScrollUp = false;
                // Velocity in pixels per second, capped at the system's maximum fling speed.
                mVelocityTracker.computeCurrentVelocity(1000, mMaximumVelocity);
                int velocityY = (int) mVelocityTracker.getYVelocity(mActivePointerId);
                mActivePointerId = INVALID_POINTER;
                mScroller.forceFinished(true);
                int baseTranslationY = (int) ViewHelper.getTranslationY(mInterceptionLayout);
                int minY = -(mFlexibleSpaceHeight - mTabHeight);
                int maxY = 0;
                // Flings from the current translation with the release velocity, bounded to [minY,
                // 0] on Y and fixed on X. The posted updateLayout then animates it.
                mScroller.fling(0, baseTranslationY, 0, velocityY, 0, 0, minY, maxY);
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        updateLayout();
                    }
                });
            }
        }
    };

    @Override
    protected void initViews() {

        ptrFrameLayout = (PtrFrameLayout) findViewById(R.id.store_house_ptr_frame);
        // Lets horizontal pager swipes pass without starting a pull-to-refresh.
        ptrFrameLayout.disableWhenHorizontalMove(true);
        PFClassicRefreshHeader header = new PFClassicRefreshHeader(this);
        ptrFrameLayout.setHeaderView(header);
        // The same header view is both the refresh header and a UI handler, so it reacts to the
        // pull progress.
        ptrFrameLayout.addPtrUIHandler(header);

        mDialFooter = (PFDialFooter) findViewById(R.id.nav_footer);
        mAttentionFooter = (PFAttentionFooter) findViewById(R.id.attention_footer);
        mHeaderLayout = (PFHeader) findViewById(R.id.chatlist_header);
        // Other users' screens label the right button "更多" (More), but it stays hidden until
        // caculateFriendShip shows it.
        if (!isSelf) {
            mHeaderLayout.getmRightBtn().setText("更多");
            mHeaderLayout.getmRightBtn().setVisibility(View.GONE);
        }
        // The title starts from the intent's nickname; the profile reply replaces it.
        mHeaderLayout.setDefaultTitle(userName, "");
        mHeaderLayout.setListener(this);
        mListView = (StaticListView) findViewById(R.id.chatlist_listview);

        //创建一个"假"的list item
        mPhotoLayout = new LinearLayout(this);
        mPhotoLayout.setPadding((int) getResources().getDimension(R.dimen.dp_8), 0,(int) getResources().getDimension(R.dimen.dp_8), 0);
        int albumH = getWindowManager().getDefaultDisplay().getWidth() / 4;
        mPhotoLayout.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, albumH));
        PhotoCell cell = new PhotoCell(this);
        mPhotoLayout.addView(cell);
        cell.setMode(PhotoCell.Mode.Normal);
        cell.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The holder is stored as the tag, so getView can reach the PhotoCell. Its click listener
        // opens the photo detail screen at the tapped index.
        PhotoItemHolder photoItemHolder = new PhotoItemHolder();
        mPhotoLayout.setTag(photoItemHolder);
        photoItemHolder.photoCell = cell;
        cell.setOnItemClickListener(photoItemHolder.itemClickListener);

        // A one-page pager with the indicator hidden stands in until the teacher reply decides the
        // layout; updateInfoCell then replaces it.
        mPagerAdapter = new GoogleMusicAdapter(getSupportFragmentManager());
        mPager = (ViewPager) findViewById(R.id.pager);
        mPager.setAdapter(mPagerAdapter);
        TabPageIndicator indicator = (TabPageIndicator) findViewById(R.id.indicator);
        indicator.setVisibility(View.GONE);

    }

    /**
     * Reveals the pager below the flexible space and resizes the container to match the current
     * mFlexibleSpaceHeight. It then rebuilds the pager: a two-tab TeacherAdapter with a visible
     * indicator for teachers, or a single hidden-tab page otherwise. It runs after every completed
     * reply, so each run creates fresh pages.
     */
    public void updateInfoCell() {
        // The top padding equals the flexible space, so the pages begin exactly where the
        // collapsible area ends.
        findViewById(R.id.pager_wrapper).setPadding(0, mFlexibleSpaceHeight, 0, 0);
        findViewById(R.id.pager_wrapper).setVisibility(View.VISIBLE);

        // Uses the same resize-after-layout step as onCreate, now with the flexible space that the
        // replies adjusted.
        ScrollUtils.addOnGlobalLayoutListener(mInterceptionLayout, new Runnable() {
            @Override
            public void run() {
                final FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mInterceptionLayout.getLayoutParams();
                final int newHeight = getScreenHeight() + mFlexibleSpaceHeight;
                if (newHeight != lp.height) {
                    lp.height = newHeight;
                    mInterceptionLayout.requestLayout();
                }
                mInterceptionLayout.requestLayout();

                updateFlexibleSpace();
            }
        });


        // Only reached after onRequestSuccess has found isTeacher non-null, since that is the only
        // path that schedules this method.
        if (isTeacher) {
            mPagerAdapter = new TeacherAdapter(getSupportFragmentManager());
            mPager = (ViewPager) findViewById(R.id.pager);
            mPager.setAdapter(mPagerAdapter);
            final TabPageIndicator indicator = (TabPageIndicator) findViewById(R.id.indicator);
            // Opens on defaultPage, which is 1 at first and then the last page a non-self viewer
            // selected.
            indicator.setViewPager(mPager, defaultPage);
            indicator.setVisibility(View.VISIBLE);
            indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int i, float v, int i2) {

                }

                @Override
                public void onPageSelected(int position) {

                    // For other users, page 0 shows the follow/block footer and page 1 shows the
                    // dial footer; one's own profile shows neither.
                    if (isSelf) {
                        mAttentionFooter.setVisibility(View.GONE);
                        mDialFooter.setVisibility(View.GONE);

                    } else {
                        defaultPage = position;
                        if (position == 0) {
                            mAttentionFooter.setVisibility(View.VISIBLE);
                            mDialFooter.setVisibility(View.GONE);
                        } else if (position == 1) {
                            mAttentionFooter.setVisibility(View.GONE);
                            mDialFooter.setVisibility(View.VISIBLE);
                        }
                    }
                }

                @Override
                public void onPageScrollStateChanged(int i) {

                }
            });
        } else {
            mPagerAdapter = new GoogleMusicAdapter(getSupportFragmentManager());
            mPager = (ViewPager) findViewById(R.id.pager);
            mPager.setAdapter(mPagerAdapter);
            final TabPageIndicator indicator = (TabPageIndicator) findViewById(R.id.indicator);
            indicator.setVisibility(View.GONE);
        }
    }

    @Override
    protected void initEvents() {
        // mListView holds the photo row and, for teachers with a video link, a second row.
        mAdapter = new InfoAdapter();
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Row 1 exists only when the teacher has a video link, as getCount ensures;
                // tapping it opens that link in the in-app web view.
                if (position == 1 && teacher != null && !TextUtils.isEmpty(teacher.video_link)) {
                    String url = teacher.video_link;
                    startActivity(WebViewActivity.createActivity(PersonalInfoActivity.this, url));
                }

            }
        });

        Log.i(TAG, "initEvents");
        mLoginReceiver = new LoginReceiver();
        // Listens for the login broadcast and reloads permissions; onDestroy unregisters it.
        registerReceiver(mLoginReceiver, new IntentFilter("NOTIFICATION_USER_LOG_IN"));

        // 初始刷新
        ptrFrameLayout.setPtrHandler(new PtrHandler() {
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout ptrFrameLayout, View view, View view1) {
                // Refresh starts only in the state shouldInterceptTouchEvent allowed, so a pull
                // does not fight with the scroll of the container or the list.
                return (mCanScrollUp);
            }

            @Override
            public void onRefreshBegin(final PtrFrameLayout ptrFrameLayout) {
                // Sends all content requests and the permission request. Each reply calls
                // refreshComplete on its own once isTeacher is known, or on failure.
                loadContacts();
                loadPermission();
            }
        });

        // The first load goes through the same PtrHandler path as a manual pull, triggered 300 ms
        // after initEvents.
        ptrFrameLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                ptrFrameLayout.autoRefresh(true);
            }
        }, 300);
    }

    @Override
    protected void onDestroy() {
        // Unregistering here balances the registerReceiver in initEvents.
        unregisterReceiver(mLoginReceiver);
        // Removes any pending updateInfoCell, so it does not run against a destroyed activity.
        mHandler.removeCallbacks(mUpdateInfoCellRunable);
        mHandler = null;
        super.onDestroy();
    }

    //************************************************
    //Mark - Trigger
    //************************************************
    private void loadContacts() {
        String url = PFInterface.userProfileUrl(userId);
        putNetworkTask(RoboSpiceManager.getInstance().startGetRequest(this, url, 74, "freshRequestTag", 0, this));


        url = PFInterface.giftSummaryUrl(userId);
        putNetworkTask(RoboSpiceManager.getInstance().startGetRequest(this, url, 74, "loadRequestTag", 0, this));

        if (showTeacher) {
            url = PFInterface.teacherSummary(userId);
            putNetworkTask(RoboSpiceManager.getInstance().startGetRequest(this, url, 74, "fourthRequestTag", 0, this));
        }

    }

    /**
     * When logged in, requests the call permission between the logged-in user and userId under
     * "otherRequestTag". Otherwise it refreshes the footer straight away from whatever permission
     * is held, which is zero states when permission is null.
     */
    private void loadPermission() {
        if (AccountInfoManager.sharedManager().isUserLogined()) {
            String url = PFInterface.callPermissionUrl(AccountInfoManager.sharedManager().loginUserId(), userId);
            putNetworkTask(RoboSpiceManager.getInstance().startGetRequest(this, url, false, "otherRequestTag", 0, this));
        } else {
            caculateFriendShip();
        }
    }

    @Override
    public void onLeftClicked() {
        finish();
    }

    /**
     * Requires login. On one's own profile it opens the editor with the current profile, and a
     * successful edit reloads via REQUEST_EDIT; for others it shows the relationship action sheet.
     */
    @Override
    public void onRightClicked() {
        if (!checkLogined()) {
            return;
        }
        if (isSelf) {
            startActivityForResult(PFEditInfoActivity.createActivity(this, userId, userName, data), REQUEST_EDIT);
        } else {
            if (permission != null) {
                actionSelecte(permission.friendship);
            } else {
                actionSelecte(null);
            }

        }

    }

    /**
     * Picks the action sheet from the relationship. With no data it offers only block. Block state
     * 1 or 3 (the logged-in user blocked the other) offers only unblock. Otherwise follow state 0
     * or 2 offers block, and 1 or 3 offers unfollow and block. For example, block state 2 (only
     * the other side blocked) falls through to the follow-state branch. Blocking always goes
     * through a confirm dialog; unblock and unfollow do not.
     */
    private void actionSelecte(Friendship friendship) {
        // Applies the ActionSheet style to the activity theme before a sheet is built.
        setTheme(R.style.ActionSheetStyleIOS7);
        if (friendship == null) {

            ActionSheet.createBuilder(this, getSupportFragmentManager())
                    .setCancelButtonTitle("取消")
                    .setOtherButtonTitles("拉黑")
                    .setCancelableOnTouchOutside(true)
                    .setListener(new ActionSheet.ActionSheetListener() {
                        @Override
                        public void onDismiss(ActionSheet actionSheet, boolean isCancel) {
                        }

                        @Override
                        public void onOtherButtonClick(ActionSheet actionSheet, int index) {
                            switch (index) {
                                case 0:
                                    showAlertDialog("提示", "拉黑后不再接收对方发来的消息, 在\"设置->黑名单\" 中可解除,确定拉黑?", new OnEnsureListener() {
                                        @Override
                                        public void ensure(boolean sure) {
                                            if (sure) {
                                                blackfyWithUserid(userId);
                                            }
                                        }
                                    });
                                    break;
                            }
                        }
                    }).show();
        } else {
            int blackState = friendship.getBlackState();
            // 1 and 3 are the block states in which the logged-in user is the blocker, so
            // unblocking is the only action offered.
            if (blackState == 1 || blackState == 3) {
                ActionSheet.createBuilder(this, getSupportFragmentManager())
                        .setCancelButtonTitle("取消")
                        .setOtherButtonTitles("取消拉黑")
                        .setCancelableOnTouchOutside(true)
                        .setListener(new ActionSheet.ActionSheetListener() {
                            @Override
                            public void onDismiss(ActionSheet actionSheet, boolean isCancel) {
                            }

                            @Override
                            public void onOtherButtonClick(ActionSheet actionSheet, int index) {
                                switch (index) {
                                    case 0:
                                        unblackUserId(userId);
                                        break;

                                }
                            }
                        }).show();
            } else {
                // With follow state 0 (no relation) or 2 (only a fan), there is nothing to
                // unfollow, so block is the only action.
                int state = friendship.getFollowState();
                switch (state) {
                    case 0:
                    case 2:
                        ActionSheet.createBuilder(this, getSupportFragmentManager())
                                .setCancelButtonTitle("取消")
                                .setOtherButtonTitles("拉黑")
                                .setCancelableOnTouchOutside(true)
                                .setListener(new ActionSheet.ActionSheetListener() {
                                    @Override
                                    public void onDismiss(ActionSheet actionSheet, boolean isCancel) {
                                    }

                                    @Override
                                    public void onOtherButtonClick(ActionSheet actionSheet, int index) {
                                        switch (index) {
                                            case 0:
                                                showAlertDialog("提示", "拉黑后不再接收对方发来的消息, 在\"设置->黑名单\" 中可解除,确定拉黑?", new OnEnsureListener() {
                                                    @Override
                                                    public void ensure(boolean sure) {
                                                        if (sure) {
                                                            blackfyWithUserid(userId);
                                                        }
                                                    }
                                                });
                                                break;
                                        }
                                    }
                                }).show();
                        break;
                    case 1:
                    // With follow state 1 or 3, the logged-in user follows the other, so index 0
                    // is unfollow and index 1 is block.
                    case 3:
                        ActionSheet.createBuilder(this, getSupportFragmentManager())
                                .setCancelButtonTitle("取消")
                                .setOtherButtonTitles("取消关注", "拉黑")
                                .setCancelableOnTouchOutside(true)
                                .setListener(new ActionSheet.ActionSheetListener() {
                                    @Override
                                    public void onDismiss(ActionSheet actionSheet, boolean isCancel) {
                                    }

                                    @Override
                                    public void onOtherButtonClick(ActionSheet actionSheet, int index) {
                                        switch (index) {
                                            case 0:
                                                cancelAttentionWithUserId(userId);
                                                break;
                                            case 1:
                                                showAlertDialog("提示", "拉黑后不再接收对方发来的消息, 在设置->黑名单 中可解除,确定拉黑?", new OnEnsureListener() {
                                                    @Override
                                                    public void ensure(boolean sure) {
                                                        if (sure) {
                                                            blackfyWithUserid(userId);
                                                        }
                                                    }
                                                });
                                                break;
                                        }
                                    }
                                }).show();
                        break;
                }
            }

        }

    }

    /**
     * When nobody is logged in, opens the phone login screen and returns false so the caller
     * stops.
     */
    boolean checkLogined() {
        if (AccountInfoManager.sharedManager().isUserLogined()) {
            return true;
        } else {
            startActivity(PFPhoneLoginActivity.class);
            return false;
        }
    }

    /**
     * Opens a chat keyed by the other user's voip_account. It dereferences permission.userRonglian
     * and data, so both replies must have arrived. It is reached from the attention footer that
     * caculateFriendShip sets up.
     */
    private void chatWithUserId(int userId) {
        if (checkLogined()) {
            Intent intent = new Intent(this, PFChatActivity.class);
            intent.putExtra("groupId", permission.userRonglian.voip_account);
            intent.putExtra("userdata", PFChatActivity.sortUserData(userId, data.portrait, data.nickname, permission.userRonglian.voip_account));
            intent.putExtra("activityId", PersonalInfoActivity.class.getName());
            startActivity(intent);
        }
    }

    /**
     * POSTs {userId: logged-in id, toUserId} to the unblock endpoint under "gradeRequestTag". The
     * loading dialog is dismissed by that tag's success handler or by onRequestFailed.
     */
    private void unblackUserId(int toUserId) {
        String url = PFInterface.friendshipUnBlackUrl();
        JSONObject object = new JSONObject();
        try {
            object.put("userId", AccountInfoManager.sharedManager().loginUserId());
            object.put("toUserId", toUserId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        showLoadingDialog("加载中");
        putNetworkTask(RoboSpiceManager.getInstance().startPostRequest(this, url, object.toString(), "gradeRequestTag", this));
    }

    /**
     * After a login check, POSTs the same body shape to the follow endpoint under
     * "acceptRequestTag".
     */
    private void payAttentionWithUserId(int userId) {
        if (checkLogined()) {
            String url = PFInterface.friendshipFollowUrl();
            JSONObject object = new JSONObject();
            try {
                object.put("userId", AccountInfoManager.sharedManager().loginUserId());
                object.put("toUserId", userId);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            showLoadingDialog("加载中");
            putNetworkTask(RoboSpiceManager.getInstance().startPostRequest(this, url, object.toString(), "acceptRequestTag", this));
        }
    }

    /**
     * After a login check, POSTs to the unfollow endpoint under "cancelRequestTag".
     */
    private void cancelAttentionWithUserId(int userId) {
        if (checkLogined()) {
            String url = PFInterface.friendshipUnFollowUrl();
            JSONObject object = new JSONObject();
            try {
                object.put("userId", AccountInfoManager.sharedManager().loginUserId());
                object.put("toUserId", userId);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            showLoadingDialog("加载中");
            putNetworkTask(RoboSpiceManager.getInstance().startPostRequest(this, url, object.toString(), "cancelRequestTag", this));
        }
    }

    /**
     * After a login check, POSTs to the block endpoint under "renewalRequestTag", showing "拉黑中"
     * while it runs.
     */
    private void blackfyWithUserid(int userId) {
        if (checkLogined()) {
            String url = PFInterface.friendshipBlackUrl();
            JSONObject object = new JSONObject();
            try {
                object.put("userId", AccountInfoManager.sharedManager().loginUserId());
                object.put("toUserId", userId);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            showLoadingDialog("拉黑中");
            putNetworkTask(RoboSpiceManager.getInstance().startPostRequest(this, url, object.toString(), "renewalRequestTag", this));
        }
    }

    /**
     * Rows for the list under the header. Row 0 is always the prebuilt photo view. Row 1, labelled
     * "动态", exists only when the user is a teacher with a non-empty video link. Position and view
     * type are the same number, so each row keeps its own recycled view.
     */
    class InfoAdapter extends BaseAdapter {
        static final int rowCount = 2;
        static final int typeCount = 2;
        final int TYPE_PHOTO = 0;
        final int TYPE_VIDEO = 1;
        LayoutInflater mInflater;

        public InfoAdapter() {
            mInflater = LayoutInflater.from(getApplicationContext());
        }

        @Override
        public int getCount() {
            // For example, a teacher with a video link gives 2 - 0 = 2 rows, and any other user
            // gives 2 - 1 = 1.
            return rowCount - ((isTeacher != null && isTeacher && teacher != null && !TextUtils.isEmpty(teacher.video_link)) ? 0 : 1);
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
        public int getItemViewType(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            return typeCount;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            PhotoItemHolder photoItemHolder = null;
            PersonItemHolder iconItemHolder = null;

            int type = getItemViewType(position);
            // An untagged view is treated as new. Row 0 always returns mPhotoLayout, and row 1
            // inflates and tags a fresh layout.
            if (convertView == null || convertView.getTag() == null) {
                switch (type) {
                    case TYPE_PHOTO:
                        // On this path photoItemHolder stays null, so the album block below is
                        // skipped; it runs when mPhotoLayout, which carries a tag, comes back as
                        // convertView.
                        convertView = mPhotoLayout;
                        break;
                    case TYPE_VIDEO:
                        convertView = mInflater.inflate(R.layout.list_iconitem_personal, null);
                        iconItemHolder = new PersonItemHolder();
                        convertView.setTag(iconItemHolder);
                        iconItemHolder.title = (TextView) convertView.findViewById(R.id.title);
                        iconItemHolder.subTitle = (TextView) convertView.findViewById(R.id.subtitle);
                        iconItemHolder.photo = (ImageView) convertView.findViewById(R.id.photo);
                        break;

                }

            } else {

                switch (type) {
                    case TYPE_PHOTO:
                        photoItemHolder = (PhotoItemHolder) convertView.getTag();
                        break;
                    case TYPE_VIDEO:
                        iconItemHolder = (PersonItemHolder) convertView.getTag();
                        break;
                }
            }

            switch (type) {
                case TYPE_PHOTO:
                    // Loads the album when the profile is present and the cell is empty, or, for
                    // one's own profile, when the stored album string differs from the cell's (for
                    // example after editing). With a 1080-px screen, 6 photos give a height of 540
                    // and 3 photos give 270. The flexible space becomes that height plus dp_56
                    // when the video row is shown, for example 540 + 168 = 708.
                    if (data != null && photoItemHolder != null
                            && (photoItemHolder.photoCell.getAttachments() == null
                            || (isSelf && !photoItemHolder.photoCell.getAttachmentsString().equalsIgnoreCase(data.album)))) {
                        String[] albums = data.album.split(",");
                        AbsListView.LayoutParams params = (AbsListView.LayoutParams) convertView.getLayoutParams();
                        if (albums.length > 4) {
                            params.height = getWindowManager().getDefaultDisplay().getWidth() / 2;
                        } else {
                            params.height = getWindowManager().getDefaultDisplay().getWidth() / 4;
                        }
                        mFlexibleSpaceHeight = params.height + ((isTeacher != null && isTeacher && teacher != null && !TextUtils.isEmpty(teacher.video_link)) ? (int) getResources().getDimension(R.dimen.dp_56) : 0);
                        photoItemHolder.photoCell.setAttachmentsWithStrngs(albums);
                    }

                    break;
                case TYPE_VIDEO:

                    // The row hides until the profile has loaded. Its subtitle colour 0 is fully
                    // transparent in ARGB.
                    if (data != null) {
                        iconItemHolder.title.setText("动态");
                        iconItemHolder.subTitle.setTextColor(0);
                        iconItemHolder.title.setTypeface(Typeface.DEFAULT);
                        iconItemHolder.title.setTextColor(getResources().getColor(R.color.black_deep));
                        if (iconItemHolder.photo != null) {
                            iconItemHolder.photo.setImageResource(R.drawable.icon_dongtai);
                        }
                        convertView.setVisibility(View.VISIBLE);
                    } else {
                        convertView.setVisibility(View.GONE);
                    }
                    // Records the fixed dp_56 row height each time this row is bound.
                    mListCellHight = (int) getResources().getDimension(R.dimen.dp_56);
                    break;
            }

            return convertView;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Position 0 opens this user's works screen.
        switch (position) {
            case 0: {
                startActivity(PFWorksActivity.createActivity(this, userId, userName));
                break;

            }

        }
    }

    public static final int REQUEST_EDIT = 20;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case REQUEST_EDIT:
                // Only the profile-side requests are repeated after an edit; permission is left as
                // it was.
                if (resultCode == RESULT_OK) {
                    loadContacts();
                }
                break;
        }
    }


    /**
     * Parses every reply as JSON. A non-zero errorCode is handed to onRequestFailed and returns
     * early, while a parse error also goes to onRequestFailed but still reaches the shared tail.
     * The tail completes the refresh only once isTeacher is known and the reply is not a pre-cache
     * one, so nothing else ends the refresh until the teacher reply has arrived.
     */
    @Override
    public void onRequestSuccess(RoboSpiceInstance request, String msg, String url) {
        Log.i(TAG, msg);
        try {
            JSONObject object = new JSONObject(msg);
            int errorCode = object.optInt("errorCode");
            if (errorCode != 0) {
                Log.i(TAG, "errorDetail");
                onRequestFailed(request, url);
                return;
            } else {
                //json解析
                if (request.getTag().equalsIgnoreCase("freshRequestTag")) {
                    Gson gson = new Gson();
                    if (!object.isNull("user")) {
                        Bean list = gson.fromJson(object.optJSONObject("user").toString(), new TypeToken<Bean>() {
                        }.getType());
                        if (mPage.page == 0) {

                        } else {

                        }
                        userName = list.nickname;
                        mHeaderLayout.setDefaultTitle(userName, "");
                        data = list;
                        if (isSelf)
                            mHeaderLayout.getmRightBtn().setText("编辑");
                    }

                }
                // Stores the gift list read from the "gifts" array; a missing array leaves the
                // previous list in place.
                if (request.getTag().equalsIgnoreCase("loadRequestTag")) {
                    Gson gson = new Gson();
                    if (!object.isNull("gifts")) {
                        ArrayList<FlowerBean> list = gson.fromJson(object.optJSONArray("gifts").toString(), new TypeToken<ArrayList<FlowerBean>>() {
                        }.getType());
                        if (mPage.page == 0) {

                        } else {

                        }
                        gifts = list;
                    }
                }

                // The logged-in user may have changed since onCreate, so isSelf is recomputed
                // here. The whole reply is parsed as a Permission, but only when it carries
                // "userRonglian".
                if (request.getTag().equals("otherRequestTag")) {
                    isSelf = userId == AccountInfoManager.sharedManager().loginUserId();
                    if (isSelf)
                        mHeaderLayout.getmRightBtn().setText("编辑");
                    Gson gson = new Gson();
                    if (!object.isNull("userRonglian")) {

                        Permission rong = gson.fromJson(object.toString(), new TypeToken<Permission>() {
                        }.getType());
                        permission = rong;
                        Log.i(TAG, object.toString());
                        caculateFriendShip();
                    }
                }
                // The first teacher reply sets isTeacher. With a teacher, other viewers get the
                // dial footer with the teacher's phone, and a missing video link removes dp_56
                // from the flexible space because InfoAdapter drops the video row. Without a
                // teacher the same dp_56 is removed, for example 438 becomes 270.
                if (request.getTag().equals("fourthRequestTag")) {
                    if (!object.isNull("teacher")) {
                        if (isTeacher == null) {
                            isTeacher = true;
                            Gson gson = new Gson();
                            teacher = gson.fromJson(object.optJSONObject("teacher").toString(), new TypeToken<Teacher>() {
                            }.getType());
                            if (!isSelf) {
                                mDialFooter.setVisibility(View.VISIBLE);
                                mDialFooter.setPhone(teacher.phone);
                                mDialFooter.setListener(this);
                                mDialFooter.setMeetVisibility(View.GONE);
                            }

                            if (TextUtils.isEmpty(teacher.video_link)) {
                                mFlexibleSpaceHeight -= (int) getResources().getDimension(R.dimen.dp_56);
                            }

                        }
                    } else {
                        if (isTeacher == null) {
                            isTeacher = false;
                            mFlexibleSpaceHeight -= (int) getResources().getDimension(R.dimen.dp_56);
                        }
                    }
                }

                // optString returns the nested "friendship" object as JSON text, which Gson
                // parses. The broadcast carries toUserId, so other screens can drop this user from
                // their follow lists.
                if (request.getTag().equals("cancelRequestTag")) {
                    Gson gson = new Gson();
                    permission.friendship = gson.fromJson(object.optString("friendship"), Friendship.class);
                    caculateFriendShip();
                    dismissLoadingDialog();
                    showCustomToast("已经取消关注");
                    Intent intent = new Intent("NOTIFICATION_FOLLOW_DELETE");
                    intent.putExtra("toUserId", userId);
                    sendBroadcast(intent);
                }

                if (request.getTag().equals("acceptRequestTag")) {
                    Gson gson = new Gson();
                    // Follow and block can run before any permission reply, so an empty Permission
                    // is created to hold the new relationship.
                    if (permission == null) {
                        permission = new Permission();
                    }
                    permission.friendship = gson.fromJson(object.optString("friendship"), Friendship.class);
                    caculateFriendShip();
                    dismissLoadingDialog();
                    showCustomToast("关注成功");
                    sendBroadcast(new Intent("NOTIFICATION_FOLLOW_ADD"));
                }
                if (request.getTag().equals("renewalRequestTag")) {
                    Gson gson = new Gson();
                    if (permission == null) {
                        permission = new Permission();
                    }
                    permission.friendship = gson.fromJson(object.optString("friendship"), Friendship.class);
                    caculateFriendShip();
                    dismissLoadingDialog();
                    showCustomToast("已经拉黑");
                    sendBroadcast(new Intent("NOTIFICATION_BLACK_ADD"));
                }
                // Unblock replaces the relationship, refreshes the footer, and broadcasts which
                // user was unblocked.
                if (request.getTag().equals("gradeRequestTag")) {
                    Gson gson = new Gson();
                    permission.friendship = gson.fromJson(object.optString("friendship"), Friendship.class);
                    caculateFriendShip();
                    dismissLoadingDialog();
                    showCustomToast("解除成功");
                    Intent intent = new Intent("NOTIFICATION_BLACK_DELETE");
                    intent.putExtra("toUserId", userId);
                    sendBroadcast(intent);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            onRequestFailed(request, url);
        }

        // Once isTeacher is known, every non-pre-cache reply redraws the list, ends the
        // pull-to-refresh and schedules updateInfoCell 200 ms later.
        if (isTeacher == null) {

        } else {
            if (!request.isPreCache()) {
                mAdapter.notifyDataSetChanged();
                ptrFrameLayout.refreshComplete();
                mHandler.postDelayed(mUpdateInfoCellRunable, 200);
            } else {

            }
        }
    }

    /**
     * Shows the error toast on the UI thread. It always redraws the list and ends the refresh,
     * whatever the value of isTeacher, so a failed request does not leave the refresh spinning.
     */
    @Override
    public void onRequestFailed(RoboSpiceInstance request, String url) {
        Log.i(TAG, url);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissLoadingDialog();
                showCustomToast("网络请求失败，请稍后重试");
            }
        });

        mAdapter.notifyDataSetChanged();
        ptrFrameLayout.refreshComplete();
    }

    /**
     * Turns the held relationship into follow and block numbers, using 0 for both when permission
     * or its friendship is missing. For other users it shows the attention footer, connects its
     * buttons to follow, chat and unblock, and reveals the right header button.
     */
    private void caculateFriendShip() {
        int state = 0;
        int blackState = 0;
        if (permission != null && permission.friendship != null) {
            state = permission.friendship.getFollowState();
            blackState = permission.friendship.getBlackState();
        }
        mAttentionFooter.setFollowAndBlackState(blackState, state);

        if (!isSelf) {
            mAttentionFooter.setVisibility(View.VISIBLE);
            mAttentionFooter.setListener(new PFAttentionFooter.AttentionListener() {
                @Override
                public void onMeet() {
                    payAttentionWithUserId(userId);
                }

                @Override
                public void onPhone() {
                    chatWithUserId(userId);
                }

                @Override
                public void onUnblack() {
                    unblackUserId(userId);
                }
            });
            mHeaderLayout.getmRightBtn().setVisibility(View.VISIBLE);

        }
    }

    @Override
    public void onMeet() {
    }

    /**
     * Called by the dial footer; it dials the teacher's phone.
     */
    @Override
    public void onPhone() {
        phone();
    }

    /**
     * ACTION_CALL dials immediately and on Android needs the CALL_PHONE permission. When there is
     * no teacher or phone, a failure toast is shown instead.
     */
    private void phone() {
        String phone = null;
        if (teacher != null) {
            phone = teacher.phone;
        }

        if (phone != null) {
            Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phone));
            startActivity(intent);
        } else {
            showCustomToast("请求失败，请稍后重试");
        }

    }

    /**
     * The fragment lists report scroll events here, but container movement is driven by
     * mInterceptionListener, so these callbacks do nothing.
     */
    @Override
    public void onScrollChanged(int i, boolean b, boolean b2) {

    }

    @Override
    public void onDownMotionEvent() {

    }

    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {

    }

    /**
     * Profile fields mapped by Gson from the "user" object, all kept as strings. It is Parcelable
     * so it can be passed to PFEditInfoActivity. writeToParcel and the Parcel constructor must
     * read and write the fields in the same order.
     */
    public static class Bean implements Parcelable {
        String id;
        String nickname;
        String gender;
        String birthday;
        String portrait;
        String album;
        String tags;
        String description;
        String description_audio;
        String super_vip;
        String vip_expire;
        String call_price;
        String city;

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.id);
            dest.writeString(this.nickname);
            dest.writeString(this.gender);
            dest.writeString(this.birthday);
            dest.writeString(this.portrait);
            dest.writeString(this.album);
            dest.writeString(this.tags);
            dest.writeString(this.description);
            dest.writeString(this.description_audio);
            dest.writeString(this.super_vip);
            dest.writeString(this.vip_expire);
            dest.writeString(this.call_price);
            dest.writeString(this.city);
        }

        public Bean() {
        }

        private Bean(Parcel in) {
            this.id = in.readString();
            this.nickname = in.readString();
            this.gender = in.readString();
            this.birthday = in.readString();
            this.portrait = in.readString();
            this.album = in.readString();
            this.tags = in.readString();
            this.description = in.readString();
            this.description_audio = in.readString();
            this.super_vip = in.readString();
            this.vip_expire = in.readString();
            this.call_price = in.readString();
            this.city = in.readString();
        }

        /**
         * Rebuilds a Bean through the private Parcel constructor.
         */
        public static final Parcelable.Creator<Bean> CREATOR = new Parcelable.Creator<Bean>() {
            public Bean createFromParcel(Parcel source) {
                return new Bean(source);
            }

            public Bean[] newArray(int size) {
                return new Bean[size];
            }
        };
    }

    /**
     * Row views for InfoAdapter's "动态" row and for the works row in MorePersonalInfoFragment.
     */
    static class PersonItemHolder {
        TextView title;
        TextView subTitle;
        ImageView photo;
    }

    /**
     * Tag of mPhotoLayout. A tap splits the current album on commas and opens the photo viewer at
     * the tapped index, so the profile must be loaded.
     */
    class PhotoItemHolder {
        PhotoCell photoCell;
        AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Log.i(TAG, "click at : " + i);
                startActivity(PhotoDetailsActivity.createIntent(PersonalInfoActivity.this, data.album.split(","), i));
            }
        };
    }

    /**
     * One gift count. The flowers row parses gift_id as an int and shows ids 1 to 5 in five fixed
     * slots.
     */
    class FlowerBean {
        String gift_id;
        String gift_num;
    }

    /**
     * One relationship record stored as user_id and to_user_id, where each side's follow and
     * blacklist flags are the string "1". Every getter first checks which side the logged-in user
     * is on. Integer.valueOf is unboxed for the == comparison, so ids are compared as numbers.
     */
    static class Friendship {
        String id;
        String user_id;
        String user_follow;
        String to_user_id;
        String to_user_follow;
        String user_blacklist;
        String to_user_blacklist;

        /**
         * 1: 当前用户关注对方  2: 对方关注当前用户  3: 互相关注
         */
        public int getFollowState() {
            // Example: the logged-in user is user_id with user_follow "1" and to_user_follow "0",
            // so the state is 1. On the to_user_id side, to_user_follow "1" and user_follow "1"
            // give 3. The blacklist lines add 0 either way.
            int state = 0;
            if (Integer.valueOf(user_id) == AccountInfoManager.sharedManager().loginUserId()) {
                state += user_follow.equalsIgnoreCase("1") ? 1 : 0;
                state += to_user_follow.equalsIgnoreCase("1") ? 2 : 0;
                state += user_blacklist.equalsIgnoreCase("1") ? 0 : 0;
            } else {
                state += to_user_follow.equalsIgnoreCase("1") ? 1 : 0;
                state += user_follow.equalsIgnoreCase("1") ? 2 : 0;
                state += to_user_blacklist.equalsIgnoreCase("1") ? 0 : 0;
            }
            return state;
        }

        /**
         * 同 getFollowState, 当前用户拉黑对方时不计 1
         */
        public int getFollowStateWithBlack() {
            // Example: both sides follow each other, but the logged-in user has blacklisted the
            // other, so only the 2 is counted and the result is 2, a fan.
            int state = 0;

            if (Integer.valueOf(user_id) == AccountInfoManager.sharedManager().loginUserId()) {
                state += to_user_follow.equalsIgnoreCase("1") ? 2 : 0;

                //黑名单用户
                boolean isMyBlack = user_blacklist.equalsIgnoreCase("1");

                if (!isMyBlack) {
                    state += user_follow.equalsIgnoreCase("1") ? 1 : 0;
                }

            } else {
                state += user_follow.equalsIgnoreCase("1") ? 2 : 0;

                //黑名单用户
                boolean isMyBlack = to_user_blacklist.equalsIgnoreCase("1");

                if (!isMyBlack) {
                    state += to_user_follow.equalsIgnoreCase("1") ? 1 : 0;
                }
            }
            return state;
        }


        /**
         * 1: 当前用户拉黑对方  2: 对方拉黑当前用户  3: 互相拉黑
         */
        public int getBlackState() {
            // Example: the logged-in user is to_user_id, to_user_blacklist is "0" and
            // user_blacklist is "1", giving 2, meaning only the other side blocked.
            int state = 0;
            if (Integer.valueOf(user_id) == AccountInfoManager.sharedManager().loginUserId()) {
                state += user_blacklist.equalsIgnoreCase("1") ? 1 : 0;
                state += to_user_blacklist.equalsIgnoreCase("1") ? 2 : 0;
            } else {
                state += to_user_blacklist.equalsIgnoreCase("1") ? 1 : 0;
                state += user_blacklist.equalsIgnoreCase("1") ? 2 : 0;
            }
            return state;
        }
    }

    /**
     * Chat account data; its voip_account is used by chatWithUserId.
     */
    public class RongBean {
        String user_id;
        String voip_account;
        String sub_account_sid;

    }

    /**
     * Parsed from the whole permission reply. friendship is replaced after each follow or block
     * action.
     */
    public static class Permission {
        public String callPrice;
        public String callFavor;
        public String favor;
        public String favorTips;
        Friendship friendship;
        RongBean userRonglian;

        public int getCallFavor() {
            // An empty or null value counts as 0. A non-numeric value makes Integer.valueOf throw
            // NumberFormatException.
            return TextUtils.isEmpty(callFavor) ? 0 : Integer.valueOf(callFavor);
        }

        public int getFavor() {
            return TextUtils.isEmpty(favor) ? 0 : Integer.valueOf(favor);
        }

        public String getFavorString() {
            // Example: favor "3" and callFavor "10" give "3/10".
            return String.format("%d/%d", getFavor(), getCallFavor());
        }

        public boolean isFriend() {
            if (friendship != null) {
                // Only mutual following, state 3, counts as friends.
                return friendship.getFollowState() == 3 ? true : false;
            }
            return false;
        }

        public boolean isFavorAble() {
            // Example: a required callFavor of 10 with a favor of 12 is allowed, since 10 <= 12.
            return getCallFavor() <= getFavor();
        }

        public boolean isCallAble() {
            return isFriend() || isFavorAble();
        }

        public boolean isBlack() {
            // Any block in either direction counts.
            return friendship != null && friendship.getBlackState() != 0;
        }
    }

    /**
     * Used by both the age row and the VIP row; the VIP row fills only vipIcon.
     */
    static class AgeItemHolder {
        ImageView gender;
        TextView age;
        ImageView vipIcon;
        TextView price;
        TextView constellation;
    }

    /**
     * Shared by the about, city and relationship rows, which use the same layout.
     */
    static class AboutItemHolder {
        TextView title;
        EmojiTextView content;

    }

    static class TagsItemHolder {
        TagListView completionView;
    }

    /**
     * Five fixed slots matching gift ids 1 to 5 in the flowers row.
     */
    public static class FlowerItemHolder {
        FlowerItem flower1;
        FlowerItem flower2;
        FlowerItem flower3;
        FlowerItem flower4;
        FlowerItem flower5;

        public void setString(String value, String split) {

        }
    }

    /**
     * Maps getFollowStateWithBlack to a label: 0 stranger, 1 following, 2 fan, 3 friend. A missing
     * permission or friendship gives the stranger label, and so does any other state value.
     */
    private String getFriendShipString() {
        String friendShip = "陌生人";
        if (permission == null) {

        } else {

            if (permission.friendship != null) {
                int state = permission.friendship.getFollowStateWithBlack();
                if (state == 0) {
                    friendShip = "陌生人";
                } else if (state == 1) {
                    friendShip = "关注";
                } else if (state == 2) {
                    friendShip = "粉丝";
                } else if (state == 3) {
                    friendShip = "好友";
                }

            } else if (permission.friendship == null) {
                friendShip = "陌生人";
            }
        }

        return friendShip;
    }

    /**
     * Profile detail page shown in the first pager tab. Its adapter reads data, gifts, isSelf and
     * the relationship straight from the host activity. Its list has id scroll, so
     * getCurrentScrollable finds it, and it reports touches to the activity's container for
     * interception.
     */
    public static class MorePersonalInfoFragment extends BaseFragment implements AdapterView.OnItemClickListener {

        //listview
        private PersonalInfoAdapter adapter;
        ObservableListView listView;
        PersonalInfoActivity host;


        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_morepersonalinfo, container, false);
            Activity parentActivity = getActivity();
            host = (PersonalInfoActivity) parentActivity;
            ObservableListView listView = (ObservableListView) rootView.findViewById(R.id.scroll);
            // Ties the list to the activity's TouchInterceptionFrameLayout, so the container can
            // claim drags the list would otherwise take.
            listView.setTouchInterceptionViewGroup((ViewGroup) parentActivity.findViewById(R.id.container));
            if (parentActivity instanceof ObservableScrollViewCallbacks) {
                listView.setScrollViewCallbacks((ObservableScrollViewCallbacks) parentActivity);
            }
            return rootView;
        }

        @Override
        protected void init() {

        }

        @Override
        protected void initViews() {
            listView = (ObservableListView) findViewById(R.id.scroll);
        }

        @Override
        protected void initEvents() {
            adapter = new PersonalInfoAdapter();
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(this);
        }

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            // Row 4, the only enabled row, opens the host user's works screen.
            switch (i) {
                case 4: {
                    startActivity(PFWorksActivity.createActivity(host, host.userId, host.userName));
                    break;

                }
            }
        }

        /**
         * Eight fixed rows in type order: age, VIP, about, city, works, tags, gifts, relationship.
         * Position and view type are the same number, so each row keeps its own recycled view.
         */
        private class PersonalInfoAdapter extends BaseAdapter {
            LayoutInflater mInflater;

            public PersonalInfoAdapter() {
                mInflater = LayoutInflater.from(host.getApplicationContext());
            }

            final int TYPE_AGE = 0;
            final int TYPE_VIP = 1;
            final int TYPE_ABOUT = 2;
            final int TYPE_CITY = 3;
            final int TYPE_PERSONAL = 4;
            final int TYPE_TAGS = 5;
            final int TYPE_FLOWERS = 6;
            final int TYPE_FRIENDSHIP = 7;

            static final int typeCount = 8;

            @Override
            public int getCount() {
                // For one's own profile, 8 - 1 = 7 rows, dropping the final relationship row.
                return typeCount - (host.isSelf ? 1 : 0);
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
                return typeCount;
            }

            @Override
            public boolean isEnabled(int position) {
                // Only the works row reacts to taps; the rest are display only.
                return position == 4;
            }

            @Override
            public int getItemViewType(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                AgeItemHolder vipItemHolder = null;
                AgeItemHolder ageItemHolder = null;
                PersonItemHolder personItemHolder;
                AboutItemHolder aboutItemHolder = null;
                TagsItemHolder tagsItemHolder = null;
                FlowerItemHolder flowerItemHolder = null;
                Bean data = host.data;
                ArrayList<FlowerBean> gifts = host.gifts;

                int type = getItemViewType(position);
                if (convertView == null || convertView.getTag() == null) {
                    switch (type) {
                        case TYPE_AGE:
                            convertView = mInflater.inflate(R.layout.profile_age_cell, null);
                            ageItemHolder = new AgeItemHolder();
                            convertView.setTag(ageItemHolder);
                            ageItemHolder.gender = (ImageView) convertView.findViewById(R.id.gender);
                            ageItemHolder.age = (TextView) convertView.findViewById(R.id.age);
                            ageItemHolder.vipIcon = (ImageView) convertView.findViewById(R.id.vip);
                            ageItemHolder.price = (TextView) convertView.findViewById(R.id.price);
                            ageItemHolder.constellation = (TextView) convertView.findViewById(R.id.constellation);
                            break;
                        case TYPE_VIP:
                            convertView = mInflater.inflate(R.layout.profile_vip_cell, null);
                            vipItemHolder = new AgeItemHolder();
                            convertView.setTag(vipItemHolder);
                            vipItemHolder.vipIcon = (ImageView) convertView.findViewById(R.id.vip);
                            break;
                        // These three types fall through to one about layout, which each fills
                        // with its own title and content.
                        case TYPE_ABOUT:

                        case TYPE_CITY:

                        case TYPE_FRIENDSHIP:
                            convertView = mInflater.inflate(R.layout.profile_about_cell, null);
                            aboutItemHolder = new AboutItemHolder();
                            convertView.setTag(aboutItemHolder);
                            aboutItemHolder.title = (TextView) convertView.findViewById(R.id.title);
                            aboutItemHolder.content = (EmojiTextView) convertView.findViewById(R.id.content);
                            break;
                        case TYPE_PERSONAL:
                            convertView = mInflater.inflate(R.layout.list_item_personal, null);
                            personItemHolder = new PersonItemHolder();
                            convertView.setTag(personItemHolder);
                            personItemHolder.title = (TextView) convertView.findViewById(R.id.title);
                            personItemHolder.subTitle = (TextView) convertView.findViewById(R.id.subtitle);
                            // The works row's text never changes, so it is set once when the view
                            // is created.
                            personItemHolder.title.setText("作品");
                            personItemHolder.subTitle.setText("");
                            break;
                        case TYPE_TAGS:
                            convertView = mInflater.inflate(R.layout.profile_tags_cell, null);
                            tagsItemHolder = new TagsItemHolder();
                            convertView.setTag(tagsItemHolder);
                            tagsItemHolder.completionView = (TagListView) convertView.findViewById(R.id.searchView);
                            break;
                        case TYPE_FLOWERS:
                            convertView = mInflater.inflate(R.layout.profile_flower_cell, null);
                            flowerItemHolder = new FlowerItemHolder();
                            convertView.setTag(flowerItemHolder);
                            flowerItemHolder.flower1 = (FlowerItem) convertView.findViewById(R.id.flower1);
                            flowerItemHolder.flower2 = (FlowerItem) convertView.findViewById(R.id.flower2);
                            flowerItemHolder.flower3 = (FlowerItem) convertView.findViewById(R.id.flower3);
                            flowerItemHolder.flower4 = (FlowerItem) convertView.findViewById(R.id.flower4);
                            flowerItemHolder.flower5 = (FlowerItem) convertView.findViewById(R.id.flower5);
                            break;
                    }
                } else {
                    switch (type) {
                        case TYPE_AGE:
                            ageItemHolder = (AgeItemHolder) convertView.getTag();
                            break;
                        case TYPE_VIP:
                            vipItemHolder = (AgeItemHolder) convertView.getTag();
                            break;
                        case TYPE_ABOUT:
                        case TYPE_CITY:
                        case TYPE_FRIENDSHIP:
                            aboutItemHolder = (AboutItemHolder) convertView.getTag();
                            break;
                        case TYPE_PERSONAL:
                            personItemHolder = (PersonItemHolder) convertView.getTag();
                            break;
                        case TYPE_TAGS:
                            tagsItemHolder = (TagsItemHolder) convertView.getTag();
                            break;
                        case TYPE_FLOWERS:

                            flowerItemHolder = (FlowerItemHolder) convertView.getTag();
                            break;
                    }
                }

                switch (type) {
                    case TYPE_AGE:

                        if (data != null) {
                            // A call_price of "0" shows "免费" (free); any other value is shown with
                            // its per-minute unit. A gender of "0" picks the girl image. Age and
                            // star sign are both derived from the birthday string.
                            if (data.call_price.equals("0")) {
                                ageItemHolder.price.setText("免费");
                            } else {
                                ageItemHolder.price.setText(data.call_price + "约豆/分钟");
                            }
                            ageItemHolder.gender.setImageResource(data.gender.equals("0") ? R.drawable.pic_girl_hd : R.drawable.pic_boy_hd);
                            ageItemHolder.vipIcon.setVisibility(View.INVISIBLE);
                            ageItemHolder.age.setText(PFDateFormat.getAge(data.birthday) + "岁");
                            ageItemHolder.constellation.setText(PFDateFormat.getAstro(data.birthday));
                            convertView.setVisibility(View.VISIBLE);
                        } else {
                            convertView.setVisibility(View.GONE);
                        }

                        break;
                    case TYPE_VIP:
                        // super_vip "1" shows one badge. Otherwise a vip_expire later than the
                        // current system time shows the VIP badge, and anything else hides the
                        // icon. Each break inside the if leaves the whole switch.
                        if (data != null) {
                            float systemTime = (float) PFSystemTime.sysTimeInterval() + 0f;
                            Log.i("timestarp", "time:" + systemTime);
                            vipItemHolder.vipIcon.setVisibility(View.VISIBLE);
                            if (data.super_vip.equals("1")) {

                                vipItemHolder.vipIcon.setImageResource(R.drawable.pic_shuiyuan);
                                break;
                            }
                            if (Float.valueOf(data.vip_expire) > systemTime) {
                                vipItemHolder.vipIcon.setImageResource(R.drawable.ico_vip);
                                break;
                            }
                            vipItemHolder.vipIcon.setVisibility(View.INVISIBLE);
                        }

                        break;
                    case TYPE_ABOUT:
                        if (data != null && !(data.description == null)) {
                            aboutItemHolder.content.setText(data.description);
                        }
                        break;
                    case TYPE_CITY:
                        aboutItemHolder.title.setText("城市");
                        if (data != null && !(data.city == null)) {
                            aboutItemHolder.content.setText(data.city);
                        }
                        break;
                    case TYPE_TAGS:
                        if (data != null) {
                            tagsItemHolder.completionView.setString(data.tags, " ");
                        }

                        break;
                    case TYPE_FLOWERS:
                        // Sets each gift's count on its slot; for example, gift_id "3" with
                        // gift_num "7" shows "x7" on flower3. Ids outside 1 to 5 are ignored.
                        if (gifts != null) {
                            for (int i = 0; i < gifts.size(); i++) {
                                int gid = Integer.valueOf(gifts.get(i).gift_id);
                                switch (gid) {
                                    case 1: {
                                        flowerItemHolder.flower1.setmNum("x" + gifts.get(i).gift_num);
                                        break;
                                    }
                                    case 2: {
                                        flowerItemHolder.flower2.setmNum("x" + gifts.get(i).gift_num);
                                        break;
                                    }
                                    case 3: {
                                        flowerItemHolder.flower3.setmNum("x" + gifts.get(i).gift_num);
                                        break;
                                    }
                                    case 4: {
                                        flowerItemHolder.flower4.setmNum("x" + gifts.get(i).gift_num);
                                        break;
                                    }
                                    case 5: {
                                        flowerItemHolder.flower5.setmNum("x" + gifts.get(i).gift_num);
                                        break;
                                    }
                                }
                            }

                        }
                        break;
                    case TYPE_FRIENDSHIP:

                        // Only exists for other users' profiles. It is filled once the profile has
                        // loaded, from the host's current permission.
                        aboutItemHolder.title.setText("关系");
                        if (data != null) {
                            aboutItemHolder.content.setText(host.getFriendShipString());
                        }
                        break;
                    case TYPE_PERSONAL:
                        break;
                }

                int paddingIndex = position;
                // Rows 1 and 4 get a top gap. Each position has its own view type, so a padded
                // view is never reused at another position.
                if (paddingIndex == 4 || paddingIndex == 1) {
                    convertView.setPadding(0, (int) getResources().getDimension(R.dimen.list_empty_cell), 0, 0);
                }
                return convertView;
            }


        }
    }

    /**
     * Pager for teachers: page 0 is the profile details and page 1 the teacher details. Titles
     * come from the moreinfotitle array by position.
     */
    class TeacherAdapter extends CacheFragmentStatePagerAdapter {
        String titles[] = getResources().getStringArray(R.array.moreinfotitle);

        public TeacherAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        protected Fragment createItem(int position) {
            if (position == 0) {
                return new MorePersonalInfoFragment();
            } else if (position == 1) {
                return new MoreTeacherInfoFragment();
            }
            return null;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles[position];
        }

        @Override
        public int getCount() {
            return 2;
        }


    }


    /**
     * Teacher summary mapped by Gson from the "teacher" object, with all fields as strings.
     * writeToParcel and the Parcel constructor must keep the same field order.
     */
    public static class Teacher implements Parcelable {
        public String user_id;
        public String teach_tags;
        public String phone;
        public String schedule;
        public String video_link;
        public String course_price_max;
        public String course_price_min;
        public String longitude;
        public String latitude;
        public String address;
        public String nickname;
        public String gender;
        public String portrait;
        public String grade;

        public Teacher() {

        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.user_id);
            dest.writeString(this.teach_tags);
            dest.writeString(this.phone);
            dest.writeString(this.schedule);
            dest.writeString(this.video_link);
            dest.writeString(this.course_price_max);
            dest.writeString(this.course_price_min);
            dest.writeString(this.longitude);
            dest.writeString(this.latitude);
            dest.writeString(this.address);
            dest.writeString(this.nickname);
            dest.writeString(this.gender);
            dest.writeString(this.portrait);
            dest.writeString(this.grade);
        }

        private Teacher(Parcel in) {
            this.user_id = in.readString();
            this.teach_tags = in.readString();
            this.phone = in.readString();
            this.schedule = in.readString();
            this.video_link = in.readString();
            this.course_price_max = in.readString();
            this.course_price_min = in.readString();
            this.longitude = in.readString();
            this.latitude = in.readString();
            this.address = in.readString();
            this.nickname = in.readString();
            this.gender = in.readString();
            this.portrait = in.readString();
            this.grade = in.readString();
        }

        public static final Creator<Teacher> CREATOR = new Creator<Teacher>() {
            public Teacher createFromParcel(Parcel source) {
                return new Teacher(source);
            }

            public Teacher[] newArray(int size) {
                return new Teacher[size];
            }
        };
    }

    static class TeachItemHolder {
        TagListView completionView;
        TextView price;
        TextView address;
        PFSchedule schedule;
        Button button;
    }


    /**
     * Pager for non-teachers: one profile-details page; only title 0 of moreinfotitle is ever
     * asked for.
     */
    class GoogleMusicAdapter extends CacheFragmentStatePagerAdapter {
        String titles[] = getResources().getStringArray(R.array.moreinfotitle);

        public GoogleMusicAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment createItem(int position) {
            return new MorePersonalInfoFragment();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles[position];
        }

        @Override
        public int getCount() {
            return 1;
        }
    }

    /**
     * Teacher details page shown in the second pager tab. It takes the same touch interception
     * setup as the profile page, so dragging on it also moves the container.
     */
    public static class MoreTeacherInfoFragment extends BaseFragment {

        //listview
        private TeacherInfoAdapter adapter;
        ObservableListView listView;
        PersonalInfoActivity host;


        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_morepersonalinfo, container, false);
            Activity parentActivity = getActivity();
            host = (PersonalInfoActivity) parentActivity;
            ObservableListView listView = (ObservableListView) rootView.findViewById(R.id.scroll);
            listView.setTouchInterceptionViewGroup((ViewGroup) parentActivity.findViewById(R.id.container));
            if (parentActivity instanceof ObservableScrollViewCallbacks) {
                listView.setScrollViewCallbacks((ObservableScrollViewCallbacks) parentActivity);
            }

            return rootView;
        }

        @Override
        protected void init() {

        }

        @Override
        protected void initViews() {
            listView = (ObservableListView) findViewById(R.id.scroll);
        }

        @Override
        protected void initEvents() {
            adapter = new TeacherInfoAdapter();
            listView.setAdapter(adapter);
        }


        /**
         * A single-row list built from host.teacher, which is read again each time the row is
         * bound.
         */
        private class TeacherInfoAdapter extends BaseAdapter {
            LayoutInflater mInflater;

            public TeacherInfoAdapter() {
                mInflater = LayoutInflater.from(host.getApplicationContext());
            }


            @Override
            public int getCount() {
                return 1;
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
             * With a teacher, fills the schedule in read-only mode, the tags and the price range;
             * for example, min "80" and max "150" show "80~150", and a missing bound shows "0".
             * The button opens the lessons screen for this user's schedule, and the address is
             * written only when non-empty.
             */
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TeachItemHolder teachItemHolder;
                Teacher teacher = host.teacher;

                if (convertView == null || convertView.getTag() == null) {
                    convertView = mInflater.inflate(R.layout.profile_teacher_cell, null);
                    teachItemHolder = new TeachItemHolder();
                    convertView.setTag(teachItemHolder);
                    teachItemHolder.completionView = (TagListView) convertView.findViewById(R.id.searchView);
                    teachItemHolder.address = (TextView) convertView.findViewById(R.id.address);
                    teachItemHolder.price = (TextView) convertView.findViewById(R.id.price_content);
                    teachItemHolder.schedule = (PFSchedule) convertView.findViewById(R.id.schedule);
                    teachItemHolder.button = (Button) convertView.findViewById(R.id.detail_btn);
                } else {
                    teachItemHolder = (TeachItemHolder) convertView.getTag();
                }

                if (teacher != null) {

                    teachItemHolder.schedule.updateWithSchedule(teacher.schedule);

                    if (TextUtils.isEmpty(teacher.course_price_min) || TextUtils.isEmpty(teacher.course_price_max)) {
                        teachItemHolder.price.setText("0");
                    } else {
                        teachItemHolder.price.setText(String.format("%s~%s", teacher.course_price_min, teacher.course_price_max));
                    }

                    teachItemHolder.completionView.setTagViewLayoutRes(R.layout.common_tab_layout_teacher);
                    teachItemHolder.completionView.setString(teacher.teach_tags, " ");
                    teachItemHolder.schedule.setEditable(false);
                    teachItemHolder.button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            startActivity(PFLessonsActivity.createActivity(host, host.userId, teacher.schedule));

                        }
                    });
                    if (!TextUtils.isEmpty(teacher.address)) {
                        teachItemHolder.address.setText(teacher.address);
                    }
                }

                return convertView;
            }


        }
    }

    /**
     * After a login broadcast, re-requests permission, so the footer and action sheet show the
     * relationship for the newly logged-in user.
     */
    class LoginReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            loadPermission();
        }
    }
}
