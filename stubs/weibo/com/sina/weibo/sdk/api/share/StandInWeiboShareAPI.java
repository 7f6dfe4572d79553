/*
 * Stand-in for the Sina Weibo share SDK's share API implementation. A share request is kept and
 * answered as done: the answer (errCode 0) comes back as an intent that brings the sharing
 * activity to the top again (onNewIntent), where handleWeiboResponse hands it to the Response.
 */
package com.sina.weibo.sdk.api.share;

import android.app.Activity;
import android.content.Intent;

class StandInWeiboShareAPI implements IWeiboShareAPI {

	private static final String EXTRA_ERR_CODE = "weibo_share_err_code";
	private static final String EXTRA_ERR_MSG = "weibo_share_err_msg";
	private static final String EXTRA_TRANSACTION = "weibo_share_transaction";

	private final String appKey;
	private boolean registered;

	StandInWeiboShareAPI(String appKey) {
		this.appKey = appKey;
	}

	@Override
	public boolean isWeiboAppInstalled() {
		return WeiboShareSDK.isWeiboAppInstalled();
	}

	@Override
	public boolean registerApp() {
		registered = isWeiboAppInstalled();
		return registered;
	}

	@Override
	public boolean sendRequest(Activity activity, SendMultiMessageToWeiboRequest request) {
		if (!isWeiboAppInstalled()) {
			return false;
		}
		WeiboShareSDK.sent(request);
		Intent answer = new Intent(activity, activity.getClass());
		answer.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		answer.putExtra(EXTRA_ERR_CODE, 0);
		answer.putExtra(EXTRA_ERR_MSG, "");
		answer.putExtra(EXTRA_TRANSACTION, request.transaction);
		activity.startActivity(answer);
		return true;
	}

	@Override
	public boolean handleWeiboResponse(Intent intent, IWeiboHandler.Response response) {
		if (intent == null || !intent.hasExtra(EXTRA_ERR_CODE) || response == null) {
			return false;
		}
		BaseResponse answer = new BaseResponse();
		answer.errCode = intent.getIntExtra(EXTRA_ERR_CODE, -1);
		answer.errMsg = intent.getStringExtra(EXTRA_ERR_MSG);
		answer.transaction = intent.getStringExtra(EXTRA_TRANSACTION);
		response.onResponse(answer);
		return true;
	}
}
