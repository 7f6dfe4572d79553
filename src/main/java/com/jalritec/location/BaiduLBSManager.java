package com.jalritec.location;

import android.text.TextUtils;

import com.jalritec.api.AccountInfoManager;

/**
 * The device's last located position, as the map screens report it from their location fixes.
 * It is kept as the device position of AccountInfoManager (getDeviceLan / getDeviceLon), so it
 * outlives the process.
 */
public class BaiduLBSManager {

	private static BaiduLBSManager instance = null;

	public static BaiduLBSManager getInstance() {
		if (instance == null) {
			instance = new BaiduLBSManager();
		}
		return instance;
	}

	public void setLatitude(float latitude) {
		AccountInfoManager.sharedManager().saveDeviceLan(String.valueOf(latitude));
	}

	public void setLongitude(float longitude) {
		AccountInfoManager.sharedManager().saveDeviceLon(String.valueOf(longitude));
	}

	/** The last latitude in degrees, "0" before any fix (callers parse it as a number). */
	public String getLatitude() {
		String lat = AccountInfoManager.sharedManager().getDeviceLan();
		return TextUtils.isEmpty(lat) ? "0" : lat;
	}

	/** The last longitude in degrees, "0" before any fix. */
	public String getLongitude() {
		String lon = AccountInfoManager.sharedManager().getDeviceLon();
		return TextUtils.isEmpty(lon) ? "0" : lon;
	}
}
