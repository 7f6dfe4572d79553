/*
 * Builds Android views with shared sizes and colors. Each getter creates a new view, sets its text
 * size in pixels from AppHelper.scale2Ios_H of the given size, and sets its color or background.
 * Colors are parsed from hex once, when the class loads.
 */
package com.jalritec.pianolearn.util;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalritec.feeltraining.app.AppHelper;
import com.jalritec.pianolearn.R;

public class MyStyle {
	/**
	 * Sizes passed to getVactor by getVactor70 and getVactor50; getVactor60 uses the float below.
	 */
	public final static int SIZE_VACTOR_TEAM = 70, SIZE_VACTOR_VISTOR = 50;
	public final static float SIZE_VACTOR_MEMBER = 60;
	public final static String url = "http://a4.mzstatic.com/us/r1000/063/Purple/v4/ab/04/dd/ab04ddaf-8829-5a37-4d6b-543c5c8b2436/mzl.bijadceq.512x512-75.png";

	public final static int SIZE_LABLE = 16, SIZE_CONTENT = 22, SIZE_TITLE = 26;
	public final static float SIZE_BUTTON_L = 20f, SIZE_BUTTON_M = 18f;
	public final static int SIZE_MEMO = 18;
	public final static float SIZE_NAME = 24f;
	public final static int SIZE_TIME = 16;
	final static public int COLOR_BG_MAIN = Color.parseColor("#dfe4e7");
	final static public int COLOR_BG_GREEN = Color.parseColor("#b8cdbe");
	final static public int COLOR_BG_BLUE = Color.parseColor("#6f9bb4");
	final static public int COLOR_BG_PORPLE = Color.parseColor("#c8b4cd");
	final static public int COLOR_BG_GRAY = Color.parseColor("#959595");
	final static public int COLOR_TEXT_BLACK = Color.parseColor("#111111");
	final static public int COLOR_TEXT_WHITE = Color.parseColor("#ffffff");
	final static public int COLOR_TEXT_GRAY = Color.parseColor("#858585");
	final static public int COLOR_TEXT_BLUE = Color.parseColor("#004850");
	final static public int COLOR_TEXT_BLUE_LIGHT = Color
			.parseColor("#d5f06b");

	public static void init(Context context) {

	}

	public static ImageView getVactor60(Context e) {
		return getVactor(e, SIZE_VACTOR_MEMBER);
	}

	public static ImageView getVactor50(Context e) {
		return getVactor(e, SIZE_VACTOR_VISTOR);
	}

	public static ImageView getVactor70(Context e) {
		return getVactor(e, SIZE_VACTOR_TEAM);
	}

	public static TextView getTextView(Context e, float s, int color) {
		TextView v = new TextView(e);
		// Unit 0 is TypedValue.COMPLEX_UNIT_PX, so the scaled value is used as raw pixels.
		v.setTextSize(0, AppHelper.scale2Ios_H(s));
		v.setTextColor(color);
		return v;
	}

	public static EditText getEditText(Context e, float s, int color,
			String hint) {
		EditText v = new EditText(e);
		v.setTextSize(0, AppHelper.scale2Ios_H(s));
		v.setTextColor(color);
		// The drawable replaces the default EditText background.
		v.setBackgroundResource(R.drawable.worldbg_login);// 设置背景
		// The hint and its gray color are set only when a hint is given.
		if (hint != null) {
			v.setHintTextColor(COLOR_BG_GRAY);
			v.setHint(hint);
		}
		return v;
	}

	public static TextView getTextView(Context e, float s, int color,
			final boolean isSingle) {
		// Android scrolls a marquee only while the view is focused or selected, so a single-line
		// view always reports focus.
		TextView v = new TextView(e) {

			// 单行时始终视为获得焦点，以便跑马灯滚动
			@Override
			public boolean isFocused() {
				if (isSingle) {
					return true;
				} else
					return super.isFocused();
			}

		};
		v.setTextSize(0, AppHelper.scale2Ios_H(s));
		v.setTextColor(color);
		if (isSingle) {
			v.setSingleLine(true);
			v.setEllipsize(TextUtils.TruncateAt.MARQUEE);
			// Scrolling stops after three repeats.
			v.setMarqueeRepeatLimit(3);

		}
		return v;
	}

	public static ImageView getVactor(Context e, float s) {
		ImageView v = new ImageView(e);

		// Square: width and height are both the scaled size.
		v.setLayoutParams(new ViewGroup.LayoutParams(AppHelper
				.scale2Ios_H(s), AppHelper.scale2Ios_H(s)));
		return v;

	}

	public static Button getButton(Context e, float s, int color, int resid) {

		Button b = new Button(e);
		b.setTextSize(0, AppHelper.scale2Ios_H(s));
		b.setTextColor(color);
		// resid replaces the button's default background.
		b.setBackgroundResource(resid);
		return b;

	}
}
