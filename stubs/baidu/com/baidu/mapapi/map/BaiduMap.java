// Stand-in for the Baidu map SDK's map controller: holds the camera, the overlays and the info
// window, and reports camera changes, touches, marker clicks and map loading to the app's listeners.
package com.baidu.mapapi.map;

import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BaiduMap {
	public interface OnMapLoadedCallback {
		void onMapLoaded();
	}

	public interface OnMapStatusChangeListener {
		void onMapStatusChangeStart(MapStatus mapStatus);

		void onMapStatusChange(MapStatus mapStatus);

		void onMapStatusChangeFinish(MapStatus mapStatus);
	}

	public interface OnMapTouchListener {
		void onTouch(MotionEvent motionEvent);
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	private final MapView mapView;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final UiSettings uiSettings = new UiSettings();

	// Camera. It starts over central Beijing at zoom 12; zoom stays within [minZoom, maxZoom].
	private LatLng target = new LatLng(39.915, 116.404);
	private float zoom = 12f;
	private float minZoom = 3f;
	private float maxZoom = 21f;

	private boolean myLocationEnabled;
	private MyLocationData myLocationData;
	private InfoWindow infoWindow;
	private boolean destroyed;

	private OnMapLoadedCallback mapLoadedCallback;
	private boolean loadedWaitsForLayout;
	private OnMapStatusChangeListener mapStatusChangeListener;
	private OnMapTouchListener mapTouchListener;
	private OnMarkerClickListener markerClickListener;

	BaiduMap(MapView mapView) {
		this.mapView = mapView;
	}

	public void setMyLocationEnabled(boolean enabled) {
		myLocationEnabled = enabled;
	}

	public void setMyLocationData(MyLocationData data) {
		myLocationData = data;
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public void setMaxAndMinZoomLevel(float max, float min) {
		maxZoom = max;
		minZoom = min;
		zoom = clampZoom(zoom);
	}

	public MapStatus getMapStatus() {
		return new MapStatus(target, zoom);
	}

	public Projection getProjection() {
		return new Projection(this);
	}

	public void animateMapStatus(MapStatusUpdate update) {
		animateMapStatus(update, 0);
	}

	/**
	 * The camera takes the new centre and/or zoom at once; the status listener hears start, change
	 * and finish on the main looper durationMs later.
	 */
	public void animateMapStatus(MapStatusUpdate update, int durationMs) {
		if (update.target != null) {
			target = update.target;
		}
		if (update.zoom != null) {
			zoom = clampZoom(update.zoom);
		}
		if (infoWindow != null) {
			mapView.requestLayout();
		}
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				OnMapStatusChangeListener listener = mapStatusChangeListener;
				if (destroyed || listener == null) {
					return;
				}
				MapStatus status = getMapStatus();
				listener.onMapStatusChangeStart(status);
				listener.onMapStatusChange(status);
				listener.onMapStatusChangeFinish(status);
			}
		}, Math.max(0, durationMs));
	}

	/** Adds the overlay the options describe (a Marker for MarkerOptions) to the overlay list. */
	public Overlay addOverlay(OverlayOptions options) {
		Overlay overlay = options.createOverlay();
		overlays.add(overlay);
		return overlay;
	}

	/** Removes every overlay and the info window. */
	public void clear() {
		overlays.clear();
		hideInfoWindow();
	}

	/** The overlays on the map, in the order they were added. */
	public List<Overlay> getOverlays() {
		return Collections.unmodifiableList(new ArrayList<Overlay>(overlays));
	}

	/** Shows the window's view inside the map view, its bottom centre over the window's position. */
	public void showInfoWindow(InfoWindow window) {
		hideInfoWindow();
		infoWindow = window;
		mapView.addInfoWindowView(window.view);
	}

	public void hideInfoWindow() {
		if (infoWindow != null) {
			mapView.removeView(infoWindow.view);
			infoWindow = null;
		}
	}

	InfoWindow getInfoWindow() {
		return infoWindow;
	}

	/**
	 * Fires once, on the main looper after this call; if the map view is attached to a window but
	 * not yet laid out, it waits for the first layout.
	 */
	public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
		mapLoadedCallback = callback;
		handler.post(new Runnable() {
			@Override
			public void run() {
				fireMapLoaded();
			}
		});
	}

	public void setOnMapStatusChangeListener(OnMapStatusChangeListener listener) {
		mapStatusChangeListener = listener;
	}

	public void setOnMapTouchListener(OnMapTouchListener listener) {
		mapTouchListener = listener;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		markerClickListener = listener;
	}

	/** Clicks a marker of this map, as a tap on it would: the marker-click listener hears it. */
	public boolean performMarkerClick(Marker marker) {
		if (markerClickListener == null || !overlays.contains(marker)) {
			return false;
		}
		return markerClickListener.onMarkerClick(marker);
	}

	private void fireMapLoaded() {
		if (destroyed || mapLoadedCallback == null) {
			return;
		}
		if (mapView.isAttachedToWindow() && !mapView.isLaidOut()) {
			loadedWaitsForLayout = true;
			return;
		}
		loadedWaitsForLayout = false;
		OnMapLoadedCallback callback = mapLoadedCallback;
		mapLoadedCallback = null;
		callback.onMapLoaded();
	}

	void onViewLaidOut() {
		if (loadedWaitsForLayout) {
			loadedWaitsForLayout = false;
			handler.post(new Runnable() {
				@Override
				public void run() {
					fireMapLoaded();
				}
			});
		}
	}

	void onViewTouched(MotionEvent event) {
		if (mapTouchListener != null) {
			mapTouchListener.onTouch(event);
		}
	}

	void destroy() {
		destroyed = true;
		handler.removeCallbacksAndMessages(null);
	}

	int getViewWidth() {
		return mapView.getWidth();
	}

	int getViewHeight() {
		return mapView.getHeight();
	}

	private float clampZoom(float value) {
		return Math.max(minZoom, Math.min(maxZoom, value));
	}
}
