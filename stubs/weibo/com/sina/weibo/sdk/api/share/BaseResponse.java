/*
 * Stand-in for the Sina Weibo share SDK's answer to a share request: errCode 0 means done.
 */
package com.sina.weibo.sdk.api.share;

public class BaseResponse {

	public int errCode;
	public String errMsg;
	public String transaction;
}
