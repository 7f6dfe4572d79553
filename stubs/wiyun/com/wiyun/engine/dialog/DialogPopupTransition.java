/*
 * Stand-in for the WiYun engine's popup transition of a Dialog. Nothing animates; a dialog holds
 * the transition it is given.
 */
package com.wiyun.engine.dialog;

public class DialogPopupTransition {

	private DialogPopupTransition() {
	}

	public static DialogPopupTransition make() {
		return new DialogPopupTransition();
	}
}
