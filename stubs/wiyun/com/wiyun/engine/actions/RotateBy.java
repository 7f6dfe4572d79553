/*
 * Stand-in for the WiYun engine's RotateBy: turns a node by an angle (degrees) over the duration.
 */
package com.wiyun.engine.actions;

public class RotateBy extends IntervalAction {

	private final float angle;

	protected RotateBy(float duration, float angle) {
		super(duration);
		this.angle = angle;
	}

	public static RotateBy make(float duration, float angle) {
		return new RotateBy(duration, angle);
	}

	@Override
	public Action copy() {
		return new RotateBy(duration, angle);
	}

	@Override
	public IntervalAction reverse() {
		return new RotateBy(duration, -angle);
	}
}
