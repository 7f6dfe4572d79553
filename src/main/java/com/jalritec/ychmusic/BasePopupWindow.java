package com.jalritec.ychmusic;

import android.view.View;
import android.widget.PopupWindow;

/**
 * A PopupWindow over an inflated content view. The constructor runs init(), initViews() and
 * initEvents() in that order, once the content view is set, so subclasses look up their views with
 * findViewById.
 */
public abstract class BasePopupWindow extends PopupWindow {

	public BasePopupWindow(View contentView, int width, int height) {
		super(contentView, width, height);
		init();
		initViews();
		initEvents();
	}

	public abstract void init();

	public abstract void initViews();

	public abstract void initEvents();

	/** A view of the content view. */
	public View findViewById(int id) {
		return getContentView().findViewById(id);
	}
}
