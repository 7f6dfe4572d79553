/*
 * Stand-in for the WiYun engine's FadeIn: raises a node's alpha to full over the duration.
 */
package com.wiyun.engine.actions;

public class FadeIn extends IntervalAction {

	protected FadeIn(float duration) {
		super(duration);
	}

	public static FadeIn make(float duration) {
		return new FadeIn(duration);
	}

	@Override
	public Action copy() {
		return new FadeIn(duration);
	}
}
