/*
 * Stand-in for the WiYun engine's Button: a node with normal/selected/disabled/focused looks and a
 * target+selector it calls when clicked. Nothing renders; a touch that ends on the button, or a
 * run calling click(), calls the selector by reflection.
 */
package com.wiyun.engine.nodes;

import android.view.MotionEvent;

import com.wiyun.engine.opengl.Texture2D;
import com.wiyun.engine.utils.TargetSelector;

public class Button extends Node {

	private final Node normal;
	private final Node selected;
	private final Node disabled;
	private final Node focused;
	private TargetSelector selector;

	protected Button(Node normal, Node selected, Node disabled, Node focused, TargetSelector selector) {
		this.normal = normal;
		this.selected = selected;
		this.disabled = disabled;
		this.focused = focused;
		this.selector = selector;
		anchorX = 0.5f;
		anchorY = 0.5f;
		relativeAnchorPoint = true;
		touchEnabled = true;
		if (normal != null) {
			width = normal.width;
			height = normal.height;
		}
	}

	public static Button make(int normal, int selected, Object target, String selector) {
		return new Button(sprite(normal), sprite(selected), null, null,
				new TargetSelector(target, selector, null));
	}

	public static Button make(int normal, int selected, int disabled, int focused) {
		return new Button(sprite(normal), sprite(selected), sprite(disabled), sprite(focused), null);
	}

	public static Button make(Node normal, Node selected, Node disabled, Node focused,
			Object target, String selector) {
		return new Button(normal, selected, disabled, focused, new TargetSelector(target, selector, null));
	}

	private static Sprite sprite(int resId) {
		return Sprite.make(Texture2D.makePNG(resId));
	}

	/** What a click calls; the dialog sets it for the buttons it is given. */
	public void setSelector(TargetSelector selector) {
		this.selector = selector;
	}

	public TargetSelector getSelector() {
		return selector;
	}

	/** Calls the target's selector, as a tap on the button does. */
	public void click() {
		if (selector != null) {
			selector.invoke();
		}
	}

	@Override
	public boolean wyTouchesBegan(MotionEvent event) {
		return true;
	}

	@Override
	public boolean wyTouchesEnded(MotionEvent event) {
		if (getBoundingBoxRelativeToWorld().containsPoint(
				Director.getInstance().convertToGL(event.getX(), event.getY()))) {
			click();
		}
		return true;
	}
}
