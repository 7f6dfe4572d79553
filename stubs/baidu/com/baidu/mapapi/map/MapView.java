// Stand-in for the Baidu map SDK's map view: a plain ViewGroup that owns a BaiduMap, forwards
// touches to it and hosts the info window's view; no map is drawn.
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {
	private final BaiduMap map;
	private boolean zoomControlsShown = true;
	private boolean scaleControlShown = true;

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		map = new BaiduMap(this);
	}

	public BaiduMap getMap() {
		return map;
	}

	public void showZoomControls(boolean show) {
		zoomControlsShown = show;
	}

	public void showScaleControl(boolean show) {
		scaleControlShown = show;
	}

	public void onPause() {
		// Nothing is drawn, so there is no rendering to pause.
	}

	public void onResume() {
		// Nothing is drawn, so there is no rendering to resume.
	}

	/** Stops the map's pending callbacks. */
	public void onDestroy() {
		map.destroy();
	}

	void addInfoWindowView(View view) {
		addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		InfoWindow window = map.getInfoWindow();
		if (window != null && window.view.getParent() == this) {
			Point point = map.getProjection().toScreenLocation(window.position);
			int width = window.view.getMeasuredWidth();
			int height = window.view.getMeasuredHeight();
			int childLeft = point.x - width / 2;
			int childTop = point.y - height - window.yOffset;
			window.view.layout(childLeft, childTop, childLeft + width, childTop + height);
		}
		map.onViewLaidOut();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		map.onViewTouched(event);
		return true;
	}
}
