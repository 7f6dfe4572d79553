package com.jalritec.config;

import android.util.Log;

import com.jalritec.api.AccountInfoManager;
import com.jalritec.pianolearn.BuildConfig;
import com.jalritec.robospice.RoboSpiceConsts;
import com.qiniu.android.utils.UrlSafeBase64;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Header values of the platform requests (robospice/RoboSpiceGetRequest, RoboSpicePostRequest).
 */
public class AppUtils {

	private static final String TAG = "AppUtils";
	private static final String HMAC_SHA1 = "HmacSHA1";
	private static final String API_SECRET = "YOUR_API_SECRET";
	/** The values the platform requests send as X-MEET-APP-ID and X-MEET-API-VERSION. */
	private static final String APP_ID = "3";
	private static final String API_VERSION = "1.0";

	/**
	 * X-MEET-API-TOKEN for url, signed the way eldetia/robospice/RoboSpiceConsts.getApiToken signs
	 * the game's requests: the text after the first "keyword=" is URL-encoded, the URL goes
	 * URL-safe Base64 into {"url","appId","apiVersion"[,"userId"][,"userToken"]} with the logged-in
	 * user's id (left out when 0) and token (left out when empty), that JSON is URL-safe Base64
	 * encoded and signed with HMAC-SHA1, and the signature is URL-safe Base64 encoded. "" when
	 * signing fails (the header is then skipped).
	 */
	public static String getAPIToken(String url) {
		if (url == null) {
			return "";
		}
		String result = url;
		int i = result.indexOf("keyword=");
		if (i >= 0) {
			try {
				result = result.substring(0, i + 8) + URLEncoder.encode(result.substring(i + 8), "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		String userId = String.valueOf(AccountInfoManager.sharedManager().loginUserId());
		String userToken = AccountInfoManager.sharedManager().loginUserToken();

		String json = "{\"url\":\"" + UrlSafeBase64.encodeToString(result) + "\",\"appId\":\"" + APP_ID
				+ "\",\"apiVersion\":\"" + API_VERSION + "\"";
		if (!userId.equals("0")) {
			json += ",\"userId\":\"" + userId + "\"";
		}
		if (userToken != null && userToken.length() > 0) {
			json += ",\"userToken\":\"" + userToken + "\"";
		}
		json += "}";

		try {
			Mac mac = Mac.getInstance(HMAC_SHA1);
			mac.init(new SecretKeySpec(API_SECRET.getBytes("UTF-8"), HMAC_SHA1));
			byte[] sign = mac.doFinal(UrlSafeBase64.encodeToString(json).getBytes("UTF-8"));
			return UrlSafeBase64.encodeToString(sign);
		} catch (Exception e) {
			Log.e(TAG, "Sign Error!", e);
			return "";
		}
	}

	/**
	 * User-Agent of the platform requests, from the app and device fields of
	 * robospice/RoboSpiceConsts, e.g. "com.jalritec.pianolearn/1.0 (Android 15; google Pixel; zh)".
	 */
	public static String getUserAgent() {
		return String.format("%s/%s (%s %s; %s; %s)", BuildConfig.APPLICATION_ID, RoboSpiceConsts.app_version,
				RoboSpiceConsts.os_name, RoboSpiceConsts.os_version, RoboSpiceConsts.device_name,
				RoboSpiceConsts.locale);
	}
}
