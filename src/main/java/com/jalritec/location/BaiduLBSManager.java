package com.jalritec.location;

import android.content.Intent;
import android.text.TextUtils;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.ychmusic.MusicApplication;

/**
 * The device's last located position. It is kept as the device position of AccountInfoManager
 * (getDeviceLan / getDeviceLon), so it outlives the process; the map screens report their fixes
 * here. When first asked for, it locates the device once with the location SDK: the fix becomes
 * the device position, its city (without "市") the location city, announced as the map does with
 * NOTIFICATION_DEVICE_LOCATION_LOADED and NOTIFICATION_LOCATION_CHANGE.
 */
public class BaiduLBSManager {

	private static BaiduLBSManager instance = null;

	public static BaiduLBSManager getInstance() {
		if (instance == null) {
			instance = new BaiduLBSManager();
			instance.locate();
		}
		return instance;
	}

	private void locate() {
		final MusicApplication app = MusicApplication.shareInstance();
		final LocationClient client = new LocationClient(app);
		LocationClientOption option = new LocationClientOption();
		option.setCoorType("bd09ll");
		option.setIsNeedAddress(true);
		client.setLocOption(option);
		client.registerLocationListener(new BDLocationListener() {
			@Override
			public void onReceiveLocation(BDLocation location) {
				client.stop();
				// as on the map, only a network fix counts
				if (location == null || location.getLocType() != BDLocation.TypeNetWorkLocation) {
					return;
				}
				setLatitude((float) location.getLatitude());
				setLongitude((float) location.getLongitude());
				if (!TextUtils.isEmpty(location.getCity())) {
					AccountInfoManager.sharedManager().saveLocationCity(location.getCity().replace("市", ""));
					app.sendBroadcast(new Intent("NOTIFICATION_DEVICE_LOCATION_LOADED"));
					app.sendBroadcast(new Intent("NOTIFICATION_LOCATION_CHANGE"));
				}
			}
		});
		client.start();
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
