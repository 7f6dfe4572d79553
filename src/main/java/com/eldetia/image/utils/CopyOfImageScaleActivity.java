package com.eldetia.image.utils;

import android.graphics.Bitmap;

/**
 * CopyOfImageActivity for a cropped photo (JniHelper's crop = true): the centre square of the
 * image, scaled to SIZE x SIZE, is what is saved at "path".
 */
public class CopyOfImageScaleActivity extends CopyOfImageActivity {

	private static final int SIZE = 300;

	@Override
	protected Bitmap transform(Bitmap bitmap) {
		int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
		Bitmap square = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - side) / 2,
				(bitmap.getHeight() - side) / 2, side, side);
		return Bitmap.createScaledBitmap(square, SIZE, SIZE, true);
	}
}
