package com.eldetia.image.utils;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;

import com.eldetia.jni.NativeHelper;

import org.cocos2dx.lib.Cocos2dxHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Gets a photo for the game (JniHelper.pickPhotoFromCamera / pickPhotoFromAlbum): opens the
 * device's camera ("takePic" true) or gallery, saves the image as a JPEG at "path", tells the game
 * through NativeHelper.onPhotoPicked(path) on the GL thread and closes. A cancel closes without a
 * callback.
 */
public class CopyOfImageActivity extends Activity {

	private static final String TAG = "CopyOfImageActivity";
	private static final int REQUEST_CAMERA = 1;
	private static final int REQUEST_ALBUM = 2;

	private String mPath;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mPath = getIntent().getStringExtra("path");
		if (savedInstanceState != null) {
			// recreated while the camera or gallery is open: its result still comes here
			return;
		}
		if (getIntent().getBooleanExtra("takePic", false)) {
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cameraFile()));
			startActivityForResult(intent, REQUEST_CAMERA);
		} else {
			Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			intent.setType("image/*");
			startActivityForResult(intent, REQUEST_ALBUM);
		}
	}

	/** Where the camera writes its photo before it is copied to the game's path. */
	private File cameraFile() {
		File dir = getExternalCacheDir();
		if (dir == null) {
			dir = getCacheDir();
		}
		return new File(dir, "copyofimage_camera.jpg");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode != RESULT_OK) {
			finish();
			return;
		}
		Bitmap bitmap = null;
		try {
			if (requestCode == REQUEST_CAMERA) {
				bitmap = BitmapFactory.decodeFile(cameraFile().getPath());
			} else if (requestCode == REQUEST_ALBUM && data != null && data.getData() != null) {
				InputStream in = getContentResolver().openInputStream(data.getData());
				try {
					bitmap = BitmapFactory.decodeStream(in);
				} finally {
					in.close();
				}
			}
			if (bitmap != null) {
				save(transform(bitmap), mPath);
				final String path = mPath;
				Cocos2dxHelper.runOnGLThread(new Runnable() {
					@Override
					public void run() {
						NativeHelper.getInstance().onPhotoPicked(path);
					}
				});
			} else {
				Log.i(TAG, "no image came back");
			}
		} catch (IOException e) {
			Log.e(TAG, "image not saved", e);
		}
		if (requestCode == REQUEST_CAMERA) {
			cameraFile().delete();
		}
		finish();
	}

	/** The image as it is saved; this screen keeps it whole. */
	protected Bitmap transform(Bitmap bitmap) {
		return bitmap;
	}

	private void save(Bitmap bitmap, String path) throws IOException {
		File file = new File(path);
		if (file.getParentFile() != null) {
			file.getParentFile().mkdirs();
		}
		FileOutputStream out = new FileOutputStream(file);
		try {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		} finally {
			out.close();
		}
	}
}
