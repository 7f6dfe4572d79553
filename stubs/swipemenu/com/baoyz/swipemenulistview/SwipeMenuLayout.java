/*
 * Part of the replacement for the swipe-menu list library (com.baoyz.swipemenulistview): one row of
 * a SwipeMenuListView, the adapter's row view with the row's menu laid out beside it on the right.
 * The offset slides both left, so an offset of the menu's width shows the whole menu.
 */
package com.baoyz.swipemenulistview;

import java.util.List;

import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

class SwipeMenuLayout extends ViewGroup {

	private final SwipeMenuListView mListView;
	private final SwipeMenu mMenu;
	private final LinearLayout mMenuView;
	private View mContentView;
	private int mMenuWidth;
	private int mOffset;
	private int mPosition = -1;

	SwipeMenuLayout(SwipeMenuListView listView, View contentView, SwipeMenu menu) {
		super(listView.getContext());
		mListView = listView;
		mMenu = menu;
		mMenuView = new LinearLayout(getContext());
		mMenuView.setOrientation(LinearLayout.HORIZONTAL);
		List<SwipeMenuItem> items = menu.getMenuItems();
		for (int i = 0; i < items.size(); i++) {
			final int index = i;
			SwipeMenuItem item = items.get(i);
			TextView button = new TextView(getContext());
			button.setGravity(Gravity.CENTER);
			button.setText(item.getTitle());
			button.setTextSize(TypedValue.COMPLEX_UNIT_SP, item.getTitleSize());
			button.setTextColor(item.getTitleColor());
			button.setBackground(item.getBackground());
			button.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					mListView.onMenuItemClick(SwipeMenuLayout.this, index);
				}
			});
			mMenuView.addView(button, new LinearLayout.LayoutParams(item.getWidth(),
					LinearLayout.LayoutParams.MATCH_PARENT));
			mMenuWidth += item.getWidth();
		}
		addView(mMenuView);
		setContentView(contentView);
	}

	View getContentView() {
		return mContentView;
	}

	void setContentView(View contentView) {
		if (mContentView != null) {
			removeView(mContentView);
		}
		mContentView = contentView;
		addView(contentView, 0);
	}

	SwipeMenu getMenu() {
		return mMenu;
	}

	int getPosition() {
		return mPosition;
	}

	void setPosition(int position) {
		mPosition = position;
	}

	boolean hasMenu() {
		return mMenuWidth > 0;
	}

	int getMenuWidth() {
		return mMenuWidth;
	}

	int getOffset() {
		return mOffset;
	}

	boolean isOpen() {
		return hasMenu() && mOffset == mMenuWidth;
	}

	/** Whether a point at x (in this row's coordinates) lies on the shown part of the menu. */
	boolean isOnMenu(float x) {
		return mOffset > 0 && x >= getWidth() - mOffset;
	}

	void setOffset(int offset) {
		offset = Math.max(0, Math.min(mMenuWidth, offset));
		int delta = mOffset - offset;
		mOffset = offset;
		if (delta != 0) {
			mContentView.offsetLeftAndRight(delta);
			mMenuView.offsetLeftAndRight(delta);
			invalidate();
		}
	}

	/**
	 * Opening and closing set the offset at once, with no animation; the library's SwipeMenuLayout
	 * slides the row to its new offset with a scroller.
	 */
	void open() {
		setOffset(mMenuWidth);
	}

	void close() {
		setOffset(0);
	}

	@Override
	protected LayoutParams generateDefaultLayoutParams() {
		return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		LayoutParams lp = mContentView.getLayoutParams();
		int childHeightSpec = getChildMeasureSpec(heightMeasureSpec, 0, lp.height);
		int width;
		if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
			mContentView.measure(widthMeasureSpec, childHeightSpec);
			width = mContentView.getMeasuredWidth();
		} else {
			width = MeasureSpec.getSize(widthMeasureSpec);
			mContentView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), childHeightSpec);
		}
		int height = mContentView.getMeasuredHeight();
		mMenuView.measure(MeasureSpec.makeMeasureSpec(mMenuWidth, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		int height = b - t;
		mContentView.layout(-mOffset, 0, width - mOffset, height);
		mMenuView.layout(width - mOffset, 0, width - mOffset + mMenuWidth, height);
	}
}
