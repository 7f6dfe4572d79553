/*
 * Stand-in for the WiYun engine's Sequence: actions one after another.
 */
package com.wiyun.engine.actions;

/**
 * Duration is the sum of the parts' durations, so parts of 0.5 and 1.5 give 2.
 */
public class Sequence extends IntervalAction {

	private final FiniteTimeAction[] actions;

	protected Sequence(FiniteTimeAction[] actions) {
		super(total(actions));
		this.actions = actions;
	}

	private static float total(FiniteTimeAction[] actions) {
		float sum = 0;
		for (FiniteTimeAction a : actions) {
			sum += a.getDuration();
		}
		return sum;
	}

	public static Sequence make(FiniteTimeAction... actions) {
		return new Sequence(actions.clone());
	}

	@Override
	public Action copy() {
		FiniteTimeAction[] copies = new FiniteTimeAction[actions.length];
		for (int i = 0; i < actions.length; i++) {
			copies[i] = (FiniteTimeAction) actions[i].copy();
		}
		return new Sequence(copies);
	}
}
