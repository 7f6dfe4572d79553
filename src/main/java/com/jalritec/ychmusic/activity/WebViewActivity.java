package com.jalritec.ychmusic.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.jalritec.api.AccountInfoManager;
import com.jalritec.common.PFHeader;
import com.jalritec.common.SimpleAdapter;
import com.jalritec.config.AppUtils;
import com.jalritec.config.ServerSettings;
import com.jalritec.util.PFShare;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;
import com.orhanobut.dialogplus.DialogPlus;
import com.orhanobut.dialogplus.ListHolder;
import com.orhanobut.dialogplus.OnDismissListener;
import com.orhanobut.dialogplus.OnItemClickListener;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import im.delight.android.webview.AdvancedWebView;

/**
 * Shows one web page (extra "url") in the app, titled with the page's title. With the menu
 * enabled (PFWebOption, extra "option") the header's right button offers 分享 / 刷新 / 在浏览器中打开.
 * The platform's own pages are loaded with the platform's X-MEET-* headers (getHeaders).
 */
public class WebViewActivity extends BaseActivity implements PFHeader.PFHeaderListener {

	public static final String INTENT_PARAM_URL = "url";
	public static final String INTENT_PARAM_OPTION = "option";

	protected PFHeader mHeaderLayout;
	protected AdvancedWebView mWebView;
	protected String mUrl;
	protected PFWebOption mOption;
	private PFShare mShare;

	/** Options of the web screen; travels in the Intent. The menu is on unless switched off. */
	public static class PFWebOption implements Serializable {
		private static final long serialVersionUID = 1L;

		private boolean menuAble = true;

		public PFWebOption() {
		}

		public void setMenuAble(boolean menuAble) {
			this.menuAble = menuAble;
		}

		public boolean isMenuAble() {
			return menuAble;
		}
	}

	public static Intent createActivity(Context context, String url) {
		return createActivity(context, url, new PFWebOption());
	}

	public static Intent createActivity(Context context, String url, PFWebOption option) {
		return createIntent(context, WebViewActivity.class, url, option);
	}

	/** The Intent of a web screen class (this one or a subclass) for url with option. */
	protected static Intent createIntent(Context context, Class<? extends WebViewActivity> cls, String url,
			PFWebOption option) {
		Intent intent = new Intent(context, cls);
		intent.putExtra(INTENT_PARAM_URL, url);
		intent.putExtra(INTENT_PARAM_OPTION, option);
		return intent;
	}

	/**
	 * The settings the app's pages need (scripts, DOM storage, pages fitted to the screen), and a
	 * client that keeps http(s) links inside the view, loading them with getHeaders, and hands any
	 * other scheme (an app's own uri, tel:, mailto:) to the app that handles it. A caller may set
	 * its own client afterwards.
	 */
	public static void initWebView(AdvancedWebView webView, final Activity activity) {
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		settings.setDatabaseEnabled(true);
		settings.setUseWideViewPort(true);
		settings.setLoadWithOverviewMode(true);
		settings.setDefaultTextEncodingName("UTF-8");
		webView.setWebViewClient(new WebViewClient() {
			@Override
			@SuppressWarnings("deprecation")
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				String scheme = Uri.parse(url).getScheme();
				if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
					view.loadUrl(url, getHeaders(url));
					return true;
				}
				try {
					activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				} catch (ActivityNotFoundException e) {
					e.printStackTrace();
				}
				return true;
			}
		});
	}

	/**
	 * The headers the platform's requests carry (robospice/RoboSpiceGetRequest), for a page of the
	 * platform's own server: API version, app id, the signed API token of url, the logged-in user's
	 * id and token. Pages of any other host get none.
	 */
	public static Map<String, String> getHeaders(String url) {
		Map<String, String> headers = new HashMap<String, String>();
		if (url == null || !url.startsWith(ServerSettings.host())) {
			return headers;
		}
		headers.put("X-MEET-API-VERSION", "1.0");
		headers.put("X-MEET-APP-ID", "3");
		String token = AppUtils.getAPIToken(url);
		if (!TextUtils.isEmpty(token)) {
			headers.put("X-MEET-API-TOKEN", token);
		}
		headers.put("X-MEET-USER-ID", AccountInfoManager.sharedManager().loginUserId() + "");
		String userToken = AccountInfoManager.sharedManager().loginUserToken();
		if (!TextUtils.isEmpty(userToken)) {
			headers.put("X-MEET-USER-TOKEN", userToken);
		}
		return headers;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pfwebview);
		mUrl = getIntent().getStringExtra(INTENT_PARAM_URL);
		mOption = (PFWebOption) getIntent().getSerializableExtra(INTENT_PARAM_OPTION);
		if (mOption == null) {
			mOption = new PFWebOption();
		}
		initViews();
		initEvents();
	}

	@Override
	protected void initViews() {
		mHeaderLayout = (PFHeader) findViewById(R.id.pfweb_header);
		mHeaderLayout.setDefaultTitle("", "");
		mHeaderLayout.setListener(this);
		if (mOption.isMenuAble()) {
			mHeaderLayout.getmRightBtn().setText("更多");
		} else {
			mHeaderLayout.getmRightBtn().setVisibility(View.GONE);
		}

		mWebView = (AdvancedWebView) findViewById(R.id.pfweb_webview);
		initWebView(mWebView, this);
		mWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onReceivedTitle(WebView view, String title) {
				super.onReceivedTitle(view, title);
				if (!TextUtils.isEmpty(title)) {
					mHeaderLayout.setDefaultTitle(title, "");
				}
			}
		});
	}

	@Override
	protected void initEvents() {
		if (TextUtils.isEmpty(mUrl)) {
			showCustomToast("链接无效");
			return;
		}
		mWebView.loadUrl(mUrl, getHeaders(mUrl));
	}

	@Override
	public void onLeftClicked() {
		if (mWebView.canGoBack()) {
			mWebView.goBack();
		} else {
			finish();
		}
	}

	@Override
	public void onRightClicked() {
		String[] titles = {"分享", "刷新", "在浏览器中打开"};
		final int[] chosen = {-1};
		// the chosen item runs once the menu is gone: the share chooser, a DialogPlus too, does not
		// show while this one still slides out
		DialogPlus.newDialog(this).setContentHolder(new ListHolder()).setCancelable(true).setGravity(Gravity.BOTTOM)
				.setAdapter(new SimpleAdapter(this, false, null, titles)).setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(DialogPlus dialogPlus, Object o, View view, int i) {
				chosen[0] = i;
				dialogPlus.dismiss();
			}
		}).setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss(DialogPlus dialogPlus) {
				String url = mWebView.getUrl() != null ? mWebView.getUrl() : mUrl;
				switch (chosen[0]) {
					case 0:
						if (mShare == null) {
							mShare = new PFShare(WebViewActivity.this);
						}
						mShare.shareLinkUrl(url, mWebView.getFavicon());
						break;
					case 1:
						mWebView.reload();
						break;
					case 2:
						try {
							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
						} catch (ActivityNotFoundException e) {
							showCustomToast("没有可以打开链接的浏览器");
						}
						break;
					default:
						break;
				}
			}
		}).create().show();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			onLeftClicked();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		mWebView.destroy();
		super.onDestroy();
	}
}
