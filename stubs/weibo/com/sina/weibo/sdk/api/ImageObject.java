/*
 * Stand-in for the Sina Weibo share SDK's image part of a message: holds the bitmap.
 */
package com.sina.weibo.sdk.api;

import android.graphics.Bitmap;

public class ImageObject {

	private Bitmap image;

	public void setImageObject(Bitmap image) {
		this.image = image;
	}

	public Bitmap getImage() {
		return image;
	}
}
