/*
 * Stand-in for the WiYun engine's Spawn: actions at the same time; it lasts as long as the longest.
 */
package com.wiyun.engine.actions;

public class Spawn extends IntervalAction {

	private final FiniteTimeAction[] actions;

	protected Spawn(FiniteTimeAction[] actions) {
		super(longest(actions));
		this.actions = actions;
	}

	private static float longest(FiniteTimeAction[] actions) {
		float max = 0;
		for (FiniteTimeAction a : actions) {
			max = Math.max(max, a.getDuration());
		}
		return max;
	}

	public static Spawn make(FiniteTimeAction... actions) {
		return new Spawn(actions.clone());
	}

	@Override
	public Action copy() {
		FiniteTimeAction[] copies = new FiniteTimeAction[actions.length];
		for (int i = 0; i < actions.length; i++) {
			copies[i] = (FiniteTimeAction) actions[i].copy();
		}
		return new Spawn(copies);
	}
}
