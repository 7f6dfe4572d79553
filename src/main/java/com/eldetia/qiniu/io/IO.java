package com.eldetia.qiniu.io;

import com.eldetia.qiniu.auth.JSONObjectRet;
import com.jalritec.qiniu.Conf;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadOptions;

import java.io.File;

import org.json.JSONObject;

/**
 * The game's file upload (QiniuManager), sent through the Qiniu UploadManager to the app's upload
 * host (Conf.uploadManager()).
 */
public class IO {

	/**
	 * Uploads f with upToken under key (null lets the host name it). ret hears onSuccess with the
	 * host's JSON reply, or onFailure.
	 */
	public static void putFile(String upToken, String key, File f, PutExtra extra, final JSONObjectRet ret) {
		String mimeType = extra == null ? null : extra.mimeType;
		UploadOptions options = new UploadOptions(null, mimeType, true, null, null);
		Conf.uploadManager().put(f, key, upToken, new UpCompletionHandler() {
			@Override
			public void complete(String key, ResponseInfo info, JSONObject response) {
				if (info.isOK() && response != null) {
					ret.onSuccess(response);
				} else {
					ret.onFailure(new Exception(info.toString()));
				}
			}
		}, options);
	}
}
