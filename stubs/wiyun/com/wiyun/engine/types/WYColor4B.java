/*
 * Stand-in for the WiYun engine's RGBA colour (com.wiyun.engine.types.WYColor4B), 0..255 each.
 */
package com.wiyun.engine.types;

public class WYColor4B {

	public int r;
	public int g;
	public int b;
	public int a;

	private WYColor4B(int r, int g, int b, int a) {
		this.r = r;
		this.g = g;
		this.b = b;
		this.a = a;
	}

	public static WYColor4B make(int r, int g, int b, int a) {
		return new WYColor4B(r, g, b, a);
	}
}
