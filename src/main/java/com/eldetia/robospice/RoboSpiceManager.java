package com.eldetia.robospice;

import android.content.Context;

import com.jalritec.robospice.PFSpiceService;
import com.octo.android.robospice.SpiceManager;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * Starts the game's requests (JniHelper). Credentials and versions come from the caller; each
 * request is answered to native code, on the GL thread, under the int id returned here
 * (RoboSpiceInstance.curtime).
 */
public class RoboSpiceManager {

	public static SpiceManager spiceManager = new SpiceManager(PFSpiceService.class);

	private static RoboSpiceManager instance = null;

	/**
	 * Also starts spiceManager on the game's context once that exists, so the game's requests run
	 * without any other setup.
	 */
	public static RoboSpiceManager getInstance() {
		if (instance == null) {
			instance = new RoboSpiceManager();
		}
		if (!spiceManager.isStarted()) {
			Context context = Cocos2dxActivity.getContext();
			if (context != null) {
				spiceManager.start(context.getApplicationContext());
			}
		}
		return instance;
	}

	/**
	 * GET; cacheMode bits as read by RoboSpiceInstance (1 no cache, 4 cache until expiry, 8 always
	 * ask the server, 64 fall back to the cache on failure); cacheTimeoutSec is the cache lifetime.
	 */
	public int startGetRequest(String url, boolean checkUpdate, int cacheMode, String tag, String userId,
			String userToken, String apiVersion, String appId, int cacheTimeoutSec, String address) {
		RoboSpiceInstance request = new RoboSpiceInstance(url, checkUpdate, cacheMode, tag, userId, userToken,
				apiVersion, appId, cacheTimeoutSec, address);
		return request.curtime;
	}

	/** POST of data; never cached. */
	public int startPostRequest(String url, String data, String tag, String userId, String userToken,
			String apiVersion, String appId, String address) {
		RoboSpiceInstance request = new RoboSpiceInstance(url, data, tag, userId, userToken, apiVersion, appId,
				address);
		return request.curtime;
	}
}
