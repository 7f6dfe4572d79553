/*
 * Performs a JSON POST for RoboSpice and returns the reply with request details as a String array.
 * The constructor stores the URL, body, tag and identity values and reads the user agent.
 * loadDataFromNetwork sends postData as application/json with the same X-MEET identity headers and
 * signed token as the GET request, and retries I/O failures during execute up to twice. No
 * conditional headers or stored Last-Modified state are used, and the result is [body, url, status
 * code, empty string, tag].
 */
package com.eldetia.robospice;

import android.util.Log;

import com.google.api.client.http.ByteArrayContent;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpHeaders;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestFactory;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpUnsuccessfulResponseHandler;
import com.jalritec.config.AppUtils;
import com.octo.android.robospice.request.googlehttpclient.GoogleHttpClientSpiceRequest;

import java.io.IOException;

import roboguice.util.temp.Ln;

public class RoboSpicePostRequest extends GoogleHttpClientSpiceRequest<String[]>{
	private String baseUrl;
	private String postData;
	private String tag;
	private String m_userId = "";
	private String m_userToken = "";
	private String m_apiVersion = "";
	private String m_appId = "";
	private String user_agent = "";
	
	private static final String TAG = "SampleSpiceRequest111";
	/**
	 * The user agent is read once here rather than on each network attempt.
	 */
	public RoboSpicePostRequest(String url, String data, String _tag, HttpUnsuccessfulResponseHandler _handler, String userId, String userToken, String apiVersion, String appId) {
		super(String[].class);
		this.baseUrl = url;
		this.postData = data;
		this.tag = _tag;
		Log.i(TAG , baseUrl);
		// postData must not be null, because its length is read here and a null value throws
		// NullPointerException.
		Log.i(TAG , postData + " length -> " + postData.length());
		m_userId = userId;
		m_userToken = userToken;
		m_apiVersion = apiVersion;
		m_appId = appId;
	    user_agent = AppUtils.getUserAgent();
	}

	@Override
	public String[] loadDataFromNetwork() throws IOException {
		Ln.i("Call web service " + baseUrl);
		HttpRequestFactory requestFactory = getHttpRequestFactory();
		
		HttpRequest request = requestFactory.buildPostRequest(new GenericUrl(baseUrl), ByteArrayContent.fromString("application/json", postData));
		// These retries cover I/O exceptions thrown during execute, up to two further attempts.
		// They are separate from the RoboSpice retry policy that RoboSpiceInstance sets.
		request.setRetryOnExecuteIOException(true);
		request.setNumberOfRetries(2);

		HttpHeaders headers = new HttpHeaders();

		if (!RoboSpiceConsts.isEmpty(m_userId)) {
            headers.put("X-MEET-USER-ID", m_userId);
            Log.i("X-MEET-USER-ID", m_userId);
        }
        if (!RoboSpiceConsts.isEmpty(m_userToken)) {
            headers.set("X-MEET-USER-TOKEN", m_userToken);
            Log.i("X-MEET-USER-TOKEN", "set");
        }
        if (!RoboSpiceConsts.isEmpty(m_apiVersion)) {
            headers.set("X-MEET-API-VERSION", m_apiVersion);
            Log.i("X-MEET-API-VERSION", m_apiVersion);
        }
        if (!RoboSpiceConsts.isEmpty(m_appId)) {
            headers.set("X-MEET-APP-ID", m_appId);
            Log.i("X-MEET-APP-ID", m_appId);
        }

        // The token signs only the URL, so postData has no part in the signature.
        String apiTokenString = RoboSpiceConsts.getApiToken(baseUrl, m_userId, m_userToken, m_appId, m_apiVersion);
        if (!RoboSpiceConsts.isEmpty(apiTokenString)) {
            headers.set("X-MEET-API-TOKEN", apiTokenString);
            Log.i("X-MEET-API-TOKEN", apiTokenString);
        }
        
        Log.i("User-Agent", user_agent);
        if(!RoboSpiceConsts.isEmpty(user_agent)) {
			headers.setUserAgent(user_agent);
		}
		
        request.setHeaders(headers);	
		final HttpResponse response = request.execute();
        String resultString = response.parseAsString();
        // Disconnects after the body has already been read into resultString; the status code is
        // still read from the response object afterwards.
        response.disconnect();
        resultString = resultString.replace("\ufeff", "");
        Log.i("Status Code", String.valueOf(response.getStatusCode()));
        String[] stringArray  = new String[] { resultString , baseUrl , String.valueOf(response.getStatusCode()),""+"" , tag};
        Log.i("stringArray", stringArray.toString());
        return stringArray;
	}
	
	/**
	 * Applies the same null-or-empty test as RoboSpiceConsts.isEmpty.
	 */
	public static boolean isEmpty(String string) {
        return string == null || string.length() == 0;
    }
}
