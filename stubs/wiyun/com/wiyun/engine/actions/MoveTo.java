/*
 * Stand-in for the WiYun engine's MoveTo: moves a node from one point to another over the duration.
 */
package com.wiyun.engine.actions;

public class MoveTo extends IntervalAction {

	private final float startX;
	private final float startY;
	private final float endX;
	private final float endY;

	protected MoveTo(float duration, float startX, float startY, float endX, float endY) {
		super(duration);
		this.startX = startX;
		this.startY = startY;
		this.endX = endX;
		this.endY = endY;
	}

	public static MoveTo make(float duration, float startX, float startY, float endX, float endY) {
		return new MoveTo(duration, startX, startY, endX, endY);
	}

	@Override
	public Action copy() {
		return new MoveTo(duration, startX, startY, endX, endY);
	}
}
