/*
 * Stand-in for the old Weibo SDK 2.x's error of the authorisation dialog.
 */
package com.weibo.sdk.android;

public class WeiboDialogError extends Throwable {

	public WeiboDialogError(String message) {
		super(message);
	}
}
