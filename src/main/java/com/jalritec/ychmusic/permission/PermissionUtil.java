/*
 * Checks one runtime permission through the support library's ContextCompat.
 */
package com.jalritec.ychmusic.permission;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

/**
 * Runtime permission checks.
 */
public class PermissionUtil {

	/** Whether the app holds permission. */
	public static boolean checkPermission(Context context, String permission) {
		// Any result other than PERMISSION_GRANTED, including denial, yields false.
		return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
	}
}
