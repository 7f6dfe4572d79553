// Stand-in for the Baidu map SDK's screen/map projection, computed from the camera and the map
// view's size.
package com.baidu.mapapi.map;

import android.graphics.Point;

import com.baidu.mapapi.model.LatLng;

/**
 * Web-Mercator projection: at zoom z the whole world is a square of 256 * 2^z pixels; the camera
 * target sits at the centre of the map view (width / 2, height / 2), north up, no rotation.
 * Latitudes are clamped to +-85.05112878 degrees, the Mercator limit.
 */
public final class Projection {
	private static final double MAX_LATITUDE = 85.05112878;

	private final BaiduMap map;

	Projection(BaiduMap map) {
		this.map = map;
	}

	public LatLng fromScreenLocation(Point point) {
		MapStatus status = map.getMapStatus();
		double size = worldSize(status.zoom);
		double x = worldX(status.target.longitude, size) + (point.x - map.getViewWidth() / 2.0);
		double y = worldY(status.target.latitude, size) + (point.y - map.getViewHeight() / 2.0);
		double longitude = x / size * 360.0 - 180.0;
		longitude = ((longitude + 180.0) % 360.0 + 360.0) % 360.0 - 180.0;
		double n = Math.PI - 2.0 * Math.PI * y / size;
		double latitude = Math.toDegrees(Math.atan(Math.sinh(n)));
		return new LatLng(latitude, longitude);
	}

	public Point toScreenLocation(LatLng latLng) {
		MapStatus status = map.getMapStatus();
		double size = worldSize(status.zoom);
		double x = worldX(latLng.longitude, size) - worldX(status.target.longitude, size) + map.getViewWidth() / 2.0;
		double y = worldY(latLng.latitude, size) - worldY(status.target.latitude, size) + map.getViewHeight() / 2.0;
		return new Point((int) Math.round(x), (int) Math.round(y));
	}

	private static double worldSize(float zoom) {
		return 256.0 * Math.pow(2.0, zoom);
	}

	private static double worldX(double longitude, double size) {
		return (longitude + 180.0) / 360.0 * size;
	}

	private static double worldY(double latitude, double size) {
		double lat = Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude));
		double sin = Math.sin(Math.toRadians(lat));
		return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * size;
	}
}
