/*
 * Replacement for the photo-cropper library's CropHelper (org.hybridsquad.android.library): builds
 * the camera and gallery intents, and turns their results into a centre-square crop of the photo,
 * written as JPEG to the params' uri and reported to the CropHandler.
 */
package org.hybridsquad.android.library;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

public class CropHelper {

	public static final int REQUEST_CAMERA = 128;
	public static final int REQUEST_GALLERY = 129;

	/** Side in pixels of the square the crop is scaled to. */
	private static final int CROP_SIZE = 300;

	public static Intent buildCaptureIntent(Uri uri) {
		return new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, uri);
	}

	/**
	 * params is ignored, so this only picks an image, while the library's gallery intent passes
	 * the params' crop settings and output uri to the system crop activity.
	 */
	public static Intent buildGalleryIntent(CropParams params) {
		return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
	}

	public static void handleResult(CropHandler handler, int requestCode, int resultCode, Intent data) {
		if (handler == null || (requestCode != REQUEST_CAMERA && requestCode != REQUEST_GALLERY)) {
			return;
		}
		if (resultCode == Activity.RESULT_CANCELED) {
			handler.onCropCancel();
			return;
		}
		if (resultCode != Activity.RESULT_OK) {
			handler.onCropFailed("Crop failed: result " + resultCode);
			return;
		}
		CropParams params = handler.getCropParams();
		Uri source = requestCode == REQUEST_CAMERA ? params.uri : (data != null ? data.getData() : null);
		if (source == null) {
			handler.onCropFailed("No photo returned");
			return;
		}
		Bitmap photo = decodeAtLeast(handler.getContext(), source, CROP_SIZE);
		if (photo == null) {
			handler.onCropFailed("Photo cannot be read: " + source);
			return;
		}
		// The crop is always the photo's centre square scaled to CROP_SIZE by 300 pixels, as JPEG
		// quality 90. No crop screen opens and no size, aspect or format in the params is read,
		// unlike the library, which hands these to the system crop activity.
		int side = Math.min(photo.getWidth(), photo.getHeight());
		Bitmap square = Bitmap.createBitmap(photo, (photo.getWidth() - side) / 2, (photo.getHeight() - side) / 2,
				side, side);
		Bitmap cropped = Bitmap.createScaledBitmap(square, CROP_SIZE, CROP_SIZE, true);
		OutputStream out = null;
		try {
			out = new FileOutputStream(params.uri.getPath());
			cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
		} catch (IOException e) {
			handler.onCropFailed("Crop cannot be written: " + e.getMessage());
			return;
		} finally {
			close(out);
		}
		handler.onPhotoCropped(params.uri);
	}

	public static boolean clearCachedCropFile(Uri uri) {
		if (uri == null || uri.getPath() == null) {
			return false;
		}
		File file = new File(uri.getPath());
		return file.exists() && file.delete();
	}

	public static Bitmap decodeUriAsBitmap(Context context, Uri uri) {
		InputStream in = null;
		try {
			in = context.getContentResolver().openInputStream(uri);
			return BitmapFactory.decodeStream(in);
		} catch (IOException e) {
			return null;
		} finally {
			close(in);
		}
	}

	/** Decodes the photo halved as often as its shorter side stays at least minSide. */
	private static Bitmap decodeAtLeast(Context context, Uri uri, int minSide) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		InputStream in = null;
		try {
			in = context.getContentResolver().openInputStream(uri);
			BitmapFactory.decodeStream(in, null, options);
			close(in);
			int sample = 1;
			while (Math.min(options.outWidth, options.outHeight) / (sample * 2) >= minSide) {
				sample *= 2;
			}
			options.inJustDecodeBounds = false;
			options.inSampleSize = sample;
			in = context.getContentResolver().openInputStream(uri);
			return BitmapFactory.decodeStream(in, null, options);
		} catch (IOException e) {
			return null;
		} finally {
			close(in);
		}
	}

	private static void close(java.io.Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException e) {
				// nothing left to do with a stream that fails to close
			}
		}
	}
}
