/*
 * Stand-in for the old Weibo SDK 2.x's exception for a failed Weibo call.
 */
package com.weibo.sdk.android;

public class WeiboException extends Exception {

	public WeiboException(String message) {
		super(message);
	}
}
