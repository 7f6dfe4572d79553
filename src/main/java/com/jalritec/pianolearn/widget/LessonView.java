/*
 * A lesson tile that stacks a background, lock overlays, a centered title and a hidden free label
 * in one node. A short tap either opens the VIP purchase screen or reports the tile's index to the
 * app. The show and hide methods choose which overlays appear, and the two touch handlers share
 * the press point through lx and ly.
 */
package com.jalritec.pianolearn.widget;

import android.view.MotionEvent;

import com.jalritec.feeltraining.app.AppHelper;
import com.jalritec.pianolearn.MyApp;
import com.jalritec.pianolearn.R;
import com.jalritec.pianolearn.db.VipKeepor;
import com.jalritec.pianolearn.market.VipActivity;
import com.wiyun.engine.nodes.Director;
import com.wiyun.engine.nodes.Label;
import com.wiyun.engine.nodes.Node;
import com.wiyun.engine.nodes.Sprite;
import com.wiyun.engine.opengl.Texture2D;

public class LessonView extends Node {
	
	Sprite bg, unlock, lock, lock_s;
	Label text, free;
	double lx, ly;
	long index;
	
	private static final int pad = 10;
	private static final String TAG = "lessonView";

	public LessonView(Texture2D texbg, Texture2D texbg_s, Texture2D texlock, Texture2D texunlock, String text ) {
		setRelativeAnchorPoint(true);
		// The size comes from the texbg_s texture, and every layer below is placed against that
		// size.
		setContentSize(texbg_s.getWidth(), texbg_s.getHeight());
		
		bg = Sprite.make(texbg);
		// Each layer is anchored at its bottom-right corner and placed at (width, 0), so all
		// layers line up on the tile's right edge whatever their own widths.
		bg.setAnchor(1, 0);
		bg.setPosition(getWidth(), 0);
		
		unlock = Sprite.make(texunlock);
		unlock.setAnchor(1, 0);
		unlock.setPosition(getWidth(), 0);
		
		lock = Sprite.make(texlock);
		lock.setAnchor(1, 0);
		lock.setPosition(getWidth(), 0);
		
		lock_s = Sprite.make(texbg_s);
		lock_s.setAnchor(1, 0);
		lock_s.setPosition(getWidth(), 0);
		
		this.text = Label.make(text, AppHelper.px2dip(24), null, false, getWidth());
		this.text.setPosition(getWidth()/2, getHeight()/2);
		
		this.free = Label.make(Director.getInstance().getContext().getString(R.string.piano_lesson_text_free), AppHelper.px2dip(24));
		this.free.setAnchor(1, 0);
		this.free.setPosition(getWidth() - pad*2, 0);
		
		addChild(bg);
		addChild(lock_s);
		addChild(this.text);
		addChild(unlock);
		addChild(this.free);
		
		setTouchEnabled(true);
		
		free.setVisible(false);
		
	}
	
	public void setIndex(long no){
		this.index = no;
	}
	
	public void unlock(boolean lo){
		lock.setVisible(!lo);
		unlock.setVisible(lo);
	}
	
	public void free() {
		// A free tile shows only this label, and the touch handler treats a visible label as leave
		// to open the lesson.
		free.setVisible(true);
		lock.setVisible(false);
		unlock.setVisible(false);
	}
	

	public void paid(boolean lo){
		lock_s.setVisible(!lo);
		unlock.setVisible(lo);
	}
	
	public void setText(String t) {
		text.setText(t);
	}
	

	@Override
	public boolean wyTouchesBegan(MotionEvent event) {
		ly = event.getY();
		lx = event.getX();
		return super.wyTouchesBegan(event);
	}

	@Override
	public boolean wyTouchesEnded(MotionEvent event) {

		// Distance from press to release: a press at (100,100) released at (130,140) gives 50,
		// which is not below 50, so it counts as a drag.
		double dx = lx - event.getX();
		double dy = ly - event.getY();
		double delta = Math.sqrt(dx * dx + dy * dy);
		// treat as a tap only when the finger barely moved
		if(delta < 50) {
			// With the free label hidden and no paid VIP flag, the tap opens the purchase screen;
			// otherwise the stored index goes to onChoosed.
			if(!free.isVisible() && !VipKeepor.isVipPaid(Director.getInstance().getContext())){
				VipActivity.launch(MyApp.getContext());
			} else {
				MyApp.getInstance();
				MyApp.getContext().onChoosed(index);
			}
		}
		return super.wyTouchesEnded(event);
	}
}
