/*
 * Stand-in for the WiYun engine's Hide: makes a node invisible at once.
 */
package com.wiyun.engine.actions;

public class Hide extends FiniteTimeAction {

	protected Hide() {
		super(0);
	}

	public static Hide make() {
		return new Hide();
	}

	@Override
	public Action copy() {
		return new Hide();
	}
}
