/*
 * Stand-in for the WiYun engine's Layer: a window-sized node. Gestures are not detected here;
 * onFling is the hook subclasses override.
 */
package com.wiyun.engine.nodes;

import android.view.MotionEvent;

import com.wiyun.engine.types.WYSize;

public class Layer extends Node {

	private boolean gestureEnabled;

	public Layer() {
		WYSize size = Director.getInstance().getWindowSize();
		width = size.width;
		height = size.height;
		anchorX = 0.5f;
		anchorY = 0.5f;
	}

	public static Layer make() {
		return new Layer();
	}

	public void setGestureEnabled(boolean enabled) {
		gestureEnabled = enabled;
	}

	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		return false;
	}
}
