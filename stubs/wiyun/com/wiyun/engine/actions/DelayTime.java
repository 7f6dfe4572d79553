/*
 * Stand-in for the WiYun engine's DelayTime: waits for the duration, changing nothing.
 */
package com.wiyun.engine.actions;

public class DelayTime extends IntervalAction {

	protected DelayTime(float duration) {
		super(duration);
	}

	public static DelayTime make(float duration) {
		return new DelayTime(duration);
	}

	@Override
	public Action copy() {
		return new DelayTime(duration);
	}
}
