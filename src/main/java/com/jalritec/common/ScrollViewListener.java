package com.jalritec.common;

/**
 * Told of every scroll of a VerticalScrollView or CourseScrollView, with the new and the old
 * scroll position.
 */
public interface ScrollViewListener {

    void onScrollChanged(CourseScrollView scrollView, int x, int y, int oldx, int oldy);

    void onScrollChanged(VerticalScrollView scrollView, int x, int y, int oldx, int oldy);
}
