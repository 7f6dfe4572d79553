package com.jalritec.robospice;

import android.app.Activity;

import com.jalritec.ychmusic.MusicApplication;
import com.octo.android.robospice.SpiceManager;

/**
 * Starts the platform's requests. spiceManager is bound to PFSpiceService and started on the
 * application (or by BaseActivity.onCreate, whichever comes first). Each start method builds the
 * RoboSpiceInstance that sends the request and returns it, so a screen can cancel it.
 */
public class RoboSpiceManager {

	public static SpiceManager spiceManager = new SpiceManager(PFSpiceService.class);

	private static RoboSpiceManager instance = null;

	/**
	 * Also starts spiceManager on the application once that exists, so requests made before any
	 * screen (AccountInfoManager, the game's calls) run too.
	 */
	public static RoboSpiceManager getInstance() {
		if (instance == null) {
			instance = new RoboSpiceManager();
		}
		if (!spiceManager.isStarted() && MusicApplication.shareInstance() != null) {
			spiceManager.start(MusicApplication.shareInstance());
		}
		return instance;
	}

	/**
	 * GET with cache policy bits (see RoboSpiceInstance): 74 network with fallback to cache, 68
	 * fresh cache first, 72 network. cacheSeconds is how long a cached reply stays fresh.
	 * activity may be null; the listener is then called on the request's thread.
	 */
	public RoboSpiceInstance startGetRequest(Activity activity, String url, int cachePolicy, String tag,
			int cacheSeconds, RoboSpiceInterface listener) {
		return new RoboSpiceInstance(activity, url, cachePolicy, tag, cacheSeconds, listener);
	}

	/**
	 * GET; useCache true reads a still fresh cached reply (policy 68), false goes to the network
	 * (72). Both fall back to the cache when the request fails.
	 */
	public RoboSpiceInstance startGetRequest(Activity activity, String url, boolean useCache, String tag,
			int cacheSeconds, RoboSpiceInterface listener) {
		return new RoboSpiceInstance(activity, url, useCache, tag, cacheSeconds, listener);
	}

	/** POST of a JSON body; never cached. */
	public RoboSpiceInstance startPostRequest(Activity activity, String url, String json, String tag,
			RoboSpiceInterface listener) {
		return new RoboSpiceInstance(activity, url, json, tag, listener);
	}
}
