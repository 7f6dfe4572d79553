/*
 * Caches the logged-in user on the device in shared preferences: the user's JSON, its id and a mac
 * string. Other keepers treat a null from getUserId as logged out, so clear switches them to their
 * local-only paths.
 */
package com.jalritec.pianolearn.db;

import android.content.Context;
import android.content.SharedPreferences;

import com.jalritec.pianolearn.json.JSONPARAS;
import com.jalritec.pianolearn.market.mode.User;

import org.json.JSONObject;

public class UserInfoKeeper {
	public static final long DEFULT = 1;
	private static final String PREFERENCES_NAME = "com_jalritec_piano_coach_user_android";
	private static final int INVAID = -1;

	public static void setUserId(Context context, Long uid) {
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_APPEND);
		SharedPreferences.Editor editor = preferences.edit();
		// Passing a null uid throws when it is unboxed for putLong.
		editor.putLong("id", uid);
		editor.commit();
	}

	public static void setUserMac(Context context, String mac) {
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_APPEND);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("mac", mac);
		editor.commit();
	}

	public static String getUserMac(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_APPEND);
		String mac = preferences.getString("mac", null);
		if ("".equals(mac)) {
			mac = null;
		}
		return mac;
	}

	public static Long getUserId(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_APPEND);
		// -1 is the "no id" marker, so a stored id of -1 also reads as null.
		Long aLong = preferences.getLong("id", INVAID);
		if (aLong == INVAID) {
			aLong = null;
		}
		return aLong;
	}

	public static void setUser(Context context, JSONObject object) {
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_APPEND);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("user", object.toString());
		editor.commit();
		// The id is re-read by parsing the JSON just saved, so the object must convert to a User;
		// otherwise getUser returns null and this line throws.
		setUserId(context, getUser(context).getId());
	}

	public static User getUser(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_APPEND);
		User user = null;
		try {
			// A missing entry reads as an empty string, which JSONObject rejects, so any parse
			// failure ends in a null return.
			JSONObject jsonObject = new JSONObject(preferences.getString("user", ""));
			user = JSONPARAS.getView(User.class, jsonObject);
		} catch (Exception e) {
		}

		return user;
	}

	public static void clear(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_APPEND);
		SharedPreferences.Editor editor = preferences.edit();
		editor.clear();
		editor.commit();
	}
}
