package com.telvovo.pushdialog;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;

/**
 * A strip that holds an ad banner over the screen, on a translucent gradient running in the given
 * orientation. show() and disappear() bring it in and take it away, sliding when asked to.
 */
public class AdsLayout extends LinearLayout {
	private static final int SLIDE_MS = 300;

	public AdsLayout(Context context, GradientDrawable.Orientation orientation) {
		super(context);
		setGravity(Gravity.CENTER);
		setBackgroundDrawable(new GradientDrawable(orientation, new int[] {
				Color.argb(0xa0, 0, 0, 0), Color.argb(0x20, 0, 0, 0) }));
	}

	/** Shows the strip; with animate it slides down into place. */
	public void show(boolean animate) {
		if (getVisibility() == View.VISIBLE) {
			return;
		}
		setVisibility(View.VISIBLE);
		if (animate) {
			startAnimation(slide(-1f, 0f));
		}
	}

	/** Hides the strip; with animate it slides up out of sight first. */
	public void disappear(boolean animate) {
		if (getVisibility() != View.VISIBLE) {
			return;
		}
		setVisibility(View.INVISIBLE);
		if (animate) {
			startAnimation(slide(0f, -1f));
		}
	}

	private Animation slide(float fromY, float toY) {
		Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0,
				Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, fromY,
				Animation.RELATIVE_TO_SELF, toY);
		animation.setDuration(SLIDE_MS);
		return animation;
	}
}
