/*
 * Replacement for the auto-scroll ViewPager library (cn.trinea.android.view.autoscrollviewpager):
 * a support ViewPager that, once started, moves to the next page every interval (wrapping to the
 * first page when cycling), and waits while the user touches it.
 */
package cn.trinea.android.view.autoscrollviewpager;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class AutoScrollViewPager extends ViewPager {

	private long mInterval = 3000;
	private boolean mCycle;
	private boolean mAutoScroll;

	private final Runnable mScrollStep = new Runnable() {
		@Override
		public void run() {
			scrollToNext();
			postDelayed(this, mInterval);
		}
	};

	public AutoScrollViewPager(Context context) {
		super(context);
	}

	public AutoScrollViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setInterval(long interval) {
		mInterval = interval;
	}

	public void setCycle(boolean cycle) {
		mCycle = cycle;
	}

	public void startAutoScroll() {
		mAutoScroll = true;
		removeCallbacks(mScrollStep);
		postDelayed(mScrollStep, mInterval);
	}

	private void scrollToNext() {
		PagerAdapter adapter = getAdapter();
		if (adapter == null || adapter.getCount() <= 1) {
			return;
		}
		int next = getCurrentItem() + 1;
		if (next < adapter.getCount()) {
			setCurrentItem(next, true);
		} else if (mCycle) {
			// At the last page this stub jumps back to the first without animation, unlike the
			// library, which animates that wrap by default.
			setCurrentItem(0, false);
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (mAutoScroll) {
			int action = ev.getActionMasked();
			if (action == MotionEvent.ACTION_DOWN) {
				removeCallbacks(mScrollStep);
			} else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
				removeCallbacks(mScrollStep);
				postDelayed(mScrollStep, mInterval);
			}
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	protected void onDetachedFromWindow() {
		removeCallbacks(mScrollStep);
		super.onDetachedFromWindow();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (mAutoScroll) {
			removeCallbacks(mScrollStep);
			postDelayed(mScrollStep, mInterval);
		}
	}
}
