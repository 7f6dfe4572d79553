/*
 * One song row made of three vertical columns. The first column shows name, score and price; the
 * second shows creation date, download count and creator; the third holds a centred audio play
 * button. The field initializers create the column containers. The constructor then styles the
 * text views, attaches the columns, and adds each text view to its column in a fixed order.
 */
package com.jalritec.pianolearn.market;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalritec.pianolearn.util.MyStyle;

public class SongItem extends BBLinearLayout {
	/**
	 * Field initializers run after super(context), so initLayout can call getContext() here. The
	 * column fields must be declared before the constructor body adds them.
	 */
	BBLinearLayout layout1 = initLayout();
	BBLinearLayout layout2 = initLayout();
	BBLinearLayout layout3 = initLayout();
	TextView name;
	TextView score;
	TextView price;
	TextView user;
	TextView times;
	TextView lable;
	AudioPlayButton listen;

	public AudioPlayButton getListen() {
		return listen;
	}

	public TextView getTimes() {
		return times;
	}

	public TextView getLable() {
		return lable;
	}

	public TextView getScore() {
		return score;
	}

	public TextView getName() {
		return name;
	}

	public TextView getUser() {
		return user;
	}

	public TextView getPrice() {
		return price;
	}

	public SongItem(Context context) {
		super(context);
		name = MyStyle.getTextView(context, 24f, MyStyle.COLOR_TEXT_WHITE, true);
		score = MyStyle.getTextView(context, 24f, MyStyle.COLOR_BG_PORPLE, true);
		price = MyStyle.getTextView(context, 24f, MyStyle.COLOR_BG_PORPLE, true);
		user = MyStyle.getTextView(context, 24f, MyStyle.COLOR_TEXT_WHITE, true);
		times = MyStyle.getTextView(context, 24f, MyStyle.COLOR_BG_PORPLE, true);
		lable = MyStyle.getTextView(context, 24f, MyStyle.COLOR_BG_PORPLE, true);
		listen = new AudioPlayButton(context);
		// Columns are attached first, in order 1, 2, 3. The add methods then put views into them,
		// and the call order sets the top-to-bottom order inside each column.
		addLayout1();
		addLayout2();
		addLayout3();
		addName();
		addScore();
		addPrice();
		addUser();
		addTimes();
		addLable();
		addListen();
	}

	private void addListen() {
		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		listen.setLayoutParams(params);
		layout3.addView(listen);
	}

	private void addTimes() {
		// Each text view has weight 1 in its vertical column, so the three labels in a column
		// share its height equally.
		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 1f);
		times.setLayoutParams(params);
		layout2.addView(times);
	}

	private void addLable() {
		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 1f);
		lable.setLayoutParams(params);
		layout2.addView(lable);
	}

	private void addScore() {
		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 1f);
		score.setLayoutParams(params);
		layout1.addView(score);
	}

	private void addName() {
		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 1f);
		name.setLayoutParams(params);
		layout1.addView(name);
	}

	private void addUser() {
		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 1f);
		user.setLayoutParams(params);
		layout2.addView(user);
	}

	private void addPrice() {
		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 1f);
		price.setLayoutParams(params);
		layout1.addView(price);
	}

	private void addLayout1() {
		// The weights 4 for the first two columns and 7 for the play-button column split the row's
		// spare space as 4:4:7.
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 4f);
		layout1.setLayoutParams(params);
		addView(layout1);
	}

	private void addLayout2() {
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 4f);
		layout2.setLayoutParams(params);
		addView(layout2);
	}

	private void addLayout3() {
		// MATCH_PARENT height together with CENTER gravity keeps the play button centred in its
		// column.
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 7.0f);
		layout3.setLayoutParams(params);
		layout3.setGravity(Gravity.CENTER);
		addView(layout3);
	}

	/**
	 * Every column is vertical with its contents centred vertically.
	 */
	private BBLinearLayout initLayout() {
		BBLinearLayout layout = new BBLinearLayout(getContext());
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.CENTER_VERTICAL);
		return layout;
	}
}
