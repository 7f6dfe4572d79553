/*
 * Replacement for the swipe-menu list library's SwipeMenuCreator (com.baoyz.swipemenulistview):
 * fills the menu that each row of a SwipeMenuListView shows when swiped.
 */
package com.baoyz.swipemenulistview;

public interface SwipeMenuCreator {

	void create(SwipeMenu menu);
}
