// Stand-in for the Baidu search SDK's place search: answers from the stand-in place table; answers
// come on the main looper.
package com.baidu.mapapi.search.poi;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.search.core.PlaceTable;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;

import java.util.List;

public class PoiSearch {
	private final Handler handler = new Handler(Looper.getMainLooper());
	private OnGetPoiSearchResultListener listener;
	private boolean destroyed;

	private PoiSearch() {
	}

	public static PoiSearch newInstance() {
		return new PoiSearch();
	}

	public void setOnGetPoiSearchResultListener(OnGetPoiSearchResultListener listener) {
		this.listener = listener;
	}

	/** Places of the city whose name or street holds the keyword, in table order, one page. */
	public boolean searchInCity(PoiCitySearchOption option) {
		List<PlaceTable.Place> places = PlaceTable.inCity(option.city, option.keyword);
		deliver(PlaceTable.page(places, option.pageNum, option.pageCapacity));
		return true;
	}

	/** Places within the radius whose name or street holds the keyword, nearest first, one page. */
	public boolean searchNearby(PoiNearbySearchOption option) {
		List<PlaceTable.Place> places = PlaceTable.nearby(option.location, option.radius, option.keyword);
		deliver(PlaceTable.page(places, option.pageNum, option.pageCapacity));
		return true;
	}

	/** No answer is delivered after this. */
	public void destroy() {
		destroyed = true;
		handler.removeCallbacksAndMessages(null);
	}

	/** An empty page answers RESULT_NOT_FOUND. */
	private void deliver(List<PoiInfo> page) {
		final PoiResult result = new PoiResult(page);
		result.error = page.isEmpty() ? SearchResult.ERRORNO.RESULT_NOT_FOUND : SearchResult.ERRORNO.NO_ERROR;
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (!destroyed && listener != null) {
					listener.onGetPoiResult(result);
				}
			}
		});
	}
}
