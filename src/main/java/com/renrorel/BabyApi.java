/*
 * Static entry points to the app server and to other installed packages. URL constants are built
 * from ServerSettings.url. sendInfo posts a JSON object through UpdatePublication and excuteInfo
 * fetches through DownloadPublication; both report to the given listener. Each request object is
 * fully configured before excute is called.
 */
package com.renrorel;

import android.content.Context;

import com.jalritec.baby.http.DownloadPublication;
import com.jalritec.baby.http.UpdatePublication;
import com.jalritec.config.ServerSettings;
import com.jalritec.util.PFPackageUtils;

import org.json.JSONObject;

public final class BabyApi {
	/**
	 * Endpoints are resolved once, at class load, through ServerSettings.
	 */
	public static final String BASEURL = ServerSettings.url("/apps/index.php");
	public static final String URL = BASEURL + "/PianoApp/getapp?aid=1";
	public static final String DOWNurl = ServerSettings.url("/apps/files/");

	public static void sendInfo(String UurlString, JSONObject o, DownloadPublication.myOnsendInfomationListener l) {

		UpdatePublication up = new UpdatePublication();
		up.setObject(o);
		up.setUrl(UurlString);
		up.setOnsendInfomationListener(l);
		up.excute();
	}
	public static void excuteInfo(Context c, String UurlString,DownloadPublication.myOnsendInfomationListener l){
		  DownloadPublication dp = new DownloadPublication(c);
		       dp.setUrl(UurlString);
		        // HTTPS is turned off for this fetch.
		        dp.setHttps(false);
		        dp.setOnsendInfomationListener(l);
		        dp.excute();
	}
    public static String CreateAttachmentUrl(String pid)
    {
    	// A null pid returns the literal text "null" rather than a null reference, so callers
    	// always get a string back.
    	if (pid != null)
           return DOWNurl + pid;
        else
           return "null";
    }

	/** True when an app with this package name is installed. */
	public static boolean isAppExsit(String packageName, Context context) {
		return PFPackageUtils.isPkgInstalled(context, packageName);
	}

	/** Opens the installed app's launcher screen; an app without one is not opened. */
	public static void startApp(String packageName, Context context) {
		PFPackageUtils.openPackage(context, packageName);
	}
}
