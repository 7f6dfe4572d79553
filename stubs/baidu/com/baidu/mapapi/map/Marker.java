// Stand-in for the Baidu map SDK's marker: a point overlay carrying the options it was added with.
package com.baidu.mapapi.map;

import android.os.Bundle;

import com.baidu.mapapi.model.LatLng;

public final class Marker extends Overlay {
	private final LatLng position;
	private BitmapDescriptor icon;
	private final Bundle extraInfo;
	private final int zIndex;

	Marker(LatLng position, BitmapDescriptor icon, Bundle extraInfo, int zIndex) {
		this.position = position;
		this.icon = icon;
		this.extraInfo = extraInfo;
		this.zIndex = zIndex;
	}

	public LatLng getPosition() {
		return position;
	}

	public BitmapDescriptor getIcon() {
		return icon;
	}

	public void setIcon(BitmapDescriptor icon) {
		this.icon = icon;
	}

	public Bundle getExtraInfo() {
		return extraInfo;
	}
}
