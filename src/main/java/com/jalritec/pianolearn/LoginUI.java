/*
 * Builds the login form as a vertical, centered linear layout: a label and input for the account,
 * a label and input for the password, then the login button. Padding and sizes come from
 * AppHelper's scale helpers and the widgets from MyStyle factories. LoginActivity takes both
 * inputs and the button through the getters, reads the text and attaches the click handler, so the
 * form holds no logic of its own.
 */
package com.jalritec.pianolearn;

import android.content.Context;
import android.view.Gravity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.jalritec.feeltraining.app.AppHelper;
import com.jalritec.pianolearn.market.BBLinearLayout;
import com.jalritec.pianolearn.util.MyStyle;

public class LoginUI extends BBLinearLayout {
	EditText input1;
	EditText input2;
	TextView lable1;
	TextView lable2;
	Button button;

	public Button getButton() {
		return button;
	}
	public EditText getInput1() {
		return input1;
	}

	public EditText getInput2() {
		return input2;
	}


	public LoginUI(Context ctx) {
		super(ctx);
		
		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER);
		// The same 100 scaled units pad left and right, and top and bottom.
		final int scale_W = AppHelper.scale2Ios_W(100);
		final int scale_H = AppHelper.scale2Ios_H(100);
		setPadding(scale_W, scale_H, scale_W, scale_H);
		
		lable1 = MyStyle.getTextView(ctx, 44, MyStyle.COLOR_TEXT_WHITE);
		lable2 = MyStyle.getTextView(ctx, 44, MyStyle.COLOR_TEXT_WHITE);
		input1 = MyStyle.getEditText(ctx, 44, MyStyle.COLOR_TEXT_GRAY, ctx.getString(R.string.hint_login_enter_account));
		input2 = MyStyle.getEditText(ctx, 44, MyStyle.COLOR_TEXT_GRAY, ctx.getString(R.string.hint_login_enter_passcode));
		input2.setMinWidth(AppHelper.scale2Ios_W(300));
		button = MyStyle.getButton(ctx, 44, MyStyle.COLOR_TEXT_GRAY, R.drawable.login_bt_s);
		
		button.setBackgroundResource(R.drawable.login_bt_s);
		button.setTextColor(MyStyle.COLOR_TEXT_GRAY);
		button.setText(R.string.piano_login);
		button.setPadding(AppHelper.scale2Ios_W(100), AppHelper.scale2Ios_H(10), AppHelper.scale2Ios_W(100), AppHelper.scale2Ios_H(10));

		
		lable1.setGravity(Gravity.CENTER);
		lable2.setGravity(Gravity.CENTER);
		
		// Children are stacked in the order added, so these calls fix the form's top-to-bottom
		// order.
		addLable1();
		addInput1();
		
		addLable2();
		addInput2();
		
		addButton();
		
		// Label texts are set after adding; the views are already attached, so they show on
		// layout.
		lable1.setText(R.string.piano_nickname);
		lable2.setText(R.string.piano_password);

	}

	/**
	 * The button wraps its content, so the layout's center gravity keeps it centered rather than
	 * stretched.
	 */
	private void addButton() {
		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		button.setLayoutParams(params);
		addView(button);

	}

	/**
	 * Labels and inputs fill the width left inside the padding.
	 */
	private void addLable1() {
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		lable1.setLayoutParams(params);
		addView(lable1);

	}

	private void addInput1() {
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		input1.setLayoutParams(params);
		addView(input1);

	}

	private void addLable2() {
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		lable2.setLayoutParams(params);
		addView(lable2);

	}

	private void addInput2() {
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		input2.setLayoutParams(params);
		addView(input2);

	}

}
