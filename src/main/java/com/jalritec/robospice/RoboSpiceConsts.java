/*
 * Holds process-wide mutable values: a thread count, device and locale strings read once from
 * Build and Locale at class load, and the shared map of Last-Modified values that GET requests
 * read and write under the map's own lock.
 */
package com.jalritec.robospice;

import android.os.Build;

import java.util.HashMap;
import java.util.Locale;

public class RoboSpiceConsts {
	
	// The number of thread limit
	public static final int DEFAULT_THREAD_COUNT = 10;
	public static String lastModified = "";
	public static String eTag = "";
	public static String ifNoneMatch = "";
	public static String ifModifiedSince = "";
	public static HashMap<String, String> getRequestMap = new HashMap<String, String>();
	
	// Application Version
	public static String app_version = "1.0";
	// Device Name
	public static String device_name = Build.BRAND + " " + Build.MODEL;
	// OS Name
	public static String os_name = "Android";
	// OS Version
	public static String os_version = Build.VERSION.RELEASE;

	// Local Code
	public static  String locale = Locale.getDefault().getLanguage();


}
