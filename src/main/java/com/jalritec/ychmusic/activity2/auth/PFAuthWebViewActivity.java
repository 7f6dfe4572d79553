package com.jalritec.ychmusic.activity2.auth;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.jalritec.util.LePianoJavascriptInterface;
import com.jalritec.util.PFPackageUtils;
import com.jalritec.ychmusic.activity.WebViewActivity;

/**
 * The authorisation page (/oauth) for another app, opened by PFAuthActivity with the caller's
 * extras in the Bundle "intent" ("pkg", "host"). The page answers the caller with a
 * "pkg://host?..." uri, through lePiano.transToAppWithUri or by going to that uri; leaving the
 * page answers errorCode 11001 (cancelled), a missing page errorCode 10001, as PFAuthActivity does.
 */
public class PFAuthWebViewActivity extends WebViewActivity {

	private String mPkg;
	private String mHost;

	public static Intent createActivity(Context context, String url) {
		WebViewActivity.PFWebOption option = new WebViewActivity.PFWebOption();
		option.setMenuAble(false);
		return createIntent(context, PFAuthWebViewActivity.class, url, option);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Bundle caller = getIntent().getBundleExtra("intent");
		if (caller != null) {
			mPkg = caller.getString("pkg");
			mHost = caller.getString("host");
		}
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void initViews() {
		super.initViews();
		new LePianoJavascriptInterface(this, mWebView);
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			@SuppressWarnings("deprecation")
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Uri uri = Uri.parse(url);
				if (mPkg != null && mPkg.equalsIgnoreCase(uri.getScheme())) {
					PFPackageUtils.transToApp(PFAuthWebViewActivity.this, uri);
					finish();
					return true;
				}
				String scheme = uri.getScheme();
				if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
					view.loadUrl(url, getHeaders(url));
					return true;
				}
				return false;
			}
		});
	}

	@Override
	protected void initEvents() {
		if (TextUtils.isEmpty(mUrl)) {
			backToApp(PFAuthActivity.YCHMusicErrorCodeParamError);
			return;
		}
		super.initEvents();
	}

	@Override
	public void onLeftClicked() {
		if (mWebView.canGoBack()) {
			mWebView.goBack();
		} else {
			backToApp(PFAuthActivity.YCHMusicErrorCodeUserCancel);
		}
	}

	private void backToApp(int errorCode) {
		PFPackageUtils.transToApp(this, Uri.parse(mPkg + "://" + mHost + "?errorCode=" + errorCode));
		finish();
	}
}
