/*
 * Replacement for the app framework's PrefsUtils (fyc.framework.util): typed reads and writes of
 * the app's default SharedPreferences.
 */
package fyc.framework.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Each call looks up the default SharedPreferences; writes and removals use apply(), which updates
 * memory at once and saves to disk asynchronously.
 */
public class PrefsUtils {

	private static SharedPreferences prefs(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	public static String getString(Context context, String key, String defValue) {
		return prefs(context).getString(key, defValue);
	}

	public static int getInt(Context context, String key, int defValue) {
		return prefs(context).getInt(key, defValue);
	}

	public static float getFloat(Context context, String key, float defValue) {
		return prefs(context).getFloat(key, defValue);
	}

	public static boolean getBoolean(Context context, String key, boolean defValue) {
		return prefs(context).getBoolean(key, defValue);
	}

	public static void putValue(Context context, String key, String value) {
		prefs(context).edit().putString(key, value).apply();
	}

	public static void putValue(Context context, String key, int value) {
		prefs(context).edit().putInt(key, value).apply();
	}

	public static void putValue(Context context, String key, float value) {
		prefs(context).edit().putFloat(key, value).apply();
	}

	public static void putValue(Context context, String key, boolean value) {
		prefs(context).edit().putBoolean(key, value).apply();
	}

	public static void removeKey(Context context, String key) {
		prefs(context).edit().remove(key).apply();
	}
}
