/*
 * Stand-in for the WiYun engine's FadeOut: lowers a node's alpha to zero over the duration.
 */
package com.wiyun.engine.actions;

public class FadeOut extends IntervalAction {

	protected FadeOut(float duration) {
		super(duration);
	}

	public static FadeOut make(float duration) {
		return new FadeOut(duration);
	}

	@Override
	public Action copy() {
		return new FadeOut(duration);
	}
}
