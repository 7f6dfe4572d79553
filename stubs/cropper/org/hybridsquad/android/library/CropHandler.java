/*
 * Replacement for the photo-cropper library's CropHandler (org.hybridsquad.android.library): the
 * screen that receives the crop's outcome from CropHelper.handleResult.
 */
package org.hybridsquad.android.library;

import android.app.Activity;
import android.net.Uri;

public interface CropHandler {

	void onPhotoCropped(Uri uri);

	void onCropCancel();

	void onCropFailed(String message);

	CropParams getCropParams();

	Activity getContext();
}
