// Stand-in for the Baidu search SDK's place detail result (named by the listener; the app asks for
// none).
package com.baidu.mapapi.search.poi;

import com.baidu.mapapi.search.core.SearchResult;

public class PoiDetailResult extends SearchResult {
	private PoiDetailResult() {
	}
}
