package com.jalritec.ychmusic.map;

import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

/**
 * One cluster of map markers (Cluster): its markers, its centre and its grid cell. The centre is
 * the first marker's position, or the mean position of all markers when they are added with
 * averageCenter true.
 */
public class ClusterMarker {

	private final List<MarkerOptions> mMarkers = new ArrayList<MarkerOptions>();
	private LatLng mCenter;
	private MBound mGridBounds;

	public void AddMarker(MarkerOptions marker, Boolean averageCenter) {
		mMarkers.add(marker);
		if (mCenter == null) {
			mCenter = marker.getPosition();
		} else if (averageCenter != null && averageCenter) {
			double lat = 0;
			double lng = 0;
			for (MarkerOptions m : mMarkers) {
				lat += m.getPosition().latitude;
				lng += m.getPosition().longitude;
			}
			mCenter = new LatLng(lat / mMarkers.size(), lng / mMarkers.size());
		}
	}

	public LatLng getmCenter() {
		return mCenter;
	}

	public List<MarkerOptions> getmMarkers() {
		return mMarkers;
	}

	public MBound getmGridBounds() {
		return mGridBounds;
	}

	public void setmGridBounds(MBound gridBounds) {
		this.mGridBounds = gridBounds;
	}
}
