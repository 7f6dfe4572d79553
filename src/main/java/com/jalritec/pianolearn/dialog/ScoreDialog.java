/*
 * Shows a score dialog: a vertical panel with a title, a message and one button. Their texts and
 * the click action are set through chainable setters that each return the dialog. Pressing the
 * button runs the caller's listener and then dismisses the dialog.
 */
package com.jalritec.pianolearn.dialog;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalritec.pianolearn.MyDialog;
import com.jalritec.pianolearn.util.MyStyle;

public class ScoreDialog extends MyDialog {
	
	

	/**
	 * Content view holding the three views that the dialog's setters reach through its getters.
	 */
	public static class ScoreAlertUI extends LinearLayout{
	
		TextView title;
		TextView msg;
		Button button;

		public TextView getTitle() {
			return title;
		}

		public TextView getMsg() {
			return msg;
		}

		public Button getButton() {
			return button;
		}

		public ScoreAlertUI(Context context) {
			super(context);
			
			setOrientation(LinearLayout.VERTICAL);
			setGravity(Gravity.CENTER);
			title = MyStyle.getTextView(context, 16,
					MyStyle.COLOR_TEXT_GRAY);

			msg = MyStyle.getTextView(context, 22,
					MyStyle.COLOR_TEXT_GRAY);
			button = new Button(context);

			// Children appear top to bottom in this call order: title, message, button.
			addTitle();
			addMsg();
			addButton();

			// These defaults show until the setters replace them; the message starts empty.
			title.setText("成绩单");
			msg.setText("");
			button.setText("重新开始");

		}
		
		private void addTitle(){
			LinearLayout.LayoutParams params_text = new LinearLayout.LayoutParams(
					 LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			title.setLayoutParams(params_text);
			addView(title);
		}
		
		private void addMsg(){
			// The message spans the full width, while the title and button wrap their content.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					 LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			msg.setLayoutParams(params);
			addView(msg);
		}
		
		private void addButton(){
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					 LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			button.setLayoutParams(params);
			addView(button);
		}
	}

	private ScoreAlertUI ui;


	public ScoreDialog(Context context) {
		super(context);
		ui = new ScoreAlertUI(context);
		// Fixed width of 300 pixels; the height follows the content.
		this.setContentView(ui, new ViewGroup.LayoutParams(300, ViewGroup.LayoutParams.WRAP_CONTENT));
		// Touching outside also dismisses the dialog, without running the button listener.
		setCanceledOnTouchOutside(true);
	}

	public ScoreDialog setTitle(String title) {
		ui.getTitle().setText(title);
		return this;
	}

	public ScoreDialog setMsg(String msg) {
		ui.getMsg().setText(msg);
		return this;
	}

	public ScoreDialog setButton(String title) {
		ui.getButton().setText(title);
		return this;
	}

	public ScoreDialog setOnclickListener(
			final android.view.View.OnClickListener listener) {
		ui.getButton().setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onClick(v);
				// Dismissal comes after the caller's listener has run.
				dismiss();
			}
		});
		
		return this;

	}

}
