/*
 * Stand-in for the WiYun engine's MoveBy: moves a node by (x, y) over the duration.
 */
package com.wiyun.engine.actions;

public class MoveBy extends IntervalAction {

	private final float x;
	private final float y;

	protected MoveBy(float duration, float x, float y) {
		super(duration);
		this.x = x;
		this.y = y;
	}

	public static MoveBy make(float duration, float x, float y) {
		return new MoveBy(duration, x, y);
	}

	@Override
	public Action copy() {
		return new MoveBy(duration, x, y);
	}

	@Override
	public IntervalAction reverse() {
		return new MoveBy(duration, -x, -y);
	}
}
