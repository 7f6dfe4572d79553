// Stand-in for the Baidu search SDK's geocoder: names a position by the nearest place of the
// stand-in place table; answers come on the main looper.
package com.baidu.mapapi.search.geocode;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.search.core.PlaceTable;
import com.baidu.mapapi.search.core.SearchResult;

public class GeoCoder {
	private final Handler handler = new Handler(Looper.getMainLooper());
	private OnGetGeoCoderResultListener listener;

	private GeoCoder() {
	}

	public static GeoCoder newInstance() {
		return new GeoCoder();
	}

	public void setOnGetGeoCodeResultListener(OnGetGeoCoderResultListener listener) {
		this.listener = listener;
	}

	/**
	 * Answers with the city and street of the nearest place, or RESULT_NOT_FOUND when no place lies
	 * within PlaceTable.MAX_GEOCODE_DISTANCE.
	 */
	public boolean reverseGeoCode(ReverseGeoCodeOption option) {
		PlaceTable.Place place = PlaceTable.nearest(option.location, PlaceTable.MAX_GEOCODE_DISTANCE);
		ReverseGeoCodeResult.AddressComponent address = new ReverseGeoCodeResult.AddressComponent();
		if (place != null) {
			address.city = place.city;
			address.street = place.street;
		}
		final ReverseGeoCodeResult result = new ReverseGeoCodeResult(place != null ? address : null);
		result.error = place != null ? SearchResult.ERRORNO.NO_ERROR : SearchResult.ERRORNO.RESULT_NOT_FOUND;
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onGetReverseGeoCodeResult(result);
				}
			}
		});
		return true;
	}

	/** Drops the listener, so an answer still on its way reaches no one. */
	public void destroy() {
		listener = null;
	}
}
