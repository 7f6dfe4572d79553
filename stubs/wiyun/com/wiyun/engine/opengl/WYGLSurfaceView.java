/*
 * Stand-in for the WiYun engine's GL surface view: a plain black View. It gives the Director its
 * context, reports itself as the surface (created when attached, changed when sized, destroyed
 * when detached) and hands its touches to the Director. Nothing renders on it.
 */
package com.wiyun.engine.opengl;

import android.content.Context;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;

import com.wiyun.engine.nodes.Director;

public class WYGLSurfaceView extends View {

	private final boolean translucent;

	public WYGLSurfaceView(Context context, boolean translucent) {
		super(context);
		this.translucent = translucent;
		setBackgroundColor(Color.BLACK);
		Director.getInstance().attachContext(context);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		Director.getInstance().surfaceCreated();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (w > 0 && h > 0) {
			Director.getInstance().surfaceChanged(w, h);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		Director.getInstance().surfaceDestroyed();
		super.onDetachedFromWindow();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		Director.getInstance().dispatchTouch(event);
		return true;
	}
}
