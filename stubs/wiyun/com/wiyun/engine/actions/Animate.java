/*
 * Stand-in for the WiYun engine's Animate: shows an Animation's frames on a sprite, one pass.
 */
package com.wiyun.engine.actions;

import com.wiyun.engine.nodes.Animation;

public class Animate extends IntervalAction {

	private final Animation animation;

	protected Animate(Animation animation) {
		super(animation.getDuration());
		this.animation = animation;
	}

	public static Animate make(Animation animation) {
		return new Animate(animation);
	}

	@Override
	public Action copy() {
		return new Animate(animation);
	}
}
