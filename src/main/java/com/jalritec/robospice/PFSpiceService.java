package com.jalritec.robospice;

import android.app.Application;

import com.octo.android.robospice.GoogleHttpClientSpiceService;
import com.octo.android.robospice.persistence.CacheManager;
import com.octo.android.robospice.persistence.exception.CacheCreationException;
import com.octo.android.robospice.persistence.memory.CacheItem;
import com.octo.android.robospice.persistence.memory.LruCache;
import com.octo.android.robospice.persistence.memory.LruCacheObjectPersister;

/**
 * The RoboSpice service that runs the app's requests (both RoboSpiceManagers bind to it): the
 * google-http-client request factory of GoogleHttpClientSpiceService, and an in-memory cache of
 * the String[] results the requests return, keyed by the request's cache key.
 */
public class PFSpiceService extends GoogleHttpClientSpiceService {

	/** Number of cached results kept. */
	private static final int CACHE_ENTRIES = 200;

	/** Requests run side by side on up to RoboSpiceConsts.DEFAULT_THREAD_COUNT threads. */
	@Override
	public int getThreadCount() {
		return RoboSpiceConsts.DEFAULT_THREAD_COUNT;
	}

	@Override
	public CacheManager createCacheManager(Application application) throws CacheCreationException {
		CacheManager cacheManager = new CacheManager();
		cacheManager.addPersister(new LruCacheObjectPersister<String[]>(String[].class,
				new LruCache<Object, CacheItem<String[]>>(CACHE_ENTRIES)));
		return cacheManager;
	}
}
