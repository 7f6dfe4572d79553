/*
 * Keeps a per-day click count in shared preferences under "num", tagged with the day of the year
 * under "day". addClick bumps the count and restarts it from zero on a new day, while clear wipes
 * both keys once the stored day is no longer today.
 */
package com.jalritec.pianolearn.db;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Calendar;

public class AddKeeper {
	private static final String PREFERENCES_NAME = "com_jalritec_piano_coach_add_android";
	private static final int INVAID = -1;

	/**
	 * Returns the stored count as is, without checking whether it belongs to today.
	 */
	public static int getClick(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_APPEND);
		int result = preferences.getInt("num", 0);
		return result;
	}

	public static void addClick(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_APPEND);
		int today = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
		// a new day counts from nothing
		int result = preferences.getInt("day", today) == today ? preferences.getInt("num", 0) : 0;
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt("num", result + 1);
		editor.putInt("day", today);
		editor.commit();
	}

	public static int clear(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_APPEND);
		int result = getClick(context);
		// A missing day reads as 0, which no DAY_OF_YEAR value equals, so empty preferences always
		// take the clearing branch; the value returned there is the count read before clearing.
		int day = preferences.getInt("day", 0);
		if (day == Calendar.getInstance().get(Calendar.DAY_OF_YEAR)) {
			result = preferences.getInt("num", 0);
		} else {
			SharedPreferences.Editor editor = preferences.edit();
			editor.clear();
			editor.commit();
		}
		return result;
	}

}
