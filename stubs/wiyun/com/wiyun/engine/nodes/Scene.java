/*
 * Stand-in for the WiYun engine's Scene: the root node the Director runs, as big as the window.
 */
package com.wiyun.engine.nodes;

import com.wiyun.engine.types.WYSize;

public class Scene extends Node {

	public Scene() {
		WYSize size = Director.getInstance().getWindowSize();
		width = size.width;
		height = size.height;
		anchorX = 0.5f;
		anchorY = 0.5f;
	}
}
