/*
 * Stand-in for the WiYun engine's Show: makes a node visible at once.
 */
package com.wiyun.engine.actions;

public class Show extends FiniteTimeAction {

	protected Show() {
		super(0);
	}

	public static Show make() {
		return new Show();
	}

	@Override
	public Action copy() {
		return new Show();
	}
}
