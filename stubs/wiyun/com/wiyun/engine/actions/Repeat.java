/*
 * Stand-in for the WiYun engine's Repeat: one action a number of times over.
 */
package com.wiyun.engine.actions;

public class Repeat extends IntervalAction {

	private final FiniteTimeAction action;
	private final int times;

	protected Repeat(FiniteTimeAction action, int times) {
		super(action.getDuration() * times);
		this.action = action;
		this.times = times;
	}

	public static Repeat make(FiniteTimeAction action, int times) {
		return new Repeat(action, times);
	}

	@Override
	public Action copy() {
		return new Repeat((FiniteTimeAction) action.copy(), times);
	}
}
