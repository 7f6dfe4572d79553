// Stand-in for the Baidu map SDK's polyline overlay (named by OverlayManager's click callback; the
// app draws none).
package com.baidu.mapapi.map;

public final class Polyline extends Overlay {
	private Polyline() {
	}
}
