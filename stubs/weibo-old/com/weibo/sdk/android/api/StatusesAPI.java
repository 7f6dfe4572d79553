/*
 * Stand-in for the old Weibo SDK 2.x's statuses API. Posting is an outside service: no network.
 * uploadUrlText keeps the posted status where a run can read it, and answers onComplete, on the
 * main looper, with the new status as JSON (id and text).
 */
package com.weibo.sdk.android.api;

import android.os.Handler;
import android.os.Looper;

import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.net.RequestListener;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class StatusesAPI {

	/** A status as it was posted. */
	public static class PostedStatus {
		public final long id;
		public final String text;
		public final String imageUrl;
		public final String token;

		PostedStatus(long id, String text, String imageUrl, String token) {
			this.id = id;
			this.text = text;
			this.imageUrl = imageUrl;
			this.token = token;
		}
	}

	private static final List<PostedStatus> POSTED = new ArrayList<PostedStatus>();

	private final Oauth2AccessToken accessToken;

	public StatusesAPI(Oauth2AccessToken accessToken) {
		this.accessToken = accessToken;
	}

	/** For a run: the statuses posted so far. */
	public static synchronized List<PostedStatus> getPostedStatuses() {
		return new ArrayList<PostedStatus>(POSTED);
	}

	public void uploadUrlText(String status, String imageUrl, String lat, String lon,
			final RequestListener listener) {
		final String response;
		synchronized (StatusesAPI.class) {
			PostedStatus posted = new PostedStatus(POSTED.size() + 1, status, imageUrl,
					accessToken == null ? null : accessToken.getToken());
			POSTED.add(posted);
			try {
				response = new JSONObject().put("id", posted.id).put("text", status).toString();
			} catch (JSONException e) {
				throw new IllegalStateException(e);
			}
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onComplete(response);
			}
		});
	}
}
