package com.jalritec.pianolearn.wxapi;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

/**
 * Helpers for WeChat share messages.
 */
public class WXUtil {

	private WXUtil() {
	}

	/**
	 * Encodes the bitmap as PNG bytes (the thumbnail form a share message carries). With
	 * needRecycle the bitmap is recycled once encoded.
	 */
	public static byte[] bmpToByteArray(Bitmap bmp, boolean needRecycle) {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
		if (needRecycle) {
			bmp.recycle();
		}
		return output.toByteArray();
	}
}
