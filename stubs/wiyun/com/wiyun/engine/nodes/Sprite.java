/*
 * Stand-in for the WiYun engine's Sprite: a node showing one texture. Nothing renders; the sprite
 * holds its texture, colour and alpha, and takes the texture's size.
 */
package com.wiyun.engine.nodes;

import com.wiyun.engine.opengl.Texture2D;
import com.wiyun.engine.types.WYColor3B;

public class Sprite extends Node {

	private Texture2D texture;
	private WYColor3B color = WYColor3B.make(255, 255, 255);
	private int alpha = 255;

	protected Sprite(Texture2D texture) {
		this.texture = texture;
		anchorX = 0.5f;
		anchorY = 0.5f;
		relativeAnchorPoint = true;
		if (texture != null) {
			width = texture.getWidth();
			height = texture.getHeight();
		}
	}

	public static Sprite make(int resId) {
		return new Sprite(Texture2D.makePNG(resId));
	}

	public static Sprite make(Texture2D texture) {
		return new Sprite(texture);
	}

	public void setTexture(Texture2D texture) {
		this.texture = texture;
	}

	public void setColor(WYColor3B color) {
		this.color = color;
	}

	public WYColor3B getColor() {
		return color;
	}

	public void setAlpha(int alpha) {
		this.alpha = alpha;
	}

	public int getAlpha() {
		return alpha;
	}
}
