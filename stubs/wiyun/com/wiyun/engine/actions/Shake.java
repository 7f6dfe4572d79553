/*
 * Stand-in for the WiYun engine's Shake: jitters a node within a radius over the duration.
 */
package com.wiyun.engine.actions;

public class Shake extends IntervalAction {

	private final float radius;

	protected Shake(float duration, float radius) {
		super(duration);
		this.radius = radius;
	}

	public static Shake make(float duration, float radius) {
		return new Shake(duration, radius);
	}

	@Override
	public Action copy() {
		return new Shake(duration, radius);
	}
}
