/*
 * Replacement for the ViewBadger library's BadgeView (com.readystatesoftware.viewbadger): a small
 * TextView showing a count in white on a red rounded badge, unless the layout gives it a background.
 */
package com.readystatesoftware.viewbadger;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

public class BadgeView extends TextView {

	public BadgeView(Context context) {
		this(context, null);
	}

	public BadgeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (getBackground() == null) {
			float density = getResources().getDisplayMetrics().density;
			GradientDrawable badge = new GradientDrawable();
			badge.setColor(Color.RED);
			badge.setCornerRadius(8 * density);
			setBackground(badge);
			int padding = (int) (5 * density);
			setPadding(padding, 0, padding, 0);
			setTextColor(Color.WHITE);
			setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
			setGravity(Gravity.CENTER);
		}
	}
}
