/*
 * Lays out one grid cell: a vertical, horizontally centred column with a square, centre-cropped
 * icon above a full-width, centred label. PushDialog's adapter writes to the public mImageView and
 * mTextView fields directly.
 */
package com.telvovo.pushdialog;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;

public class PushDialogItem extends LinearLayout{
	public ImageView mImageView;
	public TextView mTextView;
	public PushDialogItem(Context context) {
		super(context);
		setPadding(5, 10, 5, 10);
		setGravity(Gravity.CENTER_HORIZONTAL);
		setOrientation(LinearLayout.VERTICAL);

		mImageView = new ImageView(context);
		mTextView = new TextView(context);
		mImageView.setScaleType(ScaleType.CENTER_CROP);
		DisplayMetrics dm = new DisplayMetrics();
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(dm);
		// Basing the size on the shorter screen side keeps the icon the same size in either
		// orientation.
		int size = Math.min(dm.heightPixels, dm.widthPixels);

		// size >> 3 is one eighth of that side, so a 1080 px side gives a 135x135 px icon.
		addView(mImageView, new LayoutParams(size >> 3, size >> 3));

		mTextView.setGravity(Gravity.CENTER);
		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		addView(mTextView, lp);
	}
}
