/*
 * Stand-in for the WiYun engine's Action: something a node runs over time. Nothing plays here:
 * a node holds the actions it runs, and an action knows its duration so the node can tell when it
 * would have finished.
 */
package com.wiyun.engine.actions;

public abstract class Action {

	/** The project only passes a callback through; it declares no event. */
	public interface Callback {
	}

	private Callback callback;

	public void setCallback(Callback callback) {
		this.callback = callback;
	}

	/** Memory is Java's here: nothing to hand back to the engine. */
	public Action autoRelease() {
		return this;
	}

	/** A new action doing the same. */
	public abstract Action copy();

	/** Seconds; infinite for an action that repeats forever. */
	public abstract float getDuration();
}
