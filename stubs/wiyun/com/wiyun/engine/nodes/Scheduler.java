/*
 * Stand-in for the WiYun engine's Scheduler: runs scheduled Timers on the Director's GL thread,
 * after each interval, until unscheduled (a one-shot timer fires once). Ticks are skipped while
 * the Director is paused.
 */
package com.wiyun.engine.nodes;

import java.util.concurrent.TimeUnit;

public class Scheduler {

	private static final Scheduler INSTANCE = new Scheduler();

	private Scheduler() {
	}

	public static Scheduler getInstance() {
		return INSTANCE;
	}

	public void schedule(final Timer timer) {
		unschedule(timer);
		final Director director = Director.getInstance();
		// an interval of 0 means every frame; 60 frames a second
		long millis = Math.max(1, Math.round((timer.getInterval() > 0 ? timer.getInterval() : 1 / 60f) * 1000));
		Runnable tick = new Runnable() {
			@Override
			public void run() {
				if (!director.isPaused()) {
					timer.fire();
				}
			}
		};
		if (timer.isOneShot()) {
			timer.future = director.glThread.schedule(director.guarded(tick), millis, TimeUnit.MILLISECONDS);
		} else {
			timer.future = director.glThread.scheduleAtFixedRate(director.guarded(tick), millis, millis,
					TimeUnit.MILLISECONDS);
		}
	}

	public void unschedule(Timer timer) {
		if (timer != null && timer.future != null) {
			timer.future.cancel(false);
			timer.future = null;
		}
	}
}
