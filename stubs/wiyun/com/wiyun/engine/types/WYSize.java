/*
 * Stand-in for the WiYun engine's size type (com.wiyun.engine.types.WYSize): width and height.
 */
package com.wiyun.engine.types;

public class WYSize {

	public float width;
	public float height;

	private WYSize(float width, float height) {
		this.width = width;
		this.height = height;
	}

	public static WYSize make(float width, float height) {
		return new WYSize(width, height);
	}
}
