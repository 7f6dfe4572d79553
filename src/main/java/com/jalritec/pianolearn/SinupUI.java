/*
 * Builds a vertical, centred sign-up form with three labelled text fields (nickname, email,
 * passcode) and a register button below them. Each field is wrapped in a padded ItemView row. The
 * button is centred horizontally. Callers read the input and attach a click handler through the
 * getters, because this class sets no listeners of its own.
 */
package com.jalritec.pianolearn;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalritec.feeltraining.app.AppHelper;
import com.jalritec.pianolearn.market.BBLinearLayout;
import com.jalritec.pianolearn.util.MyStyle;

public class SinupUI extends BBLinearLayout {
	public EditText getName() {
		return name;
	}

	public EditText getInput1() {
		return input1;
	}

	public EditText getInput2() {
		return input2;
	}

	public Button getCommit() {
		return commit;
	}

	/**
	 * Each of these is assigned once in the constructor, and the getters return these same
	 * instances.
	 */
	EditText name, input1, input2;
	Button commit;
	public SinupUI(Context context) {
		super(context);
		setOrientation(LinearLayout.VERTICAL);
		setGravity(Gravity.CENTER);

		// The three fields share one text size and colour and differ only in their hint strings.
		name = MyStyle.getEditText(context, 44, MyStyle.COLOR_TEXT_GRAY,
				context.getString(R.string.hint_regist_enter_nickname));
		input1 = MyStyle.getEditText(context, 44, MyStyle.COLOR_TEXT_GRAY,
				context.getString(R.string.hint_regist_enter_email));
		input2 = MyStyle.getEditText(context, 44, MyStyle.COLOR_TEXT_GRAY,
				context.getString(R.string.hint_login_enter_passcode));
		commit = MyStyle.getButton(context, 44, MyStyle.COLOR_TEXT_GRAY,
				R.drawable.login_bt_s);
		// Horizontal padding (100) is scaled against width and vertical padding (10) against
		// height, so the button's size follows the screen rather than the text.
		commit.setPadding(AppHelper.scale2Ios_W(100),
				AppHelper.scale2Ios_H(10), AppHelper.scale2Ios_W(100),
				AppHelper.scale2Ios_H(10));
		commit.setText(R.string.piano_regist);
		// The call order sets the on-screen order from top to bottom, and addCommit runs last so
		// the button sits under the fields. The email row reuses the email hint string as its
		// label.
		addItem(name, context.getString(R.string.piano_nickname));
		addItem(input1, context.getString(R.string.hint_regist_enter_email));
		addItem(input2, context.getString(R.string.piano_password));
		addCommit();
	}

	private void addCommit() {
		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.CENTER_HORIZONTAL;
		commit.setLayoutParams(params);
		AppHelper.scale2Ios_W(50);
		addView(commit);
	}

	/**
	 * Each row fills the form's width and gets the same scaled padding of 20 on all four sides.
	 */
	private void addItem(View view, String title) {
		ItemView itemView = new ItemView(getContext(), title, view);
		LayoutParams params = new LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT);
		int pad = AppHelper.scale2Ios_W(20);
		itemView.setPadding(pad, pad, pad, pad);
		itemView.setLayoutParams(params);
		addView(itemView);
	}

	/**
	 * One horizontal row: the title with weight 3, then a wrapper holding the given view with
	 * weight 1; both fill the parent, so the title gets a quarter of the row.
	 */
	public class ItemView extends LinearLayout {
		TextView title;
		View view;

		/**
		 * The title is created before addTitle and addView run, and addTitle runs first so the
		 * title is the left child of the row.
		 */
		public ItemView(Context context, String name, View view) {
			super(context);
			setGravity(Gravity.CENTER_VERTICAL);
			this.view = view;
			title = MyStyle.getTextView(context, 22, MyStyle.COLOR_TEXT_WHITE);
			title.setText(name);
			addTitle();
			addView();
		}

		private void addTitle() {
			LayoutParams params = new LayoutParams(LayoutParams.FILL_PARENT,
					LayoutParams.WRAP_CONTENT, 3);
			title.setLayoutParams(params);
			addView(title);
		}

		/**
		 * This no-argument method only overloads the inherited addView(View), so the
		 * addView(layout) call below still goes to LinearLayout.
		 */
		private void addView() {
			LayoutParams params = new LayoutParams(LayoutParams.FILL_PARENT,
					LayoutParams.WRAP_CONTENT, 1);

			LinearLayout layout = new LinearLayout(getContext());
			layout.setGravity(Gravity.LEFT);
			layout.setLayoutParams(params);
			addView(layout);
			// Only an EditText receives the wrapper's weighted, fill-parent params, so it
			// stretches to the wrapper's width. Other views, such as a button, keep their own
			// size.
			if (view instanceof EditText) {
				view.setLayoutParams(params);
			}
			layout.addView(view);
		}
	}
}
