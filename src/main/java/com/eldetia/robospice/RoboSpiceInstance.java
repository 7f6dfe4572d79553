/*
 * Starts one POST or GET through RoboSpiceManager.spiceManager and reports the result to native
 * code on the GL thread through NativeHelper, together with curtime, address and tag. The POST
 * constructor executes without a cache key, while the GET constructor chooses a cache key and
 * duration from the cacheMode bits and checkUpdate. When a request fails, SampleRequestListener
 * reads the cached copy through getDataFromCache if the failure is a 304 or the cache-when-fail
 * bit is set; otherwise it reports the failure. SampleCacheListener then reports the cached array
 * or a failure, and arrays from either listener are written back into the cache under keyString.
 */
package com.eldetia.robospice;

import android.util.Log;

import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpUnsuccessfulResponseHandler;
import com.eldetia.jni.NativeHelper;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.SpiceRequest;
import com.octo.android.robospice.request.listener.RequestListener;
import com.octo.android.robospice.retry.DefaultRetryPolicy;

import java.io.IOException;

import org.cocos2dx.cpp.AppActivity;

public class RoboSpiceInstance {
	private static final String TAG = "RoboSpiceManager";
	private SpiceRequest m_request;
	private String m_url;
	private String m_tag;
	private String keyString;
	/**
	 * Holds the cache timeout in seconds; it is multiplied by 1000 where a duration in
	 * milliseconds is needed.
	 */
	private int m_cacheTimeout;
	/**
	 * Set from bit 64 of cacheMode and cleared by getDataFromCache.
	 */
	private boolean fallBackToCacheWhenFail = false;
    /**
     * Holds the current milliseconds truncated to int, so the value can be negative. It is passed
     * back unchanged with every native callback.
     */
    public int curtime = (int) System.currentTimeMillis();
    private String m_address;

	public RoboSpiceInstance (String url, String data, String tag,
			String userId, String userToken, String apiVersion, String appId, String address) {
		this.m_url = url;
		this.m_tag = tag;
		this.m_address = address;
		RoboSpicePostRequest m_postRequest = new RoboSpicePostRequest (url, data, tag,
				new UnsuccessfulHandler(tag), userId, userToken, apiVersion,
				appId);

		// The arguments are retry count 1, delay 0 and backoff multiplier 0. This sits on top of
		// the two I/O retries that the POST request sets on its own HTTP call.
		m_postRequest.setRetryPolicy(new DefaultRetryPolicy(1, 0, 0));
		m_request = m_postRequest;
		MLOG("RoboSpice PostRequest address = " + m_address);
		// The POST is executed without a cache key or cache duration.
		RoboSpiceManager.spiceManager.execute(m_request,
				new SampleRequestListener(this));
	}

	public RoboSpiceInstance(String url, boolean checkUpdate, int cacheMode,
			String tag, String userId, String userToken, String apiVersion,
			String appId, int cacheTimeOut, String address) {
		m_url = url;
		m_tag = tag;
		keyString = url.replace("/", "|");
		m_cacheTimeout = cacheTimeOut;
		m_address = address;
		MLOG("RoboSpice GetRequest address = " + m_address);
		RoboSpiceGetRequest m_getRequest = new RoboSpiceGetRequest(url, tag,
				new UnsuccessfulHandler(tag),userId, userToken,
				apiVersion, appId);
		m_getRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0));
		m_request = m_getRequest;
		// Only bits 1, 4 and 64 of cacheMode are tested. A mode with neither bit 1 nor bit 4 set
		// falls through to the last branch.
		int KEY_CACHE_POLICY_NO_CACHE = 1;
		int KEY_CACHE_POLICY_CACHE_WHEN_FAIL = 1 << 6;
		int KEY_CACHE_POLICY_ONLY_CACHE_UPDATE_BY_ON_LINE = 1 << 2;
		int KEY_CACHE_POLICY_ALWAYS_VISIT_SERVER = 1 << 3;
		if ((cacheMode & KEY_CACHE_POLICY_CACHE_WHEN_FAIL) != 0) {
			MLOG("请求失败时读取缓存数据，缓存数据存在时请求不会失败。通常和其他缓存方式配合使用");
			fallBackToCacheWhenFail = true;
		}
		// A mode with bit 1 set, or checkUpdate false, takes this branch. For example, cacheMode 5
		// has bit 1 set and comes here even though bit 4 is also set.
		if (((cacheMode & KEY_CACHE_POLICY_NO_CACHE) != 0) || !checkUpdate) {
		    MLOG("不读取缓存");
			RoboSpiceManager.spiceManager.execute(m_request, keyString,
					-1L,
					new SampleRequestListener(this));
		} else {
			if ((cacheMode & KEY_CACHE_POLICY_ONLY_CACHE_UPDATE_BY_ON_LINE) != 0) {
				MLOG("只当缓存数据过期时访问服务器是否存在更新数据（GET）");
				// A timeout of 30 gives 30000 ms, and a timeout of zero or less gives -1.
				int cacheDuration = m_cacheTimeout > 0 ? m_cacheTimeout * 1000
						: -1;
				RoboSpiceManager.spiceManager.execute(m_request, keyString,
						cacheDuration, new SampleRequestListener(this));
			} else {
				MLOG("始终访问服务器是否存在更新数据（GET）");
				long cacheDuration1 = m_cacheTimeout > 0 ? m_cacheTimeout * 1000
						: 0;

				RoboSpiceManager.spiceManager.execute(m_request, keyString,
						-1L,
						new SampleRequestListener(this));
			}
		}
	}

	private static void MLOG(String mString) {
		Log.i(TAG, mString);
	}

	/**
	 * Cancels only the network request; a cache read started by getDataFromCache is not tracked
	 * here.
	 */
	public void cancel() {
		if (null != m_request) {
			m_request.cancel();
		}
	}

	private class UnsuccessfulHandler implements
			HttpUnsuccessfulResponseHandler {
	    public String tagString = "";

	    public UnsuccessfulHandler(String tag) {
	        tagString = tag;
        }

        @Override
		public boolean handleResponse(HttpRequest request,
				HttpResponse reponse, boolean hasCustomResponseHandler)
				throws IOException {
			Log.i(TAG, "handleResponse");
			Log.i(TAG, request.getUrl().toString());
			// The reply is answered to native code once, by SampleRequestListener.onRequestFailure
			// (a 304 or the fallback read from the cache, else onRequestFailed).
			return false;
		}

	}

	/**
	 * Clearing the flag first means a failed cache read leads to onRequestFailed instead of
	 * another cache read.
	 */
	public void getDataFromCache(String keyString) {
		MLOG("getDataFromCache -> " + keyString);
		fallBackToCacheWhenFail = false;
		RoboSpiceManager.spiceManager.getFromCache(String[].class, keyString,
				0L, new SampleCacheListener(this));
	}

	private class SampleRequestListener implements RequestListener<String[]> {
		RoboSpiceInstance request;

		public SampleRequestListener(RoboSpiceInstance mrequest) {
			request = mrequest;
		}

		@Override
		public void onRequestFailure(SpiceException exception) {
			exception.printStackTrace();
			Log.i(TAG, "Request Failed");
            Log.i(TAG, "Exception Printed");
			// 可能包含网络请求成功返回304 错误情况也为成功
			if (exception != null && exception.getCause() != null
					&& exception.getCause().toString() != null) {
				Log.i(TAG, "Exception -> " + exception.getCause().toString());
				// A 304 is detected by text in the cause's string form, which for the HTTP
				// client's response exception includes the status line.
				if (exception.getCause().toString().contains("304 Not Modified")) {
					getDataFromCache(keyString);
					return;
				}
			}

			if (exception == null) {

			} else {
				// Without a 304, the cache is read only when bit 64 was set; otherwise native code
				// is told of the failure.
				if (fallBackToCacheWhenFail) {
					getDataFromCache(keyString);
					return;
				}
			}
			
            Log.i("RoboSpice","curtime = " + curtime + " url = " + m_url + " m_address = " + m_address + " tagString = " + m_tag);
            // The native callback is posted to the GL thread instead of being called on this
            // listener's thread.
            AppActivity.instance.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    NativeHelper.getInstance().onRequestFailed(request.curtime,
                            m_url, m_address, m_tag);
                }
            });
		}

		@Override
		public void onRequestSuccess(final String[] stringArray) {
            Log.i(TAG, "Request Success -> " + stringArray[0]);
            Log.i(TAG, "Request Success -> " + stringArray[1]);
            Log.i(TAG, "Request Success -> " + stringArray[2]);
            Log.i(TAG, "Request Success -> " + m_address);
            Log.i(TAG, "Request Success -> " + m_tag);
            Log.i(TAG, "request.curtime -> " + request.curtime);
			MLOG("keyString = " + keyString + ", data = " + stringArray[0]);

			// Stores the fresh array under keyString so a later 304 or cache fallback for the same
			// URL can return it.
			RoboSpiceManager.spiceManager.putInCache(keyString, stringArray);
			AppActivity.instance.runOnGLThread(new Runnable() {
				@Override
				public void run() {
					// Native code receives the body (index 0) and the URL (index 1), plus this
					// instance's address and tag; the status code in the array is not passed on.
					NativeHelper.getInstance().onRequestSuccess(
							request.curtime, stringArray[0], stringArray[1],
							m_address, m_tag);
				}
			});

		}
	}

	private class SampleCacheListener implements RequestListener<String[]> {

		RoboSpiceInstance request;

		public SampleCacheListener(RoboSpiceInstance mRequest) {
			request = mRequest;
		}

		@Override
		public void onRequestFailure(SpiceException exception) {
			exception.printStackTrace();
			Log.i(TAG, "Request Failed");
			if (fallBackToCacheWhenFail) {
				getDataFromCache(keyString);
			} else {
                Log.i("RoboSpice","curtime = " + curtime + " url = " + m_url + " m_address = " + m_address + " tagString = " + m_tag);
				AppActivity.instance.runOnGLThread(new Runnable() {
					@Override
					public void run() {
						NativeHelper.getInstance().onRequestFailed(
								request.curtime, m_url, m_address, m_tag);
					}
				});
			}
		}

		@Override
		public void onRequestSuccess(final String[] stringArray) {

			// A null cache result is reported to native code as a failure.
			if (stringArray == null) {
                Log.i("RoboSpice","curtime = " + curtime + " url = " + m_url + " m_address = " + m_address + " tagString = " + m_tag);
				AppActivity.instance.runOnGLThread(new Runnable() {
					@Override
					public void run() {
						NativeHelper.getInstance().onRequestFailed(
								request.curtime, m_url, m_address, m_tag);
					}
				});
			} else {

				for (int i = 0; i < stringArray.length; i++) {
					Log.i(TAG, "Cache Request Success -> " + stringArray[i]);
				}

				MLOG("keyString = " + keyString + ", data = " + stringArray[0]);

				RoboSpiceManager.spiceManager.putInCache(keyString, stringArray);
				AppActivity.instance.runOnGLThread(new Runnable() {
					@Override
					public void run() {
						// Native code receives the same arguments as for a fresh network success,
						// so the callback is identical for cached and fresh data.
						NativeHelper.getInstance().onRequestSuccess(
								request.curtime, stringArray[0], stringArray[1],
								m_address, m_tag);
					}
				});

			}
		}
	}

}
