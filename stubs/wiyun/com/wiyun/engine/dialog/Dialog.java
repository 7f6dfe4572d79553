/*
 * Stand-in for the WiYun engine's Dialog: a layer with a title, a content node and buttons, shown
 * on top of the running scene. Nothing renders; the dialog holds what it is given, show() adds it
 * to the running scene and dismiss() takes it out. Each button calls its TargetSelector when
 * clicked.
 */
package com.wiyun.engine.dialog;

import com.wiyun.engine.nodes.Button;
import com.wiyun.engine.nodes.Director;
import com.wiyun.engine.nodes.Layer;
import com.wiyun.engine.nodes.Node;
import com.wiyun.engine.nodes.Scene;
import com.wiyun.engine.utils.TargetSelector;

import java.util.ArrayList;
import java.util.List;

public class Dialog extends Layer {

	private final float[] padding = new float[4];
	private Node title;
	private Node content;
	private final List<Button> buttons = new ArrayList<Button>();
	private DialogPopupTransition transition;
	private int backKeyButtonIndex = -1;
	private boolean showing;

	protected Dialog() {
	}

	public static Dialog make_3() {
		return new Dialog();
	}

	public Dialog setBackgroundPadding(float left, float top, float right, float bottom) {
		padding[0] = left;
		padding[1] = top;
		padding[2] = right;
		padding[3] = bottom;
		return this;
	}

	public Dialog setTitle(Node title) {
		if (this.title != null) {
			removeChild(this.title, true);
		}
		this.title = title;
		addChild(title);
		return this;
	}

	public Dialog setContent(Node content) {
		if (this.content != null) {
			removeChild(this.content, true);
		}
		this.content = content;
		addChild(content);
		return this;
	}

	/** The button's look comes from the button; the label, when given, goes on it. */
	public Dialog addButton(Button button, Node label, TargetSelector selector) {
		button.setSelector(selector);
		if (label != null) {
			button.addChild(label);
		}
		buttons.add(button);
		addChild(button);
		return this;
	}

	public Dialog setTransition(DialogPopupTransition transition) {
		this.transition = transition;
		return this;
	}

	public Dialog setBackKeyEquivalentButtonIndex(int index) {
		backKeyButtonIndex = index;
		return this;
	}

	public void show(boolean withTransition) {
		Scene scene = Director.getInstance().getRunningScene();
		if (scene != null && getParent() == null) {
			scene.addChild(this, Integer.MAX_VALUE);
		}
		showing = true;
	}

	public void dismiss(boolean withTransition) {
		if (getParent() != null) {
			getParent().removeChild(this, true);
		}
		showing = false;
	}

	public boolean isShowing() {
		return showing;
	}

	public Node getTitle() {
		return title;
	}
}
