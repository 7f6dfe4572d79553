package com.jalritec.pianolearn.widget;

import android.content.Context;
import android.view.MotionEvent;

import com.jalritec.pianolearn.db.VipKeepor;
import com.jalritec.pianolearn.gui.ControlListener;
import com.wiyun.engine.nodes.Director;
import com.wiyun.engine.nodes.Label;
import com.wiyun.engine.nodes.Node;
import com.wiyun.engine.types.WYColor3B;
import com.wiyun.engine.types.WYPoint;

/**
 * A tip inviting the player to become a VIP; tapping its text opens the VIP screen through the
 * listener, while a tap elsewhere in its box goes on to the lesson cards beneath. Only shown to
 * players who are not VIP yet.
 */
public class VipTip extends Node {
	private final ControlListener listener;
	private final Label text;

	public VipTip(ControlListener listener) {
		this.listener = listener;
		setRelativeAnchorPoint(true);
		text = Label.make("开通VIP，解锁全部课程", 20);
		text.setColor(WYColor3B.make(0xff, 0xd7, 0x00));
		addChild(text);
		Context context = Director.getInstance().getContext();
		setVisible(context == null || !VipKeepor.isVipPaid(context));
		setTouchEnabled(true);
	}

	/** Keeps the text in the middle of the tip. */
	@Override
	public void setContentSize(float width, float height) {
		super.setContentSize(width, height);
		text.setPosition(width / 2, height / 2);
	}

	@Override
	public boolean wyTouchesBegan(MotionEvent event) {
		return isVisible() && onText(event);
	}

	@Override
	public boolean wyTouchesEnded(MotionEvent event) {
		if (isVisible() && onText(event)) {
			listener.vip();
			return true;
		}
		return false;
	}

	private boolean onText(MotionEvent event) {
		WYPoint point = Director.getInstance().convertToGL(event.getX(), event.getY());
		return text.getBoundingBoxRelativeToWorld().containsPoint(point);
	}
}
