/*
 * Stand-in for the WiYun engine's Timer: a target's selector called every interval (seconds),
 * or once, while scheduled through the Scheduler.
 */
package com.wiyun.engine.nodes;

import com.wiyun.engine.utils.TargetSelector;

import java.util.concurrent.ScheduledFuture;

public class Timer {

	private final TargetSelector selector;
	private final float interval;
	private boolean oneShot;
	ScheduledFuture<?> future;

	/** The selector names a method of the target taking the elapsed seconds, e.g. "tick(float)". */
	public Timer(Object target, String selector, float interval) {
		this.selector = new TargetSelector(target, selector, null);
		this.interval = interval;
	}

	public void setOneShot(boolean oneShot) {
		this.oneShot = oneShot;
	}

	public boolean isOneShot() {
		return oneShot;
	}

	public float getInterval() {
		return interval;
	}

	void fire() {
		selector.invoke(new Object[] { interval });
	}
}
