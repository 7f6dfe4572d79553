package com.jalritec.pianolearn.http;

import android.content.Context;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Posts a JSON text and returns the server's reply.
 */
public class httpJOSONRequester {

	/** The context is not needed for the request itself. */
	public httpJOSONRequester(Context context) {
	}

	/** Sends body as UTF-8 JSON. Returns the reply whatever its status. */
	public Response getResponse(HttpPost post, String body) throws IOException {
		StringEntity entity = new StringEntity(body, "UTF-8");
		entity.setContentType("application/json; charset=utf-8");
		post.setEntity(entity);
		DefaultHttpClient client = httpGalRequester.newClient();
		try {
			HttpResponse response = client.execute(post);
			return httpGalRequester.read(response);
		} finally {
			client.getConnectionManager().shutdown();
		}
	}
}
