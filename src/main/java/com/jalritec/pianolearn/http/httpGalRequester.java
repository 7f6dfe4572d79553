package com.jalritec.pianolearn.http;

import android.content.Context;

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
 * Sends one GET request and keeps the reply in mResponse.
 */
public class httpGalRequester {
	static final int CONNECT_TIMEOUT_MS = 15000;
	static final int READ_TIMEOUT_MS = 30000;

	/** The last reply, whatever its status; null until a reply has come. */
	public Response mResponse;

	/** The context is not needed for the request itself. */
	public httpGalRequester(Context context) {
	}

	/**
	 * Sends the request. With https set, a plain http address is sent over https instead.
	 * Returns true when the server answered 200; any other answer is kept in mResponse too.
	 */
	public boolean getResponse(HttpGet get, boolean https) throws IOException {
		if (https) {
			URI uri = get.getURI();
			if ("http".equalsIgnoreCase(uri.getScheme())) {
				get.setURI(URI.create("https" + uri.toString().substring(4)));
			}
		}
		DefaultHttpClient client = newClient();
		try {
			HttpResponse response = client.execute(get);
			mResponse = read(response);
			return mResponse.getStatusCode() == HttpStatus.SC_OK;
		} finally {
			client.getConnectionManager().shutdown();
		}
	}

	static DefaultHttpClient newClient() {
		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, CONNECT_TIMEOUT_MS);
		HttpConnectionParams.setSoTimeout(params, READ_TIMEOUT_MS);
		return new DefaultHttpClient(params);
	}

	static Response read(HttpResponse response) throws IOException {
		HttpEntity entity = response.getEntity();
		String body = entity == null ? "" : EntityUtils.toString(entity, "UTF-8");
		return new Response(response.getStatusLine().getStatusCode(), body);
	}
}
