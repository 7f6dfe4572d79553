package com.jalritec.baby.http;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.IOException;
import java.net.URI;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * 用于下载信息: sends one GET request on a worker thread and reports on the main thread. A 200
 * reply goes to onSendSuccess with the body text; another status to onNetWorksError; a failed
 * connection to onSendFaild; onFinaly always comes last.
 */
public final class DownloadPublication {
	static final int CONNECT_TIMEOUT_MS = 15000;
	static final int READ_TIMEOUT_MS = 30000;

	private boolean https;
	private String url;
	private myOnsendInfomationListener onsendInfomationListener;
	private final ResultHandler handler = new ResultHandler();

	public DownloadPublication(Context context) {
	}

	public void setUrl(String url) {
		this.url = url;
	}

	/** With https set, a plain http address is requested over https. */
	public void setHttps(boolean https) {
		this.https = https;
	}

	public void setOnsendInfomationListener(myOnsendInfomationListener l) {
		this.onsendInfomationListener = l;
	}

	/** Sends the request; nothing is sent without an address. */
	public void excute() {
		if (url == null) {
			return;
		}
		final String address = https && url.startsWith("http:") ? "https:" + url.substring(5)
				: url;
		handler.listener = onsendInfomationListener;
		new Thread(new Runnable() {
			@Override
			public void run() {
				DefaultHttpClient client = newClient();
				try {
					HttpResponse response = client.execute(new HttpGet(URI.create(address)));
					String body = readBody(response);
					if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
						handler.obtainMessage(1, body).sendToTarget();
					} else {
						handler.obtainMessage(2).sendToTarget();
					}
				} catch (IOException e) {
					handler.obtainMessage(3).sendToTarget();
				} catch (IllegalArgumentException e) {
					handler.obtainMessage(3).sendToTarget();
				} finally {
					client.getConnectionManager().shutdown();
					handler.obtainMessage(4).sendToTarget();
				}
			}
		}).start();
	}

	static DefaultHttpClient newClient() {
		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, CONNECT_TIMEOUT_MS);
		HttpConnectionParams.setSoTimeout(params, READ_TIMEOUT_MS);
		return new DefaultHttpClient(params);
	}

	static String readBody(HttpResponse response) throws IOException {
		HttpEntity entity = response.getEntity();
		return entity == null ? "" : EntityUtils.toString(entity, "UTF-8");
	}

	/** Passes worker results to the listener on the main thread. */
	static final class ResultHandler extends Handler {
		myOnsendInfomationListener listener;

		ResultHandler() {
			super(Looper.getMainLooper());
		}

		@Override
		public void handleMessage(Message msg) {
			myOnsendInfomationListener l = listener;
			if (l == null) {
				return;
			}
			switch (msg.what) {
			case 1:
				l.onSendSuccess(msg.obj);
				break;
			case 2:
				l.onNetWorksError();
				break;
			case 3:
				l.onSendFaild();
				break;
			case 4:
				l.onFinaly();
				break;
			default:
				break;
			}
		}
	}

	public interface myOnsendInfomationListener {
		/** 成功: the reply's body text. */
		public void onSendSuccess(Object obj);

		/** 失败 */
		public void onSendFaild();

		/** 网络错误 */
		public void onNetWorksError();

		/** ok */
		public void onFinaly();
	}
}
