/*
 * Stand-in for the WiYun engine's TextureManager: the cache of loaded textures by resource id.
 */
package com.wiyun.engine.opengl;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Caches textures by resource id; Texture2D.makePNG reuses hits and stores misses.
 */
public class TextureManager {

	private static final TextureManager INSTANCE = new TextureManager();

	private final Map<Integer, Texture2D> textures = new ConcurrentHashMap<Integer, Texture2D>();

	private TextureManager() {
	}

	public static TextureManager getInstance() {
		return INSTANCE;
	}

	Texture2D get(int resId) {
		return textures.get(resId);
	}

	void put(Texture2D texture) {
		textures.put(texture.getResId(), texture);
	}

	public void removeTexture(int resId) {
		textures.remove(resId);
	}

	public void removeAllTextures() {
		textures.clear();
	}
}
