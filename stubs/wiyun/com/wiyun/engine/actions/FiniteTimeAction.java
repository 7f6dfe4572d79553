/*
 * Stand-in for the WiYun engine's FiniteTimeAction: an action with a fixed duration.
 */
package com.wiyun.engine.actions;

public abstract class FiniteTimeAction extends Action {

	protected final float duration;

	protected FiniteTimeAction(float duration) {
		this.duration = duration;
	}

	@Override
	public float getDuration() {
		return duration;
	}
}
