package com.jalritec.ychmusic.map;

import android.graphics.Bitmap;
import android.graphics.Point;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.Projection;
import com.baidu.mapapi.model.LatLng;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Map helpers of the dating map: the portraits and concert icons loaded so far (by attachment id;
 * filled from worker threads, a failed load is kept as null), and the grid cells of the marker
 * clusters.
 */
public class MapUtils {

	public static Map<String, Bitmap> photoMap = Collections.synchronizedMap(new HashMap<String, Bitmap>());

	/**
	 * The grid cell of the first cluster: bound widened on the screen by half a grid
	 * (gridWidth x gridHeight pixels) on every side, so a point's cell is centred on it.
	 */
	public static MBound getSingleExtendedBounds(BaiduMap map, MBound bound, int gridWidth, int gridHeight) {
		return extend(map, bound, gridWidth / 2, gridHeight / 2);
	}

	/** The grid cell of every further cluster; the same cell as getSingleExtendedBounds. */
	public static MBound getMultipleExtendedBounds(BaiduMap map, MBound bound, int gridWidth, int gridHeight) {
		return extend(map, bound, gridWidth / 2, gridHeight / 2);
	}

	private static MBound extend(BaiduMap map, MBound bound, int dx, int dy) {
		Projection projection = map.getProjection();
		Point rightTop = projection.toScreenLocation(new LatLng(bound.getRightTopLat(), bound.getRightTopLng()));
		Point leftBottom = projection.toScreenLocation(new LatLng(bound.getLeftBottomLat(), bound.getLeftBottomLng()));
		// screen y grows southwards
		LatLng newRightTop = projection.fromScreenLocation(new Point(rightTop.x + dx, rightTop.y - dy));
		LatLng newLeftBottom = projection.fromScreenLocation(new Point(leftBottom.x - dx, leftBottom.y + dy));
		return new MBound(newRightTop.latitude, newRightTop.longitude, newLeftBottom.latitude,
				newLeftBottom.longitude);
	}
}
