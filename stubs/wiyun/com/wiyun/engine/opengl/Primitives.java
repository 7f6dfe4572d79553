/*
 * Stand-in for the WiYun engine's drawing primitives. Nothing renders: drawing does nothing.
 */
package com.wiyun.engine.opengl;

import com.wiyun.engine.types.WYPoint;

public class Primitives {

	private Primitives() {
	}

	public static void drawLine(WYPoint from, WYPoint to) {
	}
}
