/*
 * Replacement for the swipe-menu list library's SwipeMenuListView (com.baoyz.swipemenulistview): a
 * ListView whose rows carry the menu that the creator fills, shown by swiping a row to the left;
 * a click on a menu item calls onMenuItemClick(position in the adapter, menu, item index).
 */
package com.baoyz.swipemenulistview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.WrapperListAdapter;

public class SwipeMenuListView extends ListView {

	public interface OnMenuItemClickListener {
		boolean onMenuItemClick(int position, SwipeMenu menu, int index);
	}

	private static final int TOUCH_NONE = 0;
	private static final int TOUCH_SWIPE = 1;
	private static final int TOUCH_SCROLL = 2;
	private static final int TOUCH_BLOCKED = 3;

	private SwipeMenuCreator mMenuCreator;
	private OnMenuItemClickListener mOnMenuItemClickListener;
	private final int mTouchSlop;
	private SwipeMenuLayout mOpenRow;
	private SwipeMenuLayout mTouchRow;
	private float mDownX;
	private float mDownY;
	private int mDownOffset;
	private int mTouchState = TOUCH_NONE;

	public SwipeMenuListView(Context context) {
		this(context, null);
	}

	public SwipeMenuListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setMenuCreator(SwipeMenuCreator menuCreator) {
		mMenuCreator = menuCreator;
	}

	public void setOnMenuItemClickListener(OnMenuItemClickListener onMenuItemClickListener) {
		mOnMenuItemClickListener = onMenuItemClickListener;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		super.setAdapter(adapter == null ? null : new MenuAdapter(adapter));
	}

	/**
	 * Opens the menu of the shown row at this adapter position, as a full swipe would.
	 * Returns false when that row is not on screen or has no menu.
	 */
	public boolean openMenu(int position) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child instanceof SwipeMenuLayout && ((SwipeMenuLayout) child).getPosition() == position) {
				SwipeMenuLayout row = (SwipeMenuLayout) child;
				if (!row.hasMenu()) {
					return false;
				}
				if (mOpenRow != null && mOpenRow != row) {
					mOpenRow.close();
				}
				row.open();
				mOpenRow = row;
				return true;
			}
		}
		return false;
	}

	void onMenuItemClick(SwipeMenuLayout row, int index) {
		boolean keepOpen = mOnMenuItemClickListener != null
				&& mOnMenuItemClickListener.onMenuItemClick(row.getPosition(), row.getMenu(), index);
		if (!keepOpen) {
			row.close();
			if (mOpenRow == row) {
				mOpenRow = null;
			}
		}
	}

	private SwipeMenuLayout rowAt(float x, float y) {
		int position = pointToPosition((int) x, (int) y);
		if (position == INVALID_POSITION) {
			return null;
		}
		View child = getChildAt(position - getFirstVisiblePosition());
		return child instanceof SwipeMenuLayout ? (SwipeMenuLayout) child : null;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = ev.getX();
			mDownY = ev.getY();
			mTouchState = TOUCH_NONE;
			mTouchRow = rowAt(mDownX, mDownY);
			if (mOpenRow != null && mOpenRow.isOpen()) {
				boolean onOpenMenu = mTouchRow == mOpenRow && mOpenRow.isOnMenu(mDownX - mOpenRow.getLeft());
				if (!onOpenMenu) {
					// A touch anywhere but on the open menu closes it and does nothing else.
					mOpenRow.close();
					mOpenRow = null;
					mTouchState = TOUCH_BLOCKED;
					return true;
				}
			}
			mDownOffset = mTouchRow != null ? mTouchRow.getOffset() : 0;
			break;
		case MotionEvent.ACTION_MOVE:
			if (mTouchState == TOUCH_BLOCKED) {
				return true;
			}
			float dx = ev.getX() - mDownX;
			float dy = ev.getY() - mDownY;
			if (mTouchState == TOUCH_NONE) {
				// Swipe and scroll are told apart here by the system touch slop; the library's
				// SwipeMenuListView uses its own fixed thresholds of a few dp instead, and checks
				// the vertical one first.
				if (mTouchRow != null && mTouchRow.hasMenu() && Math.abs(dx) > mTouchSlop
						&& Math.abs(dx) > Math.abs(dy)) {
					mTouchState = TOUCH_SWIPE;
					if (getParent() != null) {
						getParent().requestDisallowInterceptTouchEvent(true);
					}
					MotionEvent cancel = MotionEvent.obtain(ev);
					cancel.setAction(MotionEvent.ACTION_CANCEL);
					super.dispatchTouchEvent(cancel);
					cancel.recycle();
				} else if (Math.abs(dy) > mTouchSlop) {
					mTouchState = TOUCH_SCROLL;
				}
			}
			if (mTouchState == TOUCH_SWIPE) {
				mTouchRow.setOffset(mDownOffset - (int) dx);
				return true;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			int state = mTouchState;
			mTouchState = TOUCH_NONE;
			if (state == TOUCH_BLOCKED) {
				return true;
			}
			if (state == TOUCH_SWIPE) {
				// The stub opens the row only when more than half of its menu shows on release: an
				// offset of 70 in a 120 px menu opens it, and 60 closes it. The library's
				// SwipeMenuLayout also opens the row after a quick fling, whatever the distance,
				// and slides it open or shut.
				if (mTouchRow.getOffset() * 2 > mTouchRow.getMenuWidth()) {
					mTouchRow.open();
					mOpenRow = mTouchRow;
				} else {
					mTouchRow.close();
					if (mOpenRow == mTouchRow) {
						mOpenRow = null;
					}
				}
				return true;
			}
			break;
		}
		return super.dispatchTouchEvent(ev);
	}

	/** Wraps each row of the given adapter with its swipe menu. */
	private class MenuAdapter implements WrapperListAdapter {

		private final ListAdapter mAdapter;

		MenuAdapter(ListAdapter adapter) {
			mAdapter = adapter;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			SwipeMenuLayout row;
			if (convertView instanceof SwipeMenuLayout) {
				row = (SwipeMenuLayout) convertView;
				View content = mAdapter.getView(position, row.getContentView(), parent);
				if (content != row.getContentView()) {
					row.setContentView(content);
				}
			} else {
				View content = mAdapter.getView(position, null, parent);
				SwipeMenu menu = new SwipeMenu(getContext());
				if (mMenuCreator != null) {
					mMenuCreator.create(menu);
				}
				row = new SwipeMenuLayout(SwipeMenuListView.this, content, menu);
			}
			if (row.getPosition() != position) {
				row.close();
				if (mOpenRow == row) {
					mOpenRow = null;
				}
			}
			row.setPosition(position);
			return row;
		}

		@Override
		public ListAdapter getWrappedAdapter() {
			return mAdapter;
		}

		@Override
		public boolean areAllItemsEnabled() {
			return mAdapter.areAllItemsEnabled();
		}

		@Override
		public boolean isEnabled(int position) {
			return mAdapter.isEnabled(position);
		}

		@Override
		public void registerDataSetObserver(DataSetObserver observer) {
			mAdapter.registerDataSetObserver(observer);
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
			mAdapter.unregisterDataSetObserver(observer);
		}

		@Override
		public int getCount() {
			return mAdapter.getCount();
		}

		@Override
		public Object getItem(int position) {
			return mAdapter.getItem(position);
		}

		@Override
		public long getItemId(int position) {
			return mAdapter.getItemId(position);
		}

		@Override
		public boolean hasStableIds() {
			return mAdapter.hasStableIds();
		}

		@Override
		public int getItemViewType(int position) {
			return mAdapter.getItemViewType(position);
		}

		@Override
		public int getViewTypeCount() {
			return mAdapter.getViewTypeCount();
		}

		@Override
		public boolean isEmpty() {
			return mAdapter.isEmpty();
		}
	}
}
