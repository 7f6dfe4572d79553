/*
 * Stand-in for the old Weibo SDK 2.x's entry point (com.weibo.sdk.android.Weibo). Sign-in is an
 * outside service: no dialog and no network. authorize() completes, on the main looper, for the
 * identity a run has given with setAuthorizedIdentity, and reports cancel when none is given.
 */
package com.weibo.sdk.android;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public class Weibo {

	private static Weibo instance;
	private static String authorizedUid;
	private static String authorizedToken;
	private static String authorizedExpiresIn;

	private final String appKey;
	private final String redirectUrl;

	private Weibo(String appKey, String redirectUrl) {
		this.appKey = appKey;
		this.redirectUrl = redirectUrl;
	}

	public static synchronized Weibo getInstance(String appKey, String redirectUrl) {
		if (instance == null) {
			instance = new Weibo(appKey, redirectUrl);
		}
		return instance;
	}

	/** For a run: the account the user signs in with; a null token makes sign-in cancel. */
	public static synchronized void setAuthorizedIdentity(String uid, String accessToken, String expiresInSeconds) {
		authorizedUid = uid;
		authorizedToken = accessToken;
		authorizedExpiresIn = expiresInSeconds;
	}

	public void authorize(Context context, final WeiboAuthListener listener) {
		final Bundle values;
		synchronized (Weibo.class) {
			if (authorizedToken == null) {
				values = null;
			} else {
				values = new Bundle();
				values.putString("uid", authorizedUid);
				values.putString("access_token", authorizedToken);
				values.putString("expires_in", authorizedExpiresIn);
			}
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (values == null) {
					listener.onCancel();
				} else {
					listener.onComplete(values);
				}
			}
		});
	}
}
