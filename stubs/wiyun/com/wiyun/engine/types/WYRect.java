/*
 * Stand-in for the WiYun engine's rectangle type (com.wiyun.engine.types.WYRect): origin at the
 * bottom-left corner, width and height.
 */
package com.wiyun.engine.types;

public class WYRect {

	public float x;
	public float y;
	public float width;
	public float height;

	private WYRect(float x, float y, float width, float height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	public static WYRect make(float x, float y, float width, float height) {
		return new WYRect(x, y, width, height);
	}

	/** Edges count as inside. */
	public boolean containsPoint(WYPoint p) {
		return p.x >= x && p.x <= x + width && p.y >= y && p.y <= y + height;
	}

	@Override
	public String toString() {
		return "[" + x + ", " + y + ", " + width + " x " + height + "]";
	}
}
