/*
 * Stand-in for the native side of com.eldetia.jni.NativeHelper: records each call.
 */
package stubs.natives;

import com.eldetia.jni.NativeHelper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Under Robolectric each method here replaces the NativeHelper method of the same signature and
 * only appends its name and arguments to NativeCalls; the call has no other effect.
 */
@Implements(NativeHelper.class)
public class ShadowNativeHelper {

	@Implementation
	protected static void onRecordFailed() {
		NativeCalls.record("onRecordFailed");
	}

	@Implementation
	protected static void onResumeScene() {
		NativeCalls.record("onResumeScene");
	}

	@Implementation
	protected static void onUnreadMsg(int unreadNum) {
		NativeCalls.record("onUnreadMsg", unreadNum);
	}

	@Implementation
	protected void onPhotoPicked(String path) {
		NativeCalls.record("onPhotoPicked", path);
	}

	@Implementation
	protected void onRequestSuccess(int extra, String tag, String userId, String data, String header) {
		NativeCalls.record("onRequestSuccess", extra, tag, userId, data, header);
	}

	@Implementation
	protected void onRequestFailed(int extra, String tag, String userId, String data) {
		NativeCalls.record("onRequestFailed", extra, tag, userId, data);
	}

	@Implementation
	protected void onHtmlParsed(String title, String content, String date, String src) {
		NativeCalls.record("onHtmlParsed", title, content, date, src);
	}

	@Implementation
	protected void onHtmlParseFailed() {
		NativeCalls.record("onHtmlParseFailed");
	}

	@Implementation
	protected void onPropertySuc() {
		NativeCalls.record("onPropertySuc");
	}

	@Implementation
	protected void onUserLogin() {
		NativeCalls.record("onUserLogin");
	}

	@Implementation
	protected void onUserLogout() {
		NativeCalls.record("onUserLogout");
	}

	@Implementation
	protected void onRecordPause() {
		NativeCalls.record("onRecordPause");
	}

	@Implementation
	protected void onPlayEnd() {
		NativeCalls.record("onPlayEnd");
	}

	@Implementation
	protected void onUploadSuccess(String params) {
		NativeCalls.record("onUploadSuccess", params);
	}

	@Implementation
	protected void onUploadFailed() {
		NativeCalls.record("onUploadFailed");
	}
}
