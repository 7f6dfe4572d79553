/*
 * Java declarations of callbacks implemented in native code, which the Java managers call to
 * report results such as uploads, recording failures and playback end. Static callbacks are called
 * on the class, and instance callbacks through the shared object from getInstance.
 */
package com.eldetia.jni;

public class NativeHelper {
	public static NativeHelper nativeHelper = null;
	
	/**
	 * Creates the shared instance on the first call and returns that same object on later calls.
	 */
	public static NativeHelper getInstance() {
		if (nativeHelper == null) {
			nativeHelper = new NativeHelper();
		}
		return nativeHelper;
	}
	
	public static native void onRecordFailed();
	
	public static native void onResumeScene();
	
	public static native void onUnreadMsg(int unreadNum);
	
	public native void onPhotoPicked(String path);
	
	public native void onRequestSuccess(int extra, String tag, String userId, String data, String header);

	public native void onRequestFailed(int extra, String tag, String userId, String data);
	
	public native void onHtmlParsed(String title, String content, String date, String src);
	
	public native void onHtmlParseFailed();
	
	public native void onPropertySuc();

	public native void onUserLogin();

	public native void onUserLogout();
	
	public native void onRecordPause();
	
	public native void onPlayEnd();
	
	public native void onUploadSuccess(String params);
	
	public native void onUploadFailed();
}
