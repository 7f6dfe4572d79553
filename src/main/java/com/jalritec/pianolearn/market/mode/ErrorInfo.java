package com.jalritec.pianolearn.market.mode;

import android.content.Context;
import android.text.TextUtils;

/**
 * The status part of a lesson-server reply: errorCode 0 means success, any other code comes
 * with a reason in errorDetail. T is the type of the id the reply carries beside it.
 */
public class ErrorInfo<T> {
	private int errorCode;
	private String errorDetail;

	public int getErrorCode() {
		return errorCode;
	}

	/**
	 * Tells the user why a request failed: the server's reason, or the code when the server gave
	 * none. A missing reply (null) is reported as a failed request.
	 */
	public static void Toast(Context context, ErrorInfo<?> info) {
		String text;
		if (info == null) {
			text = "请求失败";
		} else if (!TextUtils.isEmpty(info.errorDetail)) {
			text = info.errorDetail;
		} else {
			text = "请求失败（错误码 " + info.errorCode + "）";
		}
		android.widget.Toast.makeText(context, text, android.widget.Toast.LENGTH_SHORT).show();
	}
}
