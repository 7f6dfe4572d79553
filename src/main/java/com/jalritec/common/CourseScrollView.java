/*
 * Forwards each horizontal scroll change to one optional listener, after the base class has
 * handled it, passing the view itself with the new and old offsets.
 */
package com.jalritec.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

/**
 * A horizontal strip of courses that reports its scrolling to a ScrollViewListener.
 */
public class CourseScrollView extends HorizontalScrollView {

    /**
     * Null means scrolling goes unreported; setting a new listener replaces the previous one.
     */
    private ScrollViewListener scrollViewListener;

    public CourseScrollView(Context context) {
        super(context);
    }

    public CourseScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CourseScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setScrollViewListener(ScrollViewListener scrollViewListener) {
        this.scrollViewListener = scrollViewListener;
    }

    @Override
    protected void onScrollChanged(int x, int y, int oldx, int oldy) {
        super.onScrollChanged(x, y, oldx, oldy);
        if (scrollViewListener != null) {
            scrollViewListener.onScrollChanged(this, x, y, oldx, oldy);
        }
    }
}
