/*
 * Performs one HTTP GET for the spice manager and returns the body with its URL, status and caller
 * tag. Identity headers are gathered once in the constructor, so a request built before login
 * keeps the values read at that moment. A Last-Modified response value is stored in
 * RoboSpiceConsts.getRequestMap and sent back as If-Modified-Since on the next GET to the same
 * URL. The caller's unsuccessful-response handler is installed on the request before it runs.
 */
package com.jalritec.robospice;

import android.util.Log;

import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpHeaders;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpUnsuccessfulResponseHandler;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.config.AppUtils;
import com.octo.android.robospice.request.googlehttpclient.GoogleHttpClientSpiceRequest;

import java.io.IOException;

import roboguice.util.temp.Ln;

public class RoboSpiceGetRequest extends GoogleHttpClientSpiceRequest<String[]> 
{
	private String TAG = "RoboSpiceGetRequest";
	private String baseUrl;
	private String lastModified;
	private String lastModified_Key;
	private RoboSpiceInterface m_listener;
	private String x_meet_api_version = "";
	private String x_meet_app_id = "";
	private String x_meet_api_token = "";
	private String x_meet_user_id = "";
	private String x_meet_user_token = "";
	private String user_agent = "";
	private HttpUnsuccessfulResponseHandler handler;
	private String tag;
	
	public RoboSpiceGetRequest(String url, String _tag, HttpUnsuccessfulResponseHandler _handler) 
	{
		super(String[].class);
		baseUrl = url;
		handler = _handler;
		// Key for the shared Last-Modified map; appending a fixed suffix to the URL keeps one
		// entry per distinct URL string.
		lastModified_Key = baseUrl + "lastModified";
		tag = _tag;
		x_meet_api_version = "1.0";
		x_meet_app_id =  "3";
		x_meet_api_token = AppUtils.getAPIToken(baseUrl);
		x_meet_user_id = AccountInfoManager.sharedManager().loginUserId()+"";
		x_meet_user_token = AccountInfoManager.sharedManager().loginUserToken();
		user_agent = AppUtils.getUserAgent();
	}

	@Override
	public String[] loadDataFromNetwork() throws IOException 
	{
		Ln.i("Call web service " + baseUrl);
		HttpRequest request = getHttpRequestFactory().buildGetRequest(new GenericUrl(baseUrl));
		HttpHeaders headers = new HttpHeaders();
			// The map is static and written by every GET instance, so reads and writes synchronize
			// on it; a missing or empty value sends no conditional header.
			synchronized (RoboSpiceConsts.getRequestMap)
			{
			if (isEmpty(RoboSpiceConsts.getRequestMap.get(lastModified_Key)) == false)
			{
				headers.setIfModifiedSince(RoboSpiceConsts.getRequestMap.get(lastModified_Key));
				Log.i(TAG, "IfModifiedSince -> " + RoboSpiceConsts.getRequestMap.get(lastModified_Key));
			}
			}
		
		headers.setContentType("application/json");
		Log.i("X-MEET-API-VERSION", x_meet_api_version);
		if (isEmpty(x_meet_api_version) == false)
		{
			headers.put("X-MEET-API-VERSION", x_meet_api_version);
		}
		
		Log.i("X-MEET-APP-ID", x_meet_app_id);
		if (isEmpty(x_meet_app_id) == false)
		{
			headers.set("X-MEET-APP-ID", x_meet_app_id);

		}
		
		if (isEmpty(x_meet_api_token)  == false)
		{
			headers.set("X-MEET-API-TOKEN", x_meet_api_token);
		}
		
		Log.i("X-MEET-USER-ID", x_meet_user_id);
		if (isEmpty(x_meet_user_id)  == false)
		{
			headers.set("X-MEET-USER-ID", x_meet_user_id);
		}
		
		if (isEmpty(x_meet_user_token)  == false)
		{
			headers.set("X-MEET-USER-TOKEN", x_meet_user_token);
		}
		
		Log.i("User-Agent", user_agent);
		if (isEmpty(user_agent)  == false)
		{
			headers.setUserAgent(user_agent);
		}

		request.setHeaders(headers);
		request.setUnsuccessfulResponseHandler(handler);
		
		// With the client's default settings, a non-success status the handler does not take
		// throws HttpResponseException here, so a 304 reaches the listener as a failure and the
		// map keeps its old value.
		HttpResponse response = request.execute();
		String resultData = response.parseAsString();
		// Strips any U+FEFF byte-order marks so the body parses as JSON downstream.
		resultData = resultData.replace("\ufeff", "");
		Log.i("Status Code", String.valueOf(response.getStatusCode()));
		lastModified = response.getHeaders().getLastModified();
		if (isEmpty(lastModified) == false)
		{
			Log.i(TAG, "lastModified -> " + lastModified);
			synchronized (RoboSpiceConsts.getRequestMap)
			{
				RoboSpiceConsts.getRequestMap.put(lastModified_Key, lastModified);
			}

		}
	
		// Fixed layout read by the listeners in RoboSpiceInstance: [0] body, [1] request URL, [2]
		// status code as text, [3] caller tag.
		String[] stringArray = new String[4];
		stringArray[0] = resultData;
		stringArray[1] = baseUrl;
		stringArray[2] = String.valueOf(response.getStatusCode());
		stringArray[3] = tag;
		for (int i = 0; i < stringArray.length; ++i)
		{
			Log.i(TAG, "Result -> " + stringArray[i]);
		}
		return stringArray;
	}
	/**
	 * True for null or zero-length strings; used to leave out headers that have no value.
	 */
	public boolean isEmpty(String src)
	{
		return (src == null || src.length() == 0);
	}
}
