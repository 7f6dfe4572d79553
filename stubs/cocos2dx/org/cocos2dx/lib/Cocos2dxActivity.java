/*
 * Stand-in for cocos2d-x's Java host activity (org.cocos2dx.lib.Cocos2dxActivity).
 * The native game engine is absent: this activity loads no library and renders nothing.
 * It keeps the members the project uses: the static context and one "GL" thread on which
 * runOnGLThread runs its work in order.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.FrameLayout;

public class Cocos2dxActivity extends Activity {

	private static Context sContext;

	public static Context getContext() {
		return sContext;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sContext = this;
		// the game's surface: plain, nothing draws on it here
		FrameLayout surface = new FrameLayout(this);
		surface.setBackgroundColor(Color.BLACK);
		setContentView(surface);
	}

	public void runOnGLThread(Runnable runnable) {
		Cocos2dxHelper.runOnGLThread(runnable);
	}
}
