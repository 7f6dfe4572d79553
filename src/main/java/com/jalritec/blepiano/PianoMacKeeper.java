package com.jalritec.blepiano;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Remembers the Bluetooth piano the user last connected to: its MAC address and its name. The
 * disconnect button forgets both.
 */
public class PianoMacKeeper {
	private static final String PREFERENCES_NAME = "com_jalritec_piano_mac_android";
	private static final String KEY_MAC = "mac";
	private static final String KEY_NAME = "name";

	private PianoMacKeeper() {
	}

	private static SharedPreferences preferences(Context context) {
		return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	}

	public static void savePianoMac(Context context, String mac) {
		preferences(context).edit().putString(KEY_MAC, mac).commit();
	}

	public static void savePianoName(Context context, String name) {
		preferences(context).edit().putString(KEY_NAME, name).commit();
	}

	public static void clear(Context context) {
		preferences(context).edit().clear().commit();
	}
}
