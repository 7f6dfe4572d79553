/*
 * Wraps the handmark pull-to-refresh list as a transparent list that can be pulled from both ends.
 * init clears the background, divider colour, fading edges and pressed highlight of the inner
 * ListView returned by getRefreshableView. It also records the scroll state and, when emp is set,
 * installs a centred spinner as the empty view. The remaining methods change colours or selection
 * on that inner ListView after construction.
 */
package com.jalritec.pianolearn.market;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ProgressBar;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

public class IpListView extends PullToRefreshListView {

    /**
     * Latest AbsListView scroll state (idle, touch scroll or fling), recorded by the listener set
     * in init; it is protected so subclasses can read it.
     */
    protected int mScrollState;

    private BaseAdapter baseAdapter;

    ListAdapter adapter;

    private float mLastDownY = 0;

    private int mDistance = 0;

    private int mStep = 10;

    private boolean mPositive = false;

    /**
     * Whether init adds the spinner empty view: true for the one-argument constructor, false for
     * the XML constructor, and chosen by the caller in the third.
     */
    private boolean emp;

    private OnPullToFreshListener onPullToFreshListener;

    public interface OnPullToFreshListener {
        public void onPullToRefresh();
    }

    public void setOnPullToFreshListener(
            OnPullToFreshListener onPullToFreshListener) {
        this.onPullToFreshListener = onPullToFreshListener;
    }

    public IpListView(Context context) {
        super(context);
        // emp is set before init because init reads it once to decide on the empty view.
        this.emp = true;
        init();
    }

    public IpListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Inflated from layout XML: emp keeps its default false, so no spinner empty view is
        // added.
        init();
    }

    public IpListView(Context context, boolean isemptyView) {
        super(context);
        this.emp = isemptyView;
        init();
    }

    private void init() {

        GradientDrawable item = new GradientDrawable();
        // A fully transparent ARGB colour; the same drawable serves as both the view background
        // and the list divider.
        item.setColor(Color.parseColor("#00000000"));
        setBackgroundDrawable(item);
        getRefreshableView().setDivider(item);
        getRefreshableView().setFadingEdgeLength(0);
        // A cache colour hint of 0 (transparent) stops the list painting a solid colour behind
        // rows while scrolling, so the transparent background shows through.
        getRefreshableView().setCacheColorHint(0);
        getRefreshableView().setVerticalFadingEdgeEnabled(false);
        // Both the pressed and default states get a transparent drawable, so tapping a row draws
        // no highlight until setClickColor replaces this selector.
        StateListDrawable stateListDrawable = new StateListDrawable();
        stateListDrawable.addState(PRESSED_ENABLED_STATE_SET,
                new GradientDrawable(
                        GradientDrawable.Orientation.LEFT_RIGHT, new int[]{
                                Color.TRANSPARENT, Color.TRANSPARENT}));
        stateListDrawable.addState(EMPTY_STATE_SET, new GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT, new int[]{
                        Color.TRANSPARENT, Color.TRANSPARENT}));
        getRefreshableView().setSelector(stateListDrawable);
        getRefreshableView().setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                mScrollState = scrollState;
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
            }
        });
        // Mode BOTH lets the user pull from the top and from the bottom.
        setMode(PullToRefreshBase.Mode.BOTH);

        if (emp) {
            // Any exception while building the empty view is swallowed, and the list is left
            // without one.
            try {

                BBLinearLayout emptyView = new BBLinearLayout(getContext());

                BBLinearLayout bbLinearLayout = new BBLinearLayout(getContext());

                bbLinearLayout.setLayoutParams(new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                bbLinearLayout.setGravity(Gravity.CENTER);
                bbLinearLayout.setOrientation(LinearLayout.VERTICAL);

                emptyView.setGravity(Gravity.CENTER);

                ProgressBar Imag = new ProgressBar(getContext());

                // 35 by 35 pixels, since ViewGroup.LayoutParams takes raw pixel sizes.
                Imag.setLayoutParams(new ViewGroup.LayoutParams(35, 35));

                GradientDrawable background = new GradientDrawable();
                background.setColor(Color.parseColor("#000000"));
                background.setAlpha(150);
                background.setCornerRadius(5);

                bbLinearLayout.addView(Imag);
                emptyView.addView(bbLinearLayout);

                // The empty view shows in place of the list while it has no rows, so the spinner
                // acts as a loading indicator until data arrives.
                setEmptyView(emptyView);

            } catch (Exception e) {

            }
        }

    }

    /**
     * Keeps the adapter for getBaseAdapter, which returns null until this is called, and attaches
     * it to the inner ListView.
     */
    public void setAdapter(BaseAdapter adapter) {

        this.baseAdapter = adapter;

        getRefreshableView().setAdapter(adapter);
    }

    protected BaseAdapter getBaseAdapter() {
        return baseAdapter;
    }



    /**
     * Each state gets a two-stop gradient with equal ends, which is a solid colorCode. Because
     * EMPTY_STATE_SET matches any state, the selector shows that colour whether or not the row is
     * pressed.
     */
    public void setClickColor(int colorCode) {
        StateListDrawable stateListDrawable = new StateListDrawable();
        stateListDrawable.addState(PRESSED_ENABLED_STATE_SET,
                new GradientDrawable(
                        GradientDrawable.Orientation.LEFT_RIGHT, new int[]{
                                colorCode, colorCode}));
        stateListDrawable.addState(EMPTY_STATE_SET, new GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT, new int[]{
                        colorCode, colorCode}));
        getRefreshableView().setSelector(stateListDrawable);

    }

    /**
     * setDivider resets the divider height to the drawable's intrinsic height, so setDividerHeight
     * must come after it for devHeight to take effect.
     */
    public void setDeviderColor(int colorCode, int devHeight) {
        GradientDrawable item = new GradientDrawable();
        item.setColor(colorCode);
        getRefreshableView().setDivider(item);
        getRefreshableView().setDividerHeight(devHeight);
    }

    /**
     * Colours the background of the whole pull-to-refresh view, not each row, and replaces the
     * transparent one set in init.
     */
    public void setItemColor(int itemcolor) {
        GradientDrawable item = new GradientDrawable();
        item.setColor(itemcolor);
        setBackgroundDrawable(item);
    }

    /**
     * Posting with zero delay runs the selection after work already queued on the UI thread, such
     * as the layout that follows a data change, so newly added rows are counted. It selects at
     * getCount(), one past the last index. An adapter must be set by then, or getAdapter() returns
     * null.
     */
    public void scrollBottom() {
        postDelayed(new Runnable() {
            @Override
            public void run() {
                getRefreshableView().setSelection(
                        getRefreshableView().getAdapter().getCount());
            }
        }, 0);
    }

    /**
     * Queued the same way as scrollBottom, then jumps to the first row.
     */
    public void scrollTop() {
        postDelayed(new Runnable() {
            @Override
            public void run() {
                getRefreshableView().setSelection(0);
            }
        }, 0);
    }


}
