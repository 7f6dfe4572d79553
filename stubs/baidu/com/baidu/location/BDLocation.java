// Stand-in for the Baidu location SDK's fix: the stand-in position that LocationClient delivers
// (coordinates, accuracy radius, fix type and address).
package com.baidu.location;

public class BDLocation {
	/** Fix type of a successful network (cell/Wi-Fi) location. */
	public static final int TypeNetWorkLocation = 161;

	private final double latitude;
	private final double longitude;
	private final float radius;
	private final int locType;
	private final String city;
	private final String street;

	BDLocation(double latitude, double longitude, float radius, int locType, String city, String street) {
		this.latitude = latitude;
		this.longitude = longitude;
		this.radius = radius;
		this.locType = locType;
		this.city = city;
		this.street = street;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	/** Accuracy radius in metres. */
	public float getRadius() {
		return radius;
	}

	public int getLocType() {
		return locType;
	}

	public String getCity() {
		return city;
	}
}
