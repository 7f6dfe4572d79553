/*
 * Stand-in for the WiYun engine's TintTo: changes a node's colour from one RGB to another over the
 * duration.
 */
package com.wiyun.engine.actions;

public class TintTo extends IntervalAction {

	private final int[] from;
	private final int[] to;

	protected TintTo(float duration, int[] from, int[] to) {
		super(duration);
		this.from = from;
		this.to = to;
	}

	public static TintTo make(float duration, int fromR, int fromG, int fromB, int toR, int toG, int toB) {
		return new TintTo(duration, new int[] { fromR, fromG, fromB }, new int[] { toR, toG, toB });
	}

	@Override
	public Action copy() {
		return new TintTo(duration, from.clone(), to.clone());
	}
}
