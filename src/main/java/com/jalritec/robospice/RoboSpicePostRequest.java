/*
 * Performs one HTTP POST with a JSON string body and returns the same four-element array as the
 * GET request: body, URL, status text and tag. Identity headers are captured once in the
 * constructor, and the request is retried on I/O errors during execute. Unlike the GET request, it
 * keeps no Last-Modified state.
 */
package com.jalritec.robospice;

import android.util.Log;

import com.google.api.client.http.ByteArrayContent;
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

public class RoboSpicePostRequest extends GoogleHttpClientSpiceRequest<String[]> 
{
	private static final String TAG = "RoboSpicePostRequest";
	private String baseUrl;
	private String postData;
	private String tag;
	private String x_meet_api_version = "";
	private String x_meet_app_id = "";
	private String x_meet_api_token = "";
	private String x_meet_user_id = "";
	private String x_meet_user_token = "";
	private String user_agent = "";
	
	/**
	 * para must not be null: its length is logged here, so a null body throws NullPointerException
	 * before any request is built.
	 */
	public RoboSpicePostRequest(String url, String para, String _tag, HttpUnsuccessfulResponseHandler _handler) 
	{
		super(String[].class);
		baseUrl = url;
		postData = para;
		tag = _tag;
		Log.i(TAG, baseUrl);
		Log.i(TAG, postData + " postData -> " + postData);
		Log.i(TAG, postData + " length -> " + postData.length());
		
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
		// ByteArrayContent.fromString encodes the string as UTF-8 and labels the body
		// application/json.
		HttpRequest request = getHttpRequestFactory().buildPostRequest(new GenericUrl(baseUrl),
				ByteArrayContent.fromString("application/json",postData));
		
		// An IOException during execute is retried up to two more times, so at most three
		// attempts; this is separate from the spice-level retry policy set by RoboSpiceInstance.
		request.setRetryOnExecuteIOException(true);
		request.setNumberOfRetries(2);
		
		HttpHeaders headers = new HttpHeaders();
		headers.setContentType("application/json");
		Log.i("RoboSpicePost", "Header Begin");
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
		
		HttpResponse response = request.execute();
		
		String resultData = response.parseAsString();
		// The body is already read into a string, so the connection is released here; the status
		// code remains readable from the response object afterwards.
		response.disconnect();
		
		resultData = resultData.replace("\ufeff", "");
		Log.i("Status Code", String.valueOf(response.getStatusCode()));
		String[] stringArray = new String[4];
		stringArray[0] = resultData;
		stringArray[1] = baseUrl;
		stringArray[2] = String.valueOf(response.getStatusCode());	
		stringArray[3] = tag;
		Log.i("stringArray", stringArray.toString());
		return stringArray;
	}
	
	/**
	 * Static here, unlike the GET class's instance method; null or zero-length counts as empty and
	 * leaves that header out.
	 */
	public static boolean isEmpty(String src)
	{
		return (src == null || src.length() == 0);
	}

}
