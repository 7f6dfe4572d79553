/*
 * Stands in for the PullToRefresh variant's extras.HeaderGridView (not in the served PullToRefresh
 * 2.1.1): a GridView that takes header views. Each header fills one whole row above the adapter's
 * items, so it takes numColumns positions (the header in the first, empty cells of its height in
 * the rest); item positions passed to listeners count those header positions.
 */
package com.handmark.pulltorefresh.library.extras;

import java.util.ArrayList;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.WrapperListAdapter;

/**
 * setAdapter wraps the adapter in a HeaderAdapter that relays its change events, detaching the
 * previous wrapper first; onMeasure updates the wrapper's column count and refreshes when it
 * differs. With 2 headers and 3 columns, positions 0 and 3 return the header frames, 1, 2, 4 and 5
 * invisible fillers measured to their header's height, and item 0 sits at 6. Header positions are
 * disabled, with null items, id -1 and the header-or-footer view type. Header frames take the
 * grid's inner width from its left padding.
 */
public class HeaderGridView extends GridView {

	private final ArrayList<HeaderFrame> mHeaders = new ArrayList<HeaderFrame>();
	private HeaderAdapter mHeaderAdapter;

	public HeaderGridView(Context context) {
		super(context);
	}

	public HeaderGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void addHeaderView(View v) {
		HeaderFrame frame = new HeaderFrame(getContext());
		frame.addView(v);
		mHeaders.add(frame);
		if (mHeaderAdapter != null) {
			mHeaderAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (mHeaderAdapter != null) {
			mHeaderAdapter.release();
		}
		mHeaderAdapter = adapter == null ? null : new HeaderAdapter(adapter);
		super.setAdapter(mHeaderAdapter);
	}

	private int columns() {
		int columns = getNumColumns();
		return columns > 0 ? columns : 1;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// The number of columns is known only once the grid is measured.
		if (mHeaderAdapter != null && mHeaderAdapter.mColumns != columns()) {
			mHeaderAdapter.mColumns = columns();
			mHeaderAdapter.notifyDataSetChanged();
		}
	}

	/** Holds one header; it spans the grid's whole width whatever column width it is given. */
	private class HeaderFrame extends FrameLayout {

		HeaderFrame(Context context) {
			super(context);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			int width = HeaderGridView.this.getMeasuredWidth() - HeaderGridView.this.getPaddingLeft()
					- HeaderGridView.this.getPaddingRight();
			if (width > 0) {
				widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
			}
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}

		@Override
		protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
			int rowLeft = HeaderGridView.this.getPaddingLeft();
			if (left != rowLeft) {
				offsetLeftAndRight(rowLeft - left);
			}
			super.onLayout(changed, left, top, right, bottom);
		}
	}

	/** An empty cell beside a header, as tall as the header, so the row keeps the header's height. */
	private static class HeaderFiller extends View {

		private final View mHeader;

		HeaderFiller(Context context, View header) {
			super(context);
			mHeader = header;
			setVisibility(INVISIBLE);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), mHeader.getMeasuredHeight());
		}
	}

	private class HeaderAdapter extends BaseAdapter implements WrapperListAdapter {

		private final ListAdapter mAdapter;
		int mColumns = columns();
		private final DataSetObserver mObserver = new DataSetObserver() {
			@Override
			public void onChanged() {
				notifyDataSetChanged();
			}

			@Override
			public void onInvalidated() {
				notifyDataSetInvalidated();
			}
		};

		HeaderAdapter(ListAdapter adapter) {
			mAdapter = adapter;
			adapter.registerDataSetObserver(mObserver);
		}

		void release() {
			mAdapter.unregisterDataSetObserver(mObserver);
		}

		private int headerCells() {
			return mHeaders.size() * mColumns;
		}

		@Override
		public ListAdapter getWrappedAdapter() {
			return mAdapter;
		}

		@Override
		public int getCount() {
			return headerCells() + mAdapter.getCount();
		}

		@Override
		public boolean isEmpty() {
			return mAdapter.isEmpty();
		}

		@Override
		public boolean areAllItemsEnabled() {
			return mHeaders.isEmpty() && mAdapter.areAllItemsEnabled();
		}

		@Override
		public boolean isEnabled(int position) {
			int cells = headerCells();
			return position >= cells && mAdapter.isEnabled(position - cells);
		}

		@Override
		public Object getItem(int position) {
			int cells = headerCells();
			return position < cells ? null : mAdapter.getItem(position - cells);
		}

		@Override
		public long getItemId(int position) {
			int cells = headerCells();
			return position < cells ? -1 : mAdapter.getItemId(position - cells);
		}

		@Override
		public boolean hasStableIds() {
			return mAdapter.hasStableIds();
		}

		@Override
		public int getItemViewType(int position) {
			int cells = headerCells();
			return position < cells ? ITEM_VIEW_TYPE_HEADER_OR_FOOTER : mAdapter.getItemViewType(position - cells);
		}

		@Override
		public int getViewTypeCount() {
			return mAdapter.getViewTypeCount();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			int cells = headerCells();
			if (position < cells) {
				HeaderFrame header = mHeaders.get(position / mColumns);
				return position % mColumns == 0 ? header : new HeaderFiller(getContext(), header);
			}
			return mAdapter.getView(position - cells, convertView, parent);
		}
	}
}
