// Stand-in for the Baidu location SDK's client: delivers a stand-in position, which a run sets
// with setStandInLocation, to the registered listeners on the main looper.
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {
	// The stand-in position shared by every client. Default: central Chengdu, a good network fix.
	private static volatile double sLatitude = 30.663795;
	private static volatile double sLongitude = 104.072365;
	private static volatile float sRadius = 40f;
	private static volatile int sLocType = BDLocation.TypeNetWorkLocation;
	private static volatile String sCity = "成都市";
	private static volatile String sStreet = "人民南路一段";

	/**
	 * Sets the position that every client delivers from now on. A locType other than
	 * BDLocation.TypeNetWorkLocation stands for a failed fix.
	 */
	public static void setStandInLocation(double latitude, double longitude, float radius, int locType,
			String city, String street) {
		sLatitude = latitude;
		sLongitude = longitude;
		sRadius = radius;
		sLocType = locType;
		sCity = city;
		sStreet = street;
	}

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private LocationClientOption option = new LocationClientOption();
	private boolean started;

	private final Runnable deliver = new Runnable() {
		@Override
		public void run() {
			if (!started) {
				return;
			}
			BDLocation location = new BDLocation(sLatitude, sLongitude, sRadius, sLocType, sCity, sStreet);
			for (BDLocationListener listener : new ArrayList<BDLocationListener>(listeners)) {
				listener.onReceiveLocation(location);
			}
			// A listener may have stopped the client; otherwise a positive span repeats the fix.
			if (started && option.getScanSpan() > 0) {
				handler.postDelayed(this, option.getScanSpan());
			}
		}
	};

	public LocationClient(Context context) {
	}

	public void registerLocationListener(BDLocationListener listener) {
		listeners.add(listener);
	}

	public void unRegisterLocationListener(BDLocationListener listener) {
		listeners.remove(listener);
	}

	public void setLocOption(LocationClientOption option) {
		this.option = option;
	}

	/** The first fix comes on the main looper after this call returns. */
	public void start() {
		if (started) {
			return;
		}
		started = true;
		handler.post(deliver);
	}

	public void stop() {
		started = false;
		handler.removeCallbacks(deliver);
	}
}
