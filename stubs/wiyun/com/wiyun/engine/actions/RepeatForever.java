/*
 * Stand-in for the WiYun engine's RepeatForever: one action over and over until stopped.
 */
package com.wiyun.engine.actions;

public class RepeatForever extends Action {

	private final IntervalAction action;

	protected RepeatForever(IntervalAction action) {
		this.action = action;
	}

	public static RepeatForever make(IntervalAction action) {
		return new RepeatForever(action);
	}

	@Override
	public Action copy() {
		return new RepeatForever((IntervalAction) action.copy());
	}

	@Override
	public float getDuration() {
		return Float.POSITIVE_INFINITY;
	}
}
