/*
 * Uploads one local file with IO.putFile and reports the outcome to native code. Each outcome,
 * including a missing file, is posted to the GL thread through mActivity and ends in one
 * NativeHelper callback: onUploadSuccess with the server's JSON, or onUploadFailed.
 */
package com.eldetia.qiniu.manager;

import android.util.Log;

import com.eldetia.jni.NativeHelper;
import com.eldetia.qiniu.auth.JSONObjectRet;
import com.eldetia.qiniu.io.IO;
import com.eldetia.qiniu.io.PutExtra;

import java.io.File;

import org.cocos2dx.cpp.AppActivity;
import org.json.JSONException;
import org.json.JSONObject;

public class QiniuManager {
	
	private static final String TAG = "QINIU";
	private static AppActivity mActivity;
	
	/**
	 * Must be called before any upload, since every outcome is posted through mActivity.
	 */
	public static void initInstance(AppActivity activity) {
		mActivity = activity;
	}
	
	public static void uploadFile(String filePath, String upToken, String key, String mimeType) {
		Log.i(TAG, "filePath = " + filePath);
		Log.i(TAG, "key = " + key);
		Log.i(TAG, "mimeType = " + mimeType);
		
		File file = new File(filePath);
		// If the file is missing, a log line is written and the native failure callback fires, so
		// the caller still gets a result.
		if (file.exists() == true) {
			Log.i(TAG, "file exists");
		
			// Only the MIME type is set on the extra options.
			PutExtra putExtra = new PutExtra();
			putExtra.mimeType = mimeType;
			
			// A final copy so the anonymous callback can capture the path.
			final String path = filePath;
			
			IO.putFile(upToken, null, file, putExtra, new JSONObjectRet() {

				@Override
				public void onFailure(Exception e) {
					Log.i(TAG, "onFailure -> " + e.toString());
					
					mActivity.runOnGLThread(new Runnable() {
						@Override
						public void run() {
							NativeHelper.getInstance().onUploadFailed();
						}
						
					});
				}

				@Override
				public void onSuccess(JSONObject json) {
					Log.i(TAG, "onSuccess -> " + json);
					
					try {
						// The local path is added to the server's JSON so the native side can
						// match the reply to the file it sent. If the put fails, only a stack
						// trace is printed, and the JSON is sent without "path".
						json.put("path", path);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
					// A final reference is needed for the Runnable to capture the JSON object.
					final JSONObject obj = json;
					mActivity.runOnGLThread(new Runnable() {
						@Override
						public void run() {
							NativeHelper.getInstance().onUploadSuccess(obj.toString());
						}
						
					});
				}
				
			});
		} else {
			Log.i(TAG, "file not exists");
			mActivity.runOnGLThread(new Runnable() {
				@Override
				public void run() {
					NativeHelper.getInstance().onUploadFailed();
				}
			});
		}
	}
	
}
