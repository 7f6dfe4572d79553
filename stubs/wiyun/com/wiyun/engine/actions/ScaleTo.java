/*
 * Stand-in for the WiYun engine's ScaleTo: scales a node from a start scale to an end scale over
 * the duration.
 */
package com.wiyun.engine.actions;

/**
 * Only records start and end scales; copy and reverse build new actions, and reverse swaps start
 * and end.
 */
public class ScaleTo extends IntervalAction {

	private final float startScaleX;
	private final float startScaleY;
	private final float endScaleX;
	private final float endScaleY;

	protected ScaleTo(float duration, float startScaleX, float startScaleY, float endScaleX, float endScaleY) {
		super(duration);
		this.startScaleX = startScaleX;
		this.startScaleY = startScaleY;
		this.endScaleX = endScaleX;
		this.endScaleY = endScaleY;
	}

	public static ScaleTo make(float duration, float startScale, float endScale) {
		return new ScaleTo(duration, startScale, startScale, endScale, endScale);
	}

	public static ScaleTo make(float duration, float startScaleX, float startScaleY, float endScaleX,
			float endScaleY) {
		return new ScaleTo(duration, startScaleX, startScaleY, endScaleX, endScaleY);
	}

	@Override
	public Action copy() {
		return new ScaleTo(duration, startScaleX, startScaleY, endScaleX, endScaleY);
	}

	@Override
	public IntervalAction reverse() {
		return new ScaleTo(duration, endScaleX, endScaleY, startScaleX, startScaleY);
	}
}
