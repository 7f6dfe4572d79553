/*
 * Stand-in for the WiYun engine's NinePatchSprite: a sprite stretched around a fixed patch rect.
 * It holds the texture and the patch rect; its size is what the code sets.
 */
package com.wiyun.engine.nodes;

import com.wiyun.engine.opengl.Texture2D;
import com.wiyun.engine.types.WYRect;

public class NinePatchSprite extends Sprite {

	private final WYRect patchRect;

	protected NinePatchSprite(Texture2D texture, WYRect patchRect) {
		super(texture);
		this.patchRect = patchRect;
	}

	public static NinePatchSprite make(Texture2D texture, WYRect patchRect) {
		return new NinePatchSprite(texture, patchRect);
	}
}
