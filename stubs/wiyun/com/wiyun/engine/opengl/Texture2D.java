/*
 * Stand-in for the WiYun engine's Texture2D: an image resource loaded as a texture. Nothing is
 * uploaded; the texture keeps its resource id and the image's width and height, read from the
 * PNG's bounds, or a default size when the resource is no decodable image.
 */
package com.wiyun.engine.opengl;

import android.content.Context;
import android.graphics.BitmapFactory;

import com.wiyun.engine.nodes.Director;

public class Texture2D {

	private static final int DEFAULT_SIZE = 64;

	private final int resId;
	private final float width;
	private final float height;

	private Texture2D(int resId, float width, float height) {
		this.resId = resId;
		this.width = width;
		this.height = height;
	}

	/** Textures are shared: one per resource id while the TextureManager holds it. */
	public static Texture2D makePNG(int resId) {
		TextureManager manager = TextureManager.getInstance();
		Texture2D texture = manager.get(resId);
		if (texture == null) {
			int[] size = decodeSize(resId);
			texture = new Texture2D(resId, size[0], size[1]);
			manager.put(texture);
		}
		return texture;
	}

	private static int[] decodeSize(int resId) {
		Context context = Director.getInstance().getContext();
		if (context != null) {
			try {
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeResource(context.getResources(), resId, options);
				if (options.outWidth > 0 && options.outHeight > 0) {
					return new int[] { options.outWidth, options.outHeight };
				}
			} catch (RuntimeException e) {
				// no such resource: default size
			}
		}
		return new int[] { DEFAULT_SIZE, DEFAULT_SIZE };
	}

	public int getResId() {
		return resId;
	}

	public float getWidth() {
		return width;
	}

	public float getHeight() {
		return height;
	}
}
