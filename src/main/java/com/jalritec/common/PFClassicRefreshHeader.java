/*
 * Header view for a PtrFrameLayout pull-to-refresh: a centred horizontal row holding a spinner and
 * a title, both inflated from a layout. As a refresh moves through its stages the frame calls the
 * PtrUIHandler callbacks. Reset and prepare hide the spinner and show the pull text, begin shows
 * the spinner with the loading text, and complete hides it and shows the done text. Between
 * prepare and begin, onUIPositionChange swaps the title between the pull and release texts as the
 * header crosses the refresh offset.
 */
package com.jalritec.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalritec.ychmusic.R;

import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrUIHandler;
import in.srain.cube.views.ptr.indicator.PtrIndicator;

/**
 * Pull-to-refresh header: "下拉刷新" while pulling, "释放立即刷新" once released would refresh,
 * a spinner with "正在刷新…" while refreshing, "刷新完成" at the end.
 */
public class PFClassicRefreshHeader extends LinearLayout implements PtrUIHandler {

    private ProgressBar mProgress;
    private TextView mTitle;

    public PFClassicRefreshHeader(Context context) {
        this(context, null);
    }

    public PFClassicRefreshHeader(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PFClassicRefreshHeader(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        // Vertical padding is twice the shared view padding, top and bottom, with none at the
        // sides.
        int padding = (int) getResources().getDimension(R.dimen.pf_view_padding);
        setPadding(0, padding * 2, 0, padding * 2);
        // The layout must be inflated before the lookups below, because both ids exist only in the
        // inflated layout and would not be found otherwise.
        inflate(context, R.layout.pf_refresh_header_view, this);
        mProgress = (ProgressBar) findViewById(R.id.pf_refresh_progress);
        mTitle = (TextView) findViewById(R.id.pf_refresh_title);
    }

    @Override
    public void onUIReset(PtrFrameLayout frame) {
        mProgress.setVisibility(GONE);
        mTitle.setText(R.string.pf_refresh_pull);
    }

    @Override
    public void onUIRefreshPrepare(PtrFrameLayout frame) {
        mProgress.setVisibility(GONE);
        mTitle.setText(R.string.pf_refresh_pull);
    }

    @Override
    public void onUIRefreshBegin(PtrFrameLayout frame) {
        mProgress.setVisibility(VISIBLE);
        mTitle.setText(R.string.pf_refresh_loading);
    }

    @Override
    public void onUIRefreshComplete(PtrFrameLayout frame) {
        mProgress.setVisibility(GONE);
        mTitle.setText(R.string.pf_refresh_complete);
    }

    /**
     * While the finger pulls, the text follows whether the header is past the refresh line.
     */
    @Override
    public void onUIPositionChange(PtrFrameLayout frame, boolean isUnderTouch, byte status, PtrIndicator indicator) {
        // Only a drag under the finger in the prepare status changes the text; after release the
        // stage callbacks own the title.
        if (status != PtrFrameLayout.PTR_STATUS_PREPARE || !isUnderTouch) {
            return;
        }
        int line = frame.getOffsetToRefresh();
        int current = indicator.getCurrentPosY();
        int last = indicator.getLastPosY();
        if (current > line && last <= line) {
            mTitle.setText(R.string.pf_refresh_release);
        } else if (current < line && last >= line) {
            mTitle.setText(R.string.pf_refresh_pull);
        }
    }
}
