/*
 * Replacement for the photo-cropper library's CropParams (org.hybridsquad.android.library): where
 * the cropped photo is written (uri, a file in the app's cache folder).
 */
package org.hybridsquad.android.library;

import java.io.File;

import android.content.Context;
import android.net.Uri;

public class CropParams {

	private static final String CROP_FILE_NAME = "crop_cache_file.jpg";

	public Uri uri;

	public CropParams(Context context) {
		File dir = context.getExternalCacheDir();
		if (dir == null) {
			dir = context.getCacheDir();
		}
		uri = Uri.fromFile(new File(dir, CROP_FILE_NAME));
	}
}
