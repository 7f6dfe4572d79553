/*
 * Stand-in for the WiYun engine's point type (com.wiyun.engine.types.WYPoint): a plain x/y pair.
 */
package com.wiyun.engine.types;

public class WYPoint {

	public float x;
	public float y;

	private WYPoint(float x, float y) {
		this.x = x;
		this.y = y;
	}

	public static WYPoint make(float x, float y) {
		return new WYPoint(x, y);
	}

	public static WYPoint makeZero() {
		return new WYPoint(0, 0);
	}

	@Override
	public String toString() {
		return "(" + x + ", " + y + ")";
	}
}
