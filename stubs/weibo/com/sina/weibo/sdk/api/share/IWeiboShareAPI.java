/*
 * Stand-in for the Sina Weibo share SDK's share API.
 */
package com.sina.weibo.sdk.api.share;

import android.app.Activity;
import android.content.Intent;

public interface IWeiboShareAPI {

	boolean isWeiboAppInstalled();

	boolean registerApp();

	/** Shares the message; the answer comes back as an intent to the activity. */
	boolean sendRequest(Activity activity, SendMultiMessageToWeiboRequest request);

	/** When the intent carries a share answer, hands it to the response and returns true. */
	boolean handleWeiboResponse(Intent intent, IWeiboHandler.Response response);
}
