/*
 * Stand-in for the Sina Weibo share SDK's handler interfaces.
 */
package com.sina.weibo.sdk.api.share;

public interface IWeiboHandler {

	interface Response {
		void onResponse(BaseResponse response);
	}
}
