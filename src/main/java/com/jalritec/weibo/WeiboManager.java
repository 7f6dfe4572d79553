package com.jalritec.weibo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.weibo.sdk.android.Weibo;
import com.weibo.sdk.android.WeiboAuthListener;
import com.weibo.sdk.android.WeiboDialogError;
import com.weibo.sdk.android.WeiboException;

/**
 * Sign-in with Weibo for the login screens. auth() asks Weibo to authorize this app; the
 * authorization's reply carries the account's id ("uid", and its name as "userName" when Weibo
 * tells it), which the login sends to the platform server. The screen hears the outcome through its WeiboInterface, on its UI
 * thread.
 */
public class WeiboManager {

	private static WeiboManager instance = null;

	private Activity mActivity;
	private Context mContext;
	private String mAppKey;
	private String mRedirectUrl;
	private WeiboInterface mListener;

	private String mWeiboId = "";
	private String mNickname = "";

	public static WeiboManager getInstance() {
		if (instance == null) {
			instance = new WeiboManager();
		}
		return instance;
	}

	/** Binds the manager to a login screen; scope is the permissions the screen asks for. */
	public void init(Activity activity, Context context, String appKey, String redirectUrl, String scope,
			WeiboInterface listener) {
		mActivity = activity;
		mContext = context;
		mAppKey = appKey;
		mRedirectUrl = redirectUrl;
		mListener = listener;
	}

	/** Starts the authorization; false (and nothing started) when no Weibo app is installed. */
	public boolean auth() {
		IWeiboShareAPI weiboApi = WeiboShareSDK.createWeiboAPI(mContext, mAppKey);
		if (!weiboApi.isWeiboAppInstalled()) {
			return false;
		}
		Weibo.getInstance(mAppKey, mRedirectUrl).authorize(mActivity, new WeiboAuthListener() {
			@Override
			public void onComplete(Bundle values) {
				String uid = values == null ? null : values.getString("uid");
				if (TextUtils.isEmpty(uid)) {
					report(false);
					return;
				}
				mWeiboId = uid;
				mNickname = textOf(values.getString("userName"));
				report(true);
			}

			@Override
			public void onError(WeiboDialogError e) {
				report(false);
			}

			@Override
			public void onCancel() {
				report(false);
			}

			@Override
			public void onWeiboException(WeiboException e) {
				report(false);
			}
		});
		return true;
	}

	/**
	 * The authorization answers through its listener, not through an activity result, so a
	 * result forwarded by the login screen carries nothing for it.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	public String getWeiboId() {
		return mWeiboId;
	}

	public String getWeiboNickname() {
		return mNickname;
	}

	/** "": the authorization reply does not carry it. */
	public String getWeiboGender() {
		return "";
	}

	/** "": the authorization reply does not carry it. */
	public String getWeiboPicUrl() {
		return "";
	}

	private void report(final boolean success) {
		if (mListener == null) {
			return;
		}
		Runnable call = new Runnable() {
			@Override
			public void run() {
				if (success) {
					mListener.onUserAPIInfoGet();
				} else {
					mListener.onUserAPIInfoFailed();
				}
			}
		};
		if (mActivity != null) {
			mActivity.runOnUiThread(call);
		} else {
			call.run();
		}
	}

	private static String textOf(String value) {
		return value == null ? "" : value;
	}
}
