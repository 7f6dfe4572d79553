/*
 * Replacement for the tag-view library's TagView (com.niceapp.lib.tagview.widget): the TextView that
 * shows one tag in a TagListView.
 */
package com.niceapp.lib.tagview.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class TagView extends TextView {

	public TagView(Context context) {
		super(context);
	}

	public TagView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
