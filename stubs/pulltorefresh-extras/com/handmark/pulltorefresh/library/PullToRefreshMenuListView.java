/*
 * Stands in for the PullToRefresh variant (not in the served PullToRefresh 2.1.1) whose refreshable
 * view is the swipe-menu list, com.baoyz.swipemenulistview.SwipeMenuListView.
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.handmark.pulltorefresh.library.internal.EmptyViewMethodAccessor;

/**
 * createRefreshableView gives the list the id android.R.id.list; it passes each overscroll to
 * OverscrollHelper, forwards setEmptyView to the outer view, and setEmptyViewInternal sets the
 * list's own.
 */
public class PullToRefreshMenuListView extends PullToRefreshAdapterViewBase<SwipeMenuListView> {

	public PullToRefreshMenuListView(Context context) {
		super(context);
	}

	public PullToRefreshMenuListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public final Orientation getPullToRefreshScrollDirection() {
		return Orientation.VERTICAL;
	}

	@Override
	protected SwipeMenuListView createRefreshableView(Context context, AttributeSet attrs) {
		SwipeMenuListView lv = new InternalSwipeMenuListView(context, attrs);
		lv.setId(android.R.id.list);
		return lv;
	}

	final class InternalSwipeMenuListView extends SwipeMenuListView implements EmptyViewMethodAccessor {

		public InternalSwipeMenuListView(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		@Override
		protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX,
				int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
			final boolean returnValue = super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX,
					scrollRangeY, maxOverScrollX, maxOverScrollY, isTouchEvent);
			OverscrollHelper.overScrollBy(PullToRefreshMenuListView.this, deltaX, scrollX, deltaY, scrollY,
					isTouchEvent);
			return returnValue;
		}

		@Override
		public void setEmptyView(View emptyView) {
			PullToRefreshMenuListView.this.setEmptyView(emptyView);
		}

		@Override
		public void setEmptyViewInternal(View emptyView) {
			super.setEmptyView(emptyView);
		}
	}
}
