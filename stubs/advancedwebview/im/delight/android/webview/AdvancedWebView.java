/*
 * Replacement for the AdvancedWebView library (im.delight.android.webview): a WebView that reports
 * page started, finished and error, and download requests, to its Listener, while the WebViewClient
 * the app sets still receives every call it overrides.
 */
package im.delight.android.webview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.webkit.DownloadListener;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class AdvancedWebView extends WebView {

	public interface Listener {

		void onPageStarted(String url, Bitmap favicon);

		void onPageFinished(String url);

		void onPageError(int errorCode, String description, String failingUrl);

		void onDownloadRequested(String url, String userAgent, String contentDisposition, String mimeType,
				long contentLength);

		/**
		 * Nothing in this stub ever calls this, unlike the library, which reports links to hosts
		 * outside its permitted list here instead of loading them.
		 */
		void onExternalPageRequest(String url);
	}

	private Listener mListener;
	private WebViewClient mCustomClient = new WebViewClient();

	public AdvancedWebView(Context context) {
		super(context);
		init();
	}

	public AdvancedWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		super.setWebViewClient(new ForwardingClient());
		setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType,
					long contentLength) {
				if (mListener != null) {
					mListener.onDownloadRequested(url, userAgent, contentDisposition, mimeType, contentLength);
				}
			}
		});
	}

	/**
	 * The activity argument is ignored in this stub, unlike the library, which keeps it to open a
	 * file chooser when a page asks for a file.
	 */
	public void setListener(Activity activity, Listener listener) {
		mListener = listener;
	}

	/** Called from the activity's onDestroy: frees the web view. */
	public void onDestroy() {
		destroy();
	}

	@Override
	public void setWebViewClient(WebViewClient client) {
		mCustomClient = client != null ? client : new WebViewClient();
	}

	/** Reports to the Listener and passes each call on to the client the app set. */
	private class ForwardingClient extends WebViewClient {

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			if (mListener != null) {
				mListener.onPageStarted(url, favicon);
			}
			mCustomClient.onPageStarted(view, url, favicon);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			if (mListener != null) {
				mListener.onPageFinished(url);
			}
			mCustomClient.onPageFinished(view, url);
		}

		@Override
		@SuppressWarnings("deprecation")
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			if (mListener != null) {
				mListener.onPageError(errorCode, description, failingUrl);
			}
			mCustomClient.onReceivedError(view, errorCode, description, failingUrl);
		}

		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			if (mListener != null && request.isForMainFrame()) {
				mListener.onPageError(error.getErrorCode(), String.valueOf(error.getDescription()),
						request.getUrl().toString());
			}
			mCustomClient.onReceivedError(view, request, error);
		}

		@Override
		@SuppressWarnings("deprecation")
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			return mCustomClient.shouldOverrideUrlLoading(view, url);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			return mCustomClient.shouldOverrideUrlLoading(view, request);
		}

		@Override
		public void onLoadResource(WebView view, String url) {
			mCustomClient.onLoadResource(view, url);
		}

		@Override
		@SuppressWarnings("deprecation")
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return mCustomClient.shouldInterceptRequest(view, url);
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
			return mCustomClient.shouldInterceptRequest(view, request);
		}
	}
}
