/*
 * Wraps one GET or POST call: a constructor builds the request, chooses cache and network
 * behaviour from the policy bits and submits it at once to the shared
 * RoboSpiceManager.spiceManager. Results come back through inner RequestListener classes that
 * share the fallBackToCacheWhenFail, preCache and freshed flags and end in handleSuccessMessage or
 * handleFailMessage. handleSuccessMessage reacts to the JSON body's errorCode, then passes the raw
 * body to the RoboSpiceInterface, on the activity's UI thread when an activity was given.
 */
package com.jalritec.robospice;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpUnsuccessfulResponseHandler;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.activity.MainActivity;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.SpiceRequest;
import com.octo.android.robospice.request.listener.RequestListener;
import com.octo.android.robospice.retry.DefaultRetryPolicy;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class RoboSpiceInstance 
{
	private static final String TAG = "RoboSpiceManager";
	private SpiceRequest m_request;
	private String m_url;
	private String m_tag;
	private String keyString;
	private RoboSpiceInterface m_listener = null;
	private SampleRequestListener requestListener = null;
	private Activity m_Activity = null;
	private int m_cacheTimeout;
	private boolean fallBackToCacheWhenFail = false;
	private boolean isCache = false; //是否读取缓存
	
	public String getTag() 
	{
		return m_tag;
	}
	
	public RoboSpiceInstance(Activity activity, String url, int cachePolicy, String tag, int time, RoboSpiceInterface listener)
	{
		if (activity != null)
		{
			m_Activity = activity;
		}
		m_url = url;
		m_tag = tag;
		keyString = m_url.replace("/", "|");
		m_cacheTimeout = time;
		this.isCache = isCache;
		
		requestListener = new SampleRequestListener(this);
		if (listener != null)
		{
			m_listener = listener;
		}
		RoboSpiceGetRequest req = new RoboSpiceGetRequest(url, tag, new UnsuccessfulHandler(tag));
		// Retry count 1, zero delay and zero backoff multiplier at the spice level.
		req.setRetryPolicy(new DefaultRetryPolicy(1, 0, 0f));
		m_request = req;
		
		// Cache policy bits: 0x40 fall back to cache on failure, 0x01 and 0x08 load from network,
		// 0x80 read cache only, 0x02 deliver cached data first, 0x04 use cache while still fresh
		if ((cachePolicy & 0x40) != 0) 
		{
			this.fallBackToCacheWhenFail = true;
		}
		
		// Bit 0x01 takes priority over the others; an expiry of -1 means any cached entry counts
		// as expired, so the network is always used and the result is still cached.
		if ((cachePolicy & 1) != 0) 
		{
			RoboSpiceManager.spiceManager.execute(m_request, keyString, -1L, requestListener);
		} 
		else if ((cachePolicy & 0x80) != 0) 
		{
			getDataFromCache(keyString);
		} 
		else 
		{
			// Bit 0x02 can combine with 0x04 or 0x08: the cached copy is requested first and the
			// network call is submitted right after, with freshed deciding whether the cached copy
			// is still delivered.
			if ((cachePolicy & 2) != 0) 
			{
				getPreDataFromCache(keyString);
			}
			
			if ((cachePolicy & 4) != 0) 
			{
				int cacheDuration;

				// Timeout is in seconds: 30 gives 30000 ms, so a cached entry younger than that is
				// returned without a network call; zero or negative gives -1, which forces the
				// network.
				if (m_cacheTimeout > 0) {
					cacheDuration = m_cacheTimeout * 1000;
				} else {
					cacheDuration = -1;
				}

				RoboSpiceManager.spiceManager.execute(m_request, keyString, cacheDuration, requestListener);
			} 
			else if ((cachePolicy & 8) != 0) 
			{
				RoboSpiceManager.spiceManager.execute(m_request, keyString, -1L, requestListener);
			}
		}
	}
	
	public RoboSpiceInstance(Activity activity, String url, String para, String tag, RoboSpiceInterface listener)
	{
		if (activity != null)
		{
			m_Activity = activity;
		}
		m_url = url;
		m_tag = tag;
		requestListener = new SampleRequestListener(this);
		if (listener != null)
		{
			m_listener = listener;
		}
		
		RoboSpicePostRequest req = new RoboSpicePostRequest(url, para, tag, new UnsuccessfulHandler(tag));
		req.setRetryPolicy(new DefaultRetryPolicy(1, 0, 0f));
		m_request = req;
		MLOG("RoboSpice PostRequest");
		// The execute overload without a cache key is used, so a POST result is neither stored in
		// nor read from the cache.
		RoboSpiceManager.spiceManager.execute(m_request, requestListener);
	}

	private static void MLOG(String string) 
	{
		Log.i("RoboSpiceManager", string);
	}
	
	/**
	 * Only the RoboSpiceInterface callbacks stop; a request already submitted still completes and
	 * handleSuccessMessage still applies its errorCode handling.
	 */
	public void setNullListener()
	{
		requestListener = null;
		m_listener = null;
	}
	
	public void setRoboSpiceInterface(RoboSpiceInterface listener) 
	{
		m_listener = listener;
	}
	
	public void setRequestListener(SampleRequestListener requestLstener) 
	{
		this.requestListener = requestLstener;
	}
	
	public void cancel() 
	{
		if (m_request != null) 
		{
			m_request.cancel();
		}
	}
	
	public RoboSpiceInstance(Activity activity, String url, boolean isCache, String tag, int time, RoboSpiceInterface listener) {
		// true maps to 68 (0x40|0x04: fresh cache or network, falling back to cache on failure);
		// false maps to 72 (0x40|0x08: always network, with the same fallback).
		this(activity, url, isCache ? 68 : 72, tag, time, listener);
	}
	
	
	/**
	 * The fallback flag is cleared first so that a failed cache read reports failure instead of
	 * starting another cache read.
	 */
	public void getDataFromCache(String key)
	{
		fallBackToCacheWhenFail = false;
		RoboSpiceManager.spiceManager.getFromCache(String[].class, key, cacheDurationMillis(), new SampleCacheListener());
	}

	// Seconds to milliseconds as in the constructor; zero or negative gives 0, which returns a
	// cached entry of any age.
	private long cacheDurationMillis()
	{
		return m_cacheTimeout > 0 ? m_cacheTimeout * 1000L : 0L;
	}
	
	/**
	 * Clearing fallBackToCacheWhenFail here also turns off the cache fallback for the network call
	 * the constructor submits right after this one.
	 */
	public void getPreDataFromCache(String key)
	{
		fallBackToCacheWhenFail = false;
		RoboSpiceManager.spiceManager.getFromCache(String[].class, key, cacheDurationMillis(), new PreCacheLister());
	}
	
	private class UnsuccessfulHandler implements HttpUnsuccessfulResponseHandler 
	{
		public UnsuccessfulHandler(String tag) 
		{
			
		}

		@Override
		public boolean handleResponse(HttpRequest request, HttpResponse reponse, boolean supportsRetry) throws IOException 
		{
			Log.i(TAG, "handleResponse");
			Log.i(TAG, request.getUrl().toString());
			// Cache fallback and failure reporting are left to SampleRequestListener, which runs
			// once after the last attempt.
			// false marks the response as not handled, so the client does not retry it here.
			return false;
		}
	}
	
	/**
	 * Receives direct cache reads; a null result (nothing cached under the key, or an entry too
	 * old) is reported as a failure.
	 */
	private class SampleCacheListener implements RequestListener<String[]> 
	{

		@Override
		public void onRequestFailure(SpiceException spiceException) 
		{
			spiceException.printStackTrace();
			Log.i(TAG, "Request Failed");
			if (fallBackToCacheWhenFail) 
			{
				getDataFromCache(keyString);
			} 
			else 
			{
				if (m_listener != null) 
				{
					m_listener.onRequestFailed(RoboSpiceInstance.this, m_url);
				}
			}
		}

		@Override
		public void onRequestSuccess(String[] resultData) 
		{
			if (resultData == null) 
			{
				if (m_listener != null) 
				{
					m_listener.onRequestFailed(RoboSpiceInstance.this, m_url);
				}
			} 
			else 
			{
				for (int i = 0; i < resultData.length; ++i) 
				{
					Log.i(TAG, "Request Success -> " + resultData[i]);
				}
				String[] strings = resultData;
				// Marks the result as final so a PreCacheLister result arriving later is not
				// delivered after it.
				setPreCache(false);
				setFreshed(true);	
				handleSuccessMessage(RoboSpiceInstance.this, strings[0], strings[1]);
			}
		}
	}

	public void handleSuccessMessage(final RoboSpiceInstance req, final String jsonStr, final String urlStr) {

		JSONObject jsonHeaderForErr;
		try {
			// Body must be a JSON object with int "errorCode" and string "errorDetail"; otherwise
			// the exception is caught and the listener gets failure.
			jsonHeaderForErr = new JSONObject(jsonStr);
			final int errorCode = jsonHeaderForErr.getInt("errorCode");
			final String errorDetail = jsonHeaderForErr.getString("errorDetail");
			// errorCode 5 shows a dialog unless the URL contains "/register/sina" or no activity
			// was given; 120 shows a toast on MainActivity; 12 clears the stored account. In every
			// case the body still goes on to onRequestSuccess.
			if (errorCode == 5) {
				if (errorDetail.length() > 0) {
					if (!urlStr.contains("/register/sina")) {
						if (req.m_Activity != null)
							BaseActivity.showSingleButtonDialog(req.m_Activity, "错误", errorDetail, null);
					}
				}
			} else if (errorCode == 120) {
				MainActivity.instance.runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(MainActivity.instance, errorDetail, Toast.LENGTH_LONG).show();
					}
				});

			} else if (errorCode == 12) {
				AccountInfoManager.sharedManager().clearAccountInfoWithLogout();
			}

			// With an activity, the callback is posted to its UI thread; without one, it runs on
			// the thread that delivered the result.
			if (m_Activity != null) {
				m_Activity.runOnUiThread(new Runnable() {
					public void run() {
						if (m_listener != null) {
							m_listener.onRequestSuccess(req, jsonStr, urlStr);
						}
					}
				});
			} else {
				if (m_listener != null) {
					m_listener.onRequestSuccess(req, jsonStr, urlStr);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			handleFailMessage(req, urlStr);
		}
	}

	public void handleFailMessage(final RoboSpiceInstance req, final String urlStr) {
		if (m_Activity != null) {
			m_Activity.runOnUiThread(new Runnable() {
				public void run() {
					if (m_listener != null) {
						m_listener.onRequestFailed(req, urlStr);
					}
				}
			});
		} else {
			if (m_listener != null) {
				m_listener.onRequestFailed(req, urlStr);
			}
		}
	}

	private class SampleRequestListener implements RequestListener<String[]> 
	{
		private RoboSpiceInstance mRequest = null;
		public SampleRequestListener(RoboSpiceInstance request) 
		{
			mRequest = request;
		}

		@Override
		public void onRequestFailure(SpiceException spiceException) 
		{
			spiceException.printStackTrace();
			Log.i(TAG, "Request Failed");
			Log.i(TAG,"Exception Printed");
			if (spiceException != null) 
			{
				if (spiceException.getCause() != null) 
				{
					Log.i(TAG,"Exception -> " + spiceException.getCause().toString());
					// A 304 from the conditional GET arrives as an exception whose cause text
					// contains "304 Not Modified"; the copy cached under keyString is then served
					// whatever the fallback flag says.
					if (spiceException.getCause().toString().contains("304 Not Modified"))
					{
						getDataFromCache(keyString);
						return;
					}
				}
				if (fallBackToCacheWhenFail) 
				{
					getDataFromCache(keyString);
					return;
				} 
			}
			if (m_listener != null) 
			{
				m_listener.onRequestFailed(mRequest, m_url);
			}
		}

		@Override
		public void onRequestSuccess(String[] resultData) 
		{
			// Expects a non-null array of at least three elements; both request classes always
			// return four.
			Log.i(TAG,"Request Success -> " + resultData[0]);
			Log.i(TAG,"Request Success -> " + resultData[1]);
			Log.i(TAG,"Request Success -> " + resultData[2]);
			Log.i(TAG,"Request Success -> " + m_tag);
			String[] strings = resultData;
			setPreCache(false);
			setFreshed(true);
			handleSuccessMessage(mRequest, strings[0], strings[1]);
		}
	}

	private class PreCacheLister implements RequestListener<String[]> 
	{

		/**
		 * A missing early copy is ignored; the network request reports its own outcome.
		 */
		@Override
		public void onRequestFailure(SpiceException spiceException) 
		{

		}

		@Override
		public void onRequestSuccess(String[] resultData) 
		{
			if (resultData != null) 
			{
				for (int i = 0; i < resultData.length; ++i) 
				{
					Log.i(TAG, "Request Success -> " + resultData[i]);
				}
				String[] strings = resultData;
				setPreCache(true);
				// freshed true means a network or direct-cache result already arrived, so the
				// older cached body is not delivered after it.
				if (isFreshed() == false)
				{
					handleSuccessMessage(RoboSpiceInstance.this, strings[0], strings[1]);
				}
			}
		}

	}

	/**
	 * preCache records that an early cached copy was seen; freshed records that a final result was
	 * delivered. The listeners only ever set freshed to true, so one instance serves one request.
	 */
	private boolean preCache = false;
	private boolean freshed = false;

	public boolean isPreCache() {
		return preCache;
	}

	public void setPreCache(boolean preCache) {
		this.preCache = preCache;
	}

	public boolean isFreshed() {
		return freshed;
	}

	public void setFreshed(boolean freshed) {
		this.freshed = freshed;
	}

}
