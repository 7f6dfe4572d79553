/*
 * Stand-in for the WiYun engine's IntervalAction: a finite action that changes a node over its
 * duration and can be played backwards.
 */
package com.wiyun.engine.actions;

public abstract class IntervalAction extends FiniteTimeAction {

	protected IntervalAction(float duration) {
		super(duration);
	}

	/** The action played backwards; the actions the project reverses say how. */
	public IntervalAction reverse() {
		throw new UnsupportedOperationException(getClass().getSimpleName() + " has no reverse here");
	}
}
