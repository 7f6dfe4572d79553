package com.jalritec.baby.http;

import java.io.IOException;
import java.net.URI;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * 用于提交信息: posts the object's text (a JSON object's toString) on a worker thread and reports
 * on the main thread like DownloadPublication, except that a reply other than 200 goes to
 * onSendFaild.
 */
public final class UpdatePublication {
	private Object object;
	private String url;
	private DownloadPublication.myOnsendInfomationListener onsendInfomationListener;
	private final DownloadPublication.ResultHandler handler = new DownloadPublication.ResultHandler();

	public void setObject(Object object) {
		this.object = object;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setOnsendInfomationListener(DownloadPublication.myOnsendInfomationListener l) {
		this.onsendInfomationListener = l;
	}

	/** Sends the object; nothing is sent without an object and an address. */
	public void excute() {
		if (object == null || url == null) {
			return;
		}
		final String body = object.toString();
		final String address = url;
		handler.listener = onsendInfomationListener;
		new Thread(new Runnable() {
			@Override
			public void run() {
				DefaultHttpClient client = DownloadPublication.newClient();
				try {
					HttpPost post = new HttpPost(URI.create(address));
					StringEntity entity = new StringEntity(body, "UTF-8");
					entity.setContentType("application/json; charset=utf-8");
					post.setEntity(entity);
					HttpResponse response = client.execute(post);
					String reply = DownloadPublication.readBody(response);
					if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
						handler.obtainMessage(1, reply).sendToTarget();
					} else {
						handler.obtainMessage(3).sendToTarget();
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
}
