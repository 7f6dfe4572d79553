/*
 * Builds a LinearLayout row, horizontal by default, of three styled buttons and a score label,
 * each sized to wrap its content and given a fixed caption.
 */
package com.jalritec.pianolearn.market;

import android.content.Context;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalritec.pianolearn.R;
import com.jalritec.pianolearn.util.MyStyle;

public class ContrallLayout extends LinearLayout {
	Button collection;
	Button market;
	Button gift;
	TextView score;
	public ContrallLayout(Context context) {
		super(context);
		collection=MyStyle.getButton(context,18,MyStyle.COLOR_TEXT_WHITE,R.drawable.next1);
		market=MyStyle.getButton(context, 18, MyStyle.COLOR_TEXT_WHITE, R.drawable.next1);
		gift=MyStyle.getButton(context, 18,MyStyle.COLOR_TEXT_WHITE,R.drawable.next1);
		score=MyStyle.getTextView(context, 18, MyStyle.COLOR_TEXT_WHITE);
		// Children appear in call order: collection, market, gift, then score.
		addColl();
		addMarket();
		addGift();
		addScore();
		collection.setText("收藏夹");
		market.setText("市场");
		gift.setText("领取大礼包");
		// The score text is a fixed literal, not read from any value; no click listeners are
		// attached here.
		score.setText("分数：12");
	}
	private void addColl() {
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		collection.setLayoutParams(params);
		addView(collection);
	}
	private void addMarket() {
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		market.setLayoutParams(params);
		addView(market);
	}
	private void addGift() {
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		gift.setLayoutParams(params);
		addView(gift);
	}
	private void addScore() {
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		score.setLayoutParams(params);
		addView(score);
	}	
}
