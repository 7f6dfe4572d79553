/*
 * Stands in for the app's link router kept in the HTML-view library's package
 * (org.kobjects.htmlview.DefaultRequestHandler): opens http(s) links in the app's web screen.
 */
package org.kobjects.htmlview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

public class DefaultRequestHandler {

	/**
	 * Opens url in the app's web screen (WebViewActivity, extra "url") when the app can open it (see
	 * isClickAble); any other link does nothing.
	 */
	public static void webViewUrlPressed(String url, Context context) {
		if (!isClickAble(url, context)) {
			return;
		}
		Intent intent = new Intent().setClassName(context, "com.jalritec.ychmusic.activity.WebViewActivity")
				.putExtra("url", url);
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	/** Whether url is a link the app can open: a non-empty http or https URL. */
	public static boolean isClickAble(String url, Context context) {
		if (TextUtils.isEmpty(url)) {
			return false;
		}
		String scheme = Uri.parse(url).getScheme();
		return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
	}
}
