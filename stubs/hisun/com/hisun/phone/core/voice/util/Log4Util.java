// Stand-in for the Hisun (Ronglian CCP) IM SDK's logger: writes to the Android log.
package com.hisun.phone.core.voice.util;

import android.util.Log;

public class Log4Util {
	private static final String TAG = "CCP_SDK";

	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}

	public static void v(String msg) {
		Log.v(TAG, msg);
	}
}
