/*
 * A vertical panel that stacks three parts top to bottom: a centred search bar, a middle block,
 * and a ViewPager. The search bar holds an upload button, a text field and a search button. The
 * middle block holds an empty LinearLayout with a CirclePageIndicator under it. The constructor
 * builds every view first and then calls the add methods in a fixed order. That order sets both
 * which container each child joins and its position in that container. Callers reach the parts
 * through the getters to fill the pager, wire the indicator and handle clicks.
 */
package com.jalritec.pianolearn.market;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.text.InputType;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.jalritec.feeltraining.app.AppHelper;
import com.jalritec.pianolearn.R;
import com.jalritec.pianolearn.util.MyStyle;
import com.viewpagerindicator.CirclePageIndicator;

public class MessageUI extends LinearLayout{
	private ViewPager viewPager;
	private LinearLayout linearLayout;
	private CirclePageIndicator indicator;
	EditText editText;
	ImageButton button;
	ImageButton upload;
	private BBLinearLayout layout;
	private LinearLayout midLayout;
	
	public CirclePageIndicator getIndicator() {
		return indicator;
	}
	
	public ViewPager getViewPager() {
		return viewPager;
	}
	
	public LinearLayout getLinearLayout() {
		return linearLayout;
	}
	
	public ImageButton getButton() {
		return button;
	}
	
	public ImageButton getUpload() {
		return upload;
	}
	
	public EditText getEditText() {
		return editText;
	}

	/**
	 * Views are created before any add method runs, because each add method only attaches views
	 * that already exist; calling one earlier would add a null child.
	 */
	public MessageUI(Context context) {
		super(context);
		setOrientation(LinearLayout.VERTICAL);
		layout = new BBLinearLayout(getContext());
		layout.setGravity(Gravity.CENTER);
		setGravity(Gravity.CENTER);
		viewPager=new ViewPager(context);
		linearLayout = new LinearLayout(context);
		indicator = new CirclePageIndicator(context);
		editText = MyStyle.getEditText(context, 26f,
				MyStyle.COLOR_TEXT_BLACK,
				context.getString(R.string.piano_search));
		editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		button = new ImageButton(context);
		button.setBackgroundColor(Color.TRANSPARENT);
		button.setImageResource(R.drawable.seachdit);
		upload = new ImageButton(context);
		upload.setBackgroundColor(Color.TRANSPARENT);
		upload.setImageResource(R.drawable.av_upload);
		midLayout=new LinearLayout(context);
		midLayout.setOrientation(VERTICAL);
		// The call order is the on-screen order: the search bar is added to this view first, then
		// midLayout, then the ViewPager, and midLayout receives linearLayout before the indicator.
		addLayout();
		addEdit();
		addButton();
		addListView();
		addLinearLayout();
		addIndicator();
		addMid();
		addViewPager();
	}
	
	private void addMid() {
		LayoutParams params = new LayoutParams(
				LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		midLayout.setLayoutParams(params);
		addView(midLayout);
	}

	/**
	 * The bar is 550 by 56 design units, scaled to the screen, with 100 scaled units of margin on
	 * the left and right.
	 */
	private void addLayout() {
		LayoutParams params = new LayoutParams(
				AppHelper.scale2Ios_W(550f),
				AppHelper.scale2Ios_H(56f));
		params.setMargins(AppHelper.scale2Ios_W(100f), 0, AppHelper.scale2Ios_W(100f), 0);
		layout.setLayoutParams(params);
		addView(layout);
	}
	private void addEdit() {
		// Adding upload before the text field places it at the start of the bar, with the search
		// button added after the text field by addButton.
		layout.addView(upload);
		// Weight 1 lets the text field take whatever width the two image buttons leave.
		LayoutParams params = new LayoutParams(
				LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT,
				1.0f);
		editText.setPadding(8, 0, 0, 0);
		layout.addView(editText,params);
	}
	private void addButton() {
		layout.addView(button);
	}
	private void addListView() {
		
	}
	private void addLinearLayout() {
		// Weight 1 gives this empty container the spare height inside midLayout.
		LayoutParams params = new LayoutParams(
				LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT,
				1.0f);
		linearLayout.setLayoutParams(params);
		// params is the same object just handed to setLayoutParams, so this bottom margin applies
		// to linearLayout.
		params.bottomMargin=AppHelper.scale2Ios_H(6f);
		midLayout.addView(linearLayout);
	}
	
	private void addIndicator() {
		LayoutParams params = new LayoutParams(
				LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		indicator.setLayoutParams(params);
		midLayout.addView(indicator);
		
	}
	
	private void addViewPager() {
		// With weight 1 in this vertical layout, the pager stretches over the height left below
		// the search bar and middle block.
		LayoutParams params = new LayoutParams(
				LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT,1.0f);
		viewPager.setLayoutParams(params);
		addView(viewPager);
	}
}
