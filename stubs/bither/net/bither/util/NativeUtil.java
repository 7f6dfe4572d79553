/*
 * Stands in for the Bither native JPEG compressor (net.bither.util.NativeUtil): compresses with
 * Android's own Bitmap.compress instead of the absent native library.
 */
package net.bither.util;

import java.io.FileOutputStream;
import java.io.IOException;

import android.graphics.Bitmap;

public class NativeUtil {

	/** Writes bitmap as a JPEG of the given quality to fileName; optimize has no equivalent here. */
	public static void compressBitmap(Bitmap bitmap, int quality, String fileName, boolean optimize) {
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(fileName);
			if (!bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out)) {
				throw new IllegalStateException("JPEG compression failed for " + fileName);
			}
		} catch (IOException e) {
			throw new IllegalStateException("Cannot write " + fileName, e);
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					// the JPEG is written or has already failed
				}
			}
		}
	}
}
