/*
 * Stand-in for the WiYun engine's TiledSprite: a sprite whose texture repeats across its size.
 * It holds the tiling directions.
 */
package com.wiyun.engine.nodes;

import com.wiyun.engine.opengl.Texture2D;

public class TiledSprite extends Sprite {

	private boolean tileX;
	private boolean tileY;

	protected TiledSprite(Texture2D texture) {
		super(texture);
	}

	public static TiledSprite make(Texture2D texture) {
		return new TiledSprite(texture);
	}

	public void setTileDirection(boolean horizontal, boolean vertical) {
		tileX = horizontal;
		tileY = vertical;
	}
}
