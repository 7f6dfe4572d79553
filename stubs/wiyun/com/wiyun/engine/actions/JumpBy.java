/*
 * Stand-in for the WiYun engine's JumpBy: moves a node by (x, y) in a number of jumps of a height
 * over the duration.
 */
package com.wiyun.engine.actions;

public class JumpBy extends IntervalAction {

	private final float x;
	private final float y;
	private final float height;
	private final int jumps;

	protected JumpBy(float duration, float x, float y, float height, int jumps) {
		super(duration);
		this.x = x;
		this.y = y;
		this.height = height;
		this.jumps = jumps;
	}

	public static JumpBy make(float duration, float x, float y, float height, int jumps) {
		return new JumpBy(duration, x, y, height, jumps);
	}

	@Override
	public Action copy() {
		return new JumpBy(duration, x, y, height, jumps);
	}
}
