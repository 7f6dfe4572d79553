/*
 * A list row with a category name that fills the spare width and a next-arrow icon after it. Both
 * have 12 scaled units of margin on every side.
 */
package com.jalritec.pianolearn.market;

import android.content.Context;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalritec.feeltraining.app.AppHelper;
import com.jalritec.pianolearn.R;
import com.jalritec.pianolearn.util.MyStyle;

public class SongTypeItem extends BBLinearLayout {


	TextView name;

	public TextView getName() {
		return name;
	}

	public SongTypeItem(Context context) {

		super(context);
		setGravity(Gravity.CENTER_VERTICAL);
		name = MyStyle.getTextView(context, 24f, MyStyle.COLOR_TEXT_WHITE, true);
		// The name is added before the icon so that the arrow sits at the end of the row.
		addName();
		addIcon();
	}

	private void addIcon() {
		ImageView imageView = new ImageView(getContext());
		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		int scale2Ios_H = AppHelper.scale2Ios_H(12F);
		params.rightMargin = scale2Ios_H;
		params.topMargin = scale2Ios_H;
		params.bottomMargin = scale2Ios_H;
		params.leftMargin = scale2Ios_H;
		imageView.setLayoutParams(params);
		addView(imageView);
		imageView.setImageResource(R.drawable.navigation_next_item);
		// The icon is not focusable, so the row itself can take focus.
		imageView.setFocusable(false);
	}

	private void addName() {
		// Weight 1 makes the name take all width the icon leaves, which keeps the arrow at the far
		// end whatever the name's length.
		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1f);
		int scale2Ios_H = AppHelper.scale2Ios_H(12F);
		params.rightMargin = scale2Ios_H;
		params.topMargin = scale2Ios_H;
		params.bottomMargin = scale2Ios_H;
		params.leftMargin = scale2Ios_H;
		name.setLayoutParams(params);
		addView(name);
	}
}
