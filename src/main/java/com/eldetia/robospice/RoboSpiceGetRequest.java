/*
 * Performs a conditional HTTP GET for RoboSpice and returns the body with request details as a
 * String array. The constructor captures the URL, the identity values and the user agent.
 * loadDataFromNetwork adds the X-MEET headers and the token from RoboSpiceConsts.getApiToken, and
 * sets If-Modified-Since from the Last-Modified value stored for this URL in
 * RoboSpiceConsts.getRequestMap. After a response it stores the new Last-Modified value back.
 * Unsuccessful statuses go to the handler passed in, and the returned array is [body, url, status
 * code, empty string, tag], which RoboSpiceInstance reads by index.
 */
package com.eldetia.robospice;

import android.util.Log;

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

public class RoboSpiceGetRequest extends  GoogleHttpClientSpiceRequest<String[]> {
	private String baseUrl;
	private String tag;
	private HttpUnsuccessfulResponseHandler handler;
	/**
	 * Holds the Last-Modified header of the latest response from this instance; only
	 * loadDataFromNetwork writes it.
	 */
	private String lastModified;
	
	private String m_userId = "";
	private String m_userToken = "";
	private String m_apiVersion = "";
	private String m_appId = "";
	private String user_agent = "";
	
	private String lastModified_Key;
    private static final String TAG = "RoboSpiceGetRequest";

	public RoboSpiceGetRequest(String url, String _tag, HttpUnsuccessfulResponseHandler _handler, String userId, String userToken, String apiVersion, String appId) {
		super(String[].class);
		baseUrl = url;
		handler = _handler;
		// The map key depends only on the URL, so separate instances requesting the same URL share
		// one stored Last-Modified value.
		lastModified_Key = baseUrl + "lastModified";
		tag = _tag;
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
		HttpRequest request = requestFactory
				.buildGetRequest(new GenericUrl(baseUrl));
		HttpHeaders headers = new HttpHeaders();
	
		// The lock keeps this read from overlapping a put made by another request thread after its
		// response.
		synchronized (RoboSpiceConsts.getRequestMap) {
		if(!RoboSpiceConsts.isEmpty(RoboSpiceConsts.getRequestMap.get(lastModified_Key))){
			headers.setIfModifiedSince(RoboSpiceConsts.getRequestMap.get(lastModified_Key));
			Log.i(TAG, "IfModifiedSince -> " + RoboSpiceConsts.getRequestMap.get(lastModified_Key));
		}
		}
		headers.setContentType("application/json");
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

        // The token is computed on each call from the full URL, query included, so URLs that
        // differ only in parameters get different signatures.
        String apiTokenString = RoboSpiceConsts.getApiToken(baseUrl, m_userId, m_userToken, m_appId, m_apiVersion);
        if (!RoboSpiceConsts.isEmpty(apiTokenString)) {
            headers.set("X-MEET-API-TOKEN", apiTokenString);
            Log.i("X-MEET-API-TOKEN", apiTokenString);
        }
        
        String lastModify;
        synchronized (RoboSpiceConsts.getRequestMap) {
        	lastModify = RoboSpiceConsts.getRequestMap.get(lastModified_Key);
        }
        if (!RoboSpiceConsts.isEmpty(lastModify)) {
        	Log.i(TAG, "lastModify -> " +lastModify);
			headers.setIfModifiedSince(lastModify);
		}
        
        Log.i("User-Agent", user_agent);
        if(!RoboSpiceConsts.isEmpty(user_agent)) {
			headers.setUserAgent(user_agent);
		}
		request.setHeaders(headers);
		// A non-success status goes to this handler first. Because RoboSpiceInstance's handler
		// returns false, execute then throws, and a 304 reaches the listener as an exception
		// rather than a result.
		request.setUnsuccessfulResponseHandler(handler);

		Log.i("Headers", request.getHeaders().toString());
        final HttpResponse response = request.execute();
        String resultString = response.parseAsString();
        // Removes the U+FEFF byte order mark character wherever it appears in the body.
        resultString = resultString.replace("\ufeff", "");
        Log.i("Status Code", String.valueOf(response.getStatusCode()));
        // Only a response that gets this far updates the stored Last-Modified value, so a 304 that
        // was thrown leaves the earlier value in place.
        lastModified = response.getHeaders().getLastModified();
        if(!RoboSpiceConsts.isEmpty(lastModified)){
        	Log.i(TAG , "lastModified -> " +lastModified);
        	synchronized (RoboSpiceConsts.getRequestMap) {
        		RoboSpiceConsts.getRequestMap.put(lastModified_Key, lastModified);
        	}
        }
        
        // Index 3 is always an empty string, and index 2 is the numeric status as text, for
        // example "200".
        String[] stringArray  = new String[] { resultString , baseUrl , String.valueOf(response.getStatusCode()),""+"",tag};
		
        return stringArray;
	}
}
