/*
 * Stand-in for the Sina Weibo share SDK's factory (com.sina.weibo.sdk.api.share.WeiboShareSDK).
 * Sharing is an outside service: the stand-in Weibo app is installed (a run can say it is not),
 * keeps every share request where a run can read it and answers each as done (errCode 0).
 */
package com.sina.weibo.sdk.api.share;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class WeiboShareSDK {

	private static boolean weiboAppInstalled = true;
	private static final List<SendMultiMessageToWeiboRequest> SENT = new ArrayList<SendMultiMessageToWeiboRequest>();

	private WeiboShareSDK() {
	}

	public static IWeiboShareAPI createWeiboAPI(Context context, String appKey) {
		return new StandInWeiboShareAPI(appKey);
	}

	/** For a run: whether the Weibo app is on the device. */
	public static synchronized void setWeiboAppInstalled(boolean installed) {
		weiboAppInstalled = installed;
	}

	static synchronized boolean isWeiboAppInstalled() {
		return weiboAppInstalled;
	}

	static synchronized void sent(SendMultiMessageToWeiboRequest request) {
		SENT.add(request);
	}

	/** For a run: the share requests sent so far. */
	public static synchronized List<SendMultiMessageToWeiboRequest> getSentRequests() {
		return new ArrayList<SendMultiMessageToWeiboRequest>(SENT);
	}
}
