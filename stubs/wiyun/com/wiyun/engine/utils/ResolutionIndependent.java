/*
 * Stand-in for the WiYun engine's ResolutionIndependent: dp and sp to pixels at the density of the
 * Director's context (1 when it has none yet).
 */
package com.wiyun.engine.utils;

import android.content.Context;
import android.util.DisplayMetrics;

import com.wiyun.engine.nodes.Director;

public class ResolutionIndependent {

	private ResolutionIndependent() {
	}

	public static float resolveDp(float dp) {
		DisplayMetrics dm = metrics();
		return dm == null ? dp : dp * dm.density;
	}

	public static float resolveSp(float sp) {
		DisplayMetrics dm = metrics();
		return dm == null ? sp : sp * dm.scaledDensity;
	}

	private static DisplayMetrics metrics() {
		Context context = Director.getInstance().getContext();
		return context == null ? null : context.getResources().getDisplayMetrics();
	}
}
