/*
 * A toolbar used as a common title bar. It inflates a header layout with a scrolling title,
 * subtitle, left and right buttons and a public segment RadioGroup, and forwards button clicks to
 * a PFHeaderListener. Every constructor runs init, which adds the header before the child lookups,
 * because findViewById only searches views already attached to this toolbar. When built from an
 * activity on KitKat or later, it also turns on status bar tinting.
 */
package com.jalritec.common;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import com.jalritec.ychmusic.MusicApplication;
import com.jalritec.ychmusic.R;
import com.readystatesoftware.systembartint.SystemBarTintManager;

/**
 * 说明：通用标题
 */
public class PFHeader extends Toolbar implements View.OnClickListener {

	private LayoutInflater mInflater;

	private ScrollingTextView mStvTitle;
	private HandyTextView mHtvSubTitle;
	private Button mLeftBtn;
	private Button mRightBtn;
	private View mHeader;

	private PFHeaderListener listener;

	public RadioGroup segmentText;

	public PFHeader(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public Button getmLeftBtn() {
		return mLeftBtn;
	}

	public Button getmRightBtn() {
		return mRightBtn;
	}

	public PFHeader(Context context) {
		super(context);
		init(context);
	}

	public PFHeader(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public void init(Context context) {
		mInflater = LayoutInflater.from(context);
		// Inflated without a parent, so explicit layout params are set before adding it.
		mHeader = mInflater.inflate(R.layout.common_header, null);
		// Width becomes the full display width when the context is an Activity, and stays
		// MATCH_PARENT otherwise.
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		if (context instanceof Activity)
			params.width = ((Activity) context).getWindow().getWindowManager().getDefaultDisplay().getWidth();
		mHeader.setLayoutParams(params);
		addView(mHeader);
		// Removes the toolbar's default content insets so the header can start at the left edge.
		this.setContentInsetsAbsolute(0, 0);
		if (context instanceof Activity && MusicApplication.shareInstance().getSDKVersion() >= Build.VERSION_CODES.KITKAT) {
			SystemBarTintManager mTintManager = new SystemBarTintManager((Activity) context);
			mTintManager.setStatusBarTintEnabled(true);
		}
		initViews();
		initEvents();
	}

	private void initEvents() {
		mLeftBtn.setOnClickListener(this);
		mRightBtn.setOnClickListener(this);
	}

	private LinearLayout mLayoutTitle;

	private void initViews() {
		mStvTitle = (ScrollingTextView) findViewById(R.id.header_stv_title);
		mHtvSubTitle = (HandyTextView) findViewById(R.id.header_htv_subtitle);
		mLayoutTitle = (LinearLayout) findViewById(R.id.header_layout_title);
		mLeftBtn = (Button) findViewById(R.id.head_button_left);
		mRightBtn = (Button) findViewById(R.id.head_button_right);
		segmentText = (RadioGroup) findViewById(R.id.segment_text);

	}

	/**
	 * A null value hides that text view. A non-null value sets the text but does not make a
	 * previously hidden view visible again.
	 */
	public void setDefaultTitle(CharSequence title, CharSequence subTitle) {
		if (title != null) {
			mStvTitle.setText(title);
		} else {
			mStvTitle.setVisibility(View.GONE);
		}
		if (subTitle != null) {
			mHtvSubTitle.setText(subTitle);
		} else {
			mHtvSubTitle.setVisibility(View.GONE);
		}

	}
	
	/**
	 * Resizes the button to the drawable's intrinsic size and uses it as the background. Any
	 * compound drawables from the layout are removed; setRightButtonSrc does not do this for the
	 * right button.
	 */
	public void setLeftButtonSrc(int resId) {
		Drawable drawable = getResources().getDrawable(resId);
		mLeftBtn.setLayoutParams(new LinearLayout.LayoutParams(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()));
		mLeftBtn.setBackgroundDrawable(drawable);
		mLeftBtn.setCompoundDrawables(null, null, null, null);
	}
	
	public void setRightButtonSrc(int resId) {
		Drawable drawable = getResources().getDrawable(resId);
		mRightBtn.setLayoutParams(new LinearLayout.LayoutParams(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()));
		mRightBtn.setBackgroundDrawable(drawable);
	}

	public void setListener(PFHeaderListener listener) {
		this.listener = listener;
	}

	@Override
	public void onClick(View view) {
		int vid = view.getId();
		if (vid == R.id.head_button_left) {
			if (listener != null)
				listener.onLeftClicked();

		} else if (vid == R.id.head_button_right) {
			if (listener != null)
				listener.onRightClicked();

		}

	}

	public interface PFHeaderListener {

		void onRightClicked();

		void onLeftClicked();
	}

}
