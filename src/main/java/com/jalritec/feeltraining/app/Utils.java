package com.jalritec.feeltraining.app;

import android.os.Build;

/**
 * Platform version checks.
 */
public class Utils {

	private Utils() {
	}

	/** True on Android 3.0 (API 11) and later, where activities may have an action bar. */
	public static boolean hasHoneycomb() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}
}
