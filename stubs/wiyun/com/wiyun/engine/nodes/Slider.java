/*
 * Stand-in for the WiYun engine's Slider: a bar with a thumb and a value from 0 to 100. Nothing
 * renders; a touch on the slider moves the value to the touched point and reports it to the
 * callback, and setValue holds what the code sets.
 */
package com.wiyun.engine.nodes;

import android.view.MotionEvent;

import com.wiyun.engine.types.WYPoint;
import com.wiyun.engine.types.WYRect;

public class Slider extends Node {

	public interface ISliderCallback {
		void onSliderValueChanged(int sliderPointer, float value);
	}

	private static final float MAX_VALUE = 100;

	private final Sprite background;
	private final Sprite bar;
	private final Sprite thumb;
	private float value;
	private boolean showFullBar;
	private ISliderCallback callback;

	protected Slider(Sprite background, Sprite bar, Sprite thumb) {
		this.background = background;
		this.bar = bar;
		this.thumb = thumb;
		touchEnabled = true;
		Sprite track = bar != null ? bar : background;
		if (track != null) {
			width = track.width;
			height = track.height;
		}
	}

	public static Slider make(Sprite background, Sprite bar, Sprite thumb) {
		return new Slider(background, bar, thumb);
	}

	public static Slider from_2(int pointer) {
		return (Slider) fromPointer(pointer);
	}

	public void setShowFullBar(boolean show) {
		showFullBar = show;
	}

	public void setCallback(ISliderCallback callback) {
		this.callback = callback;
	}

	public void setValue(float value) {
		this.value = Math.max(0, Math.min(MAX_VALUE, value));
	}

	public float getValue() {
		return value;
	}

	private void slideTo(MotionEvent event) {
		WYRect box = getBoundingBoxRelativeToWorld();
		if (box.width <= 0) {
			return;
		}
		WYPoint p = Director.getInstance().convertToGL(event.getX(), event.getY());
		setValue((p.x - box.x) / box.width * MAX_VALUE);
		if (callback != null) {
			callback.onSliderValueChanged(getPointer(), value);
		}
	}

	@Override
	public boolean wyTouchesBegan(MotionEvent event) {
		slideTo(event);
		return true;
	}

	@Override
	public boolean wyTouchesMoved(MotionEvent event) {
		slideTo(event);
		return true;
	}
}
