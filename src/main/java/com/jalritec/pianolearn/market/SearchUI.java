/*
 * A RelativeLayout with a centred search bar at the top and a list filling the space below it to
 * the bottom. The bar holds a text field and a search button.
 */
package com.jalritec.pianolearn.market;

import android.content.Context;
import android.graphics.Color;
import android.text.InputType;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.jalritec.feeltraining.app.AppHelper;
import com.jalritec.pianolearn.R;
import com.jalritec.pianolearn.util.MyStyle;

public class SearchUI extends RelativeLayout {
	IpListView listView;
	EditText editText;
	ImageButton button;
	/**
	 * Built in the field initializer, which runs after the super constructor, so getContext() is
	 * already set here.
	 */
	private BBLinearLayout layout=new BBLinearLayout(getContext());//容器widget
	/**
	 * Fixed view ids let the RelativeLayout rules refer to siblings; the list's BELOW rule uses
	 * ID_BUTTON, which is the bar's id.
	 */
	private static final int ID_BUTTON=10;
	private static final int ID_TEXT=20;
	private static final int ID_LIST=30;
	public IpListView getListView() {
		return listView;
	}
	public EditText getEditText() {
		return editText;
	}
	public ImageButton getButton() {
		return button;
	}
	public SearchUI(Context context) {

		super(context);
		layout.setGravity(Gravity.CENTER);
		listView = initList();
		editText = MyStyle.getEditText(context, 26f,
				MyStyle.COLOR_TEXT_BLACK,
				context.getString(R.string.piano_search));
		editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		button = new ImageButton(context);
		button.setBackgroundColor(Color.TRANSPARENT);
		button.setImageResource(R.drawable.seachdit);
		listView.setId(ID_LIST);
		editText.setId(ID_TEXT);
		// Ids are assigned before addList so that the rule naming ID_BUTTON matches the bar.
		layout.setId(ID_BUTTON);
		addLayout();
		addEdit();
		addButton();
		addList();
	}
	private IpListView initList() {
		// The list is built with the application context, not the context of this view.
		IpListView listView=new IpListView(getContext().getApplicationContext());
		listView.setDeviderColor(MyStyle.COLOR_TEXT_WHITE,AppHelper.scale2Ios_H(4f));
		return listView;
	}
	private void addList() {
		LayoutParams params = new LayoutParams(
				LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		// BELOW the bar together with ALIGN_PARENT_BOTTOM makes the list run from under the search
		// bar to the bottom edge, with 80 scaled units of side margin.
		params.addRule(RelativeLayout.BELOW,ID_BUTTON);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		params.leftMargin=params.rightMargin=AppHelper.scale2Ios_W(80f);
		listView.setLayoutParams(params);
		addView(listView);
	}
	private void addLayout() {
		LayoutParams params = new LayoutParams(
				AppHelper.scale2Ios_W(550f),
				AppHelper.scale2Ios_H(56f));
		// Only centred horizontally; with no vertical rule the bar sits at the top.
		params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		layout.setLayoutParams(params);
		addView(layout);
	}
	private void addEdit() {
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT,
				1.0f);
		editText.setPadding(8, 0, 0, 0);
		layout.addView(editText,params);
	}
	private void addButton() {
		layout.addView(button);
	}
}
