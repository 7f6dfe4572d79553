package com.jalritec.ychmusic.activity3.soupu;

import android.content.Context;
import android.content.Intent;

import com.jalritec.util.LePianoJavascriptInterface;
import com.jalritec.ychmusic.activity.WebViewActivity;

/**
 * The score search page (搜谱): a web screen whose page reaches the app through the "lePiano"
 * script object (LePianoJavascriptInterface), e.g. openQupuWithData to open a score.
 */
public class SoupuActivity extends WebViewActivity {

	public static Intent createActivity(Context context, String url, WebViewActivity.PFWebOption option) {
		return createIntent(context, SoupuActivity.class, url, option);
	}

	@Override
	protected void initViews() {
		super.initViews();
		// Added before the page loads (initEvents), so the page's scripts find window.lePiano.
		new LePianoJavascriptInterface(this, mWebView);
	}
}
