// Stand-in for the Baidu map SDK's gesture and control settings: holds what the app sets.
package com.baidu.mapapi.map;

public final class UiSettings {
	private boolean rotateGesturesEnabled = true;
	private boolean compassEnabled = true;
	private boolean overlookingGesturesEnabled = true;

	UiSettings() {
	}

	public void setRotateGesturesEnabled(boolean enabled) {
		rotateGesturesEnabled = enabled;
	}

	public void setCompassEnabled(boolean enabled) {
		compassEnabled = enabled;
	}

	public void setOverlookingGesturesEnabled(boolean enabled) {
		overlookingGesturesEnabled = enabled;
	}
}
