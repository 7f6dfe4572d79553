/*
 * Builds the send-flowers dialog entirely in code, without a layout file: a title, a horizontal
 * radio row, an optional message field and an even two-button row. The flower count travels as the
 * radio buttons' view ids, so the id checked in mCountGroup is the number handed to the listener.
 * Sending reads the count and the trimmed text, closes the dialog, and then calls onSendFlower.
 */
package com.jalritec.ychmusic.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.jalritec.common.OnChattingListener;
import com.jalritec.util.DensityUtil;
import com.jalritec.ychmusic.BaseActivity;

/**
 * The chat's "send flowers" dialog: the user picks how many flowers (1 to 5) and may add a
 * message; 赠送 hands both to OnChattingListener.onSendFlower, 取消 closes the dialog.
 */
public class PFSendFlowDialog extends Dialog {

	private static final int MAX_FLOWERS = 5;

	private final BaseActivity mActivity;
	private final OnChattingListener mListener;
	private RadioGroup mCountGroup;
	private EditText mMessage;

	public PFSendFlowDialog(BaseActivity activity, OnChattingListener listener) {
		super(activity);
		mActivity = activity;
		mListener = listener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, which runs at the end of this
		// method.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// 16 dp converted to pixels, used as the root padding and as the radio row's top margin.
		int pad = DensityUtil.dip2px(mActivity, 16);

		LinearLayout root = new LinearLayout(mActivity);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setPadding(pad, pad, pad, pad);

		TextView title = new TextView(mActivity);
		title.setText("送花");
		title.setTextSize(18);
		title.setGravity(Gravity.CENTER);
		root.addView(title, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		mCountGroup = new RadioGroup(mActivity);
		mCountGroup.setOrientation(RadioGroup.HORIZONTAL);
		for (int count = 1; count <= MAX_FLOWERS; count++) {
			RadioButton button = new RadioButton(mActivity);
			// The id equals the count, so changing these ids changes the number of flowers sent.
			button.setId(count);
			button.setText(count + "朵");
			mCountGroup.addView(button);
		}
		// Pre-selecting 1 means getCheckedRadioButtonId never returns -1, since a tap cannot
		// uncheck a radio button.
		mCountGroup.check(1);
		LinearLayout.LayoutParams groupParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		groupParams.topMargin = pad;
		root.addView(mCountGroup, groupParams);

		mMessage = new EditText(mActivity);
		mMessage.setHint("说点什么吧(可不填)");
		root.addView(mMessage, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		LinearLayout buttons = new LinearLayout(mActivity);
		buttons.setOrientation(LinearLayout.HORIZONTAL);
		Button cancel = new Button(mActivity);
		cancel.setText("取消");
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		Button send = new Button(mActivity);
		send.setText("赠送");
		send.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With the third button checked this is 3.
				int count = mCountGroup.getCheckedRadioButtonId();
				// May be an empty string, as the message is optional.
				String content = mMessage.getText().toString().trim();
				dismiss();
				// Without a listener, send only closes the dialog.
				if (mListener != null) {
					mListener.onSendFlower(count, content);
				}
			}
		});
		// Width 0 with weight 1 on both buttons splits the row into two equal halves.
		buttons.addView(cancel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		buttons.addView(send, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		root.addView(buttons, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		setContentView(root);
	}
}
