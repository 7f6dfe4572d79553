/*
 * Holds the Weibo app key and OAuth redirect address, plus one static, mutable slot for the
 * current access token.
 */
package com.jalritec.pianolearn.db;

import com.weibo.sdk.android.Oauth2AccessToken;

public class ShareKeys {
	/**
	 * AppKey
	 */
	public static final String CONSUMER_KEY = "YOUR_WEIBO_APP_KEY";
	/**
	 * 回调地址*/
	public static final String REDIRECT_URL = "http://www.sina.com";

	public static Oauth2AccessToken accessToken = null;
}
