/*
 * Stand-in for the WiYun engine's frame Animation: a list of image resources shown one after
 * another, each for the same time. Nothing plays; the animation holds its frames and callback.
 */
package com.wiyun.engine.nodes;

public class Animation {

	public interface IAnimationCallback {
		void onAnimationFrameChanged(int animationPointer, int frameIndex);

		void onAnimationEnded(int animationPointer);
	}

	private final int id;
	private final float frameDuration;
	private final int[] frames;
	private IAnimationCallback callback;

	public Animation(int id, float frameDuration, int... frames) {
		this.id = id;
		this.frameDuration = frameDuration;
		this.frames = frames.clone();
	}

	public void setCallback(IAnimationCallback callback) {
		this.callback = callback;
	}

	public Animation autoRelease() {
		return this;
	}

	public int getId() {
		return id;
	}

	/** Seconds for one pass over the frames. */
	public float getDuration() {
		return frameDuration * frames.length;
	}
}
