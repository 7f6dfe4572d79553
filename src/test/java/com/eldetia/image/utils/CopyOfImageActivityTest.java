/*
 * Exercises the photo pick that the JNI helper starts: the game opens a picker activity, the
 * picker starts the gallery or camera, and its result becomes an image saved at the path the game
 * gave, after which native code hears onPhotoPicked. The tests play the device's side by writing a
 * PNG where the gallery or camera would leave it and feeding the result back through Robolectric's
 * activity shadow. With cropping off, the album photo is saved whole as JPEG. With cropping on,
 * the camera photo is saved as 300 by 300 and its camera file removed. A cancel saves nothing.
 */
package com.eldetia.image.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.eldetia.jni.JniHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.cocos2dx.cpp.AppActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

import testing.AppTestRunner;
import testing.Game;

@RunWith(AppTestRunner.class)
public class CopyOfImageActivityTest {

	/**
	 * The device's media store, as far as a camera request needs it: Android hands the camera a
	 * content Uri for the file the app names (MediaStore.scanFile), and the camera writes the
	 * photo to the file behind it.
	 */
	public static class DeviceMediaStore extends ContentProvider {
		/**
		 * Prefix of every Uri path this provider hands out; file() strips it off again.
		 */
		private static final String FILES = "/external/file";

		@Override
		public Bundle call(String method, String path, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media" + FILES + path));
			return out;
		}

		static File file(Uri uri) {
			// Inverse of call(): removes the FILES prefix from the Uri's path, leaving the
			// absolute file path the Uri was made from.
			return new File(uri.getPath().substring(FILES.length()));
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/** The screen the game's call opened, started as Android starts it. */
	private static Activity picker(AppActivity game, Class<? extends Activity> expected) {
		// Takes the intent the game activity started next, checks that it targets the expected
		// class, then builds that activity and runs it through its lifecycle with that same
		// intent, so it sees the extras the game put in it.
		Intent opened = Shadows.shadowOf(game).getNextStartedActivity();
		assertEquals(expected.getName(), opened.getComponent().getClassName());
		return Robolectric.buildActivity(expected, opened).setup().get();
	}

	/** A 400 x 200 photo written where the device's camera or gallery keeps it. */
	private static void photo(File file) throws Exception {
		// A 400 by 200 source is wider than tall, so a 300 by 300 result shows it was cropped and
		// scaled, not copied; a solid colour is enough because only size and format are checked.
		Bitmap bitmap = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.rgb(200, 40, 40));
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	private static BitmapFactory.Options bounds(String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Only the header is decoded, which fills outWidth and outHeight without loading the
		// pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		return options;
	}

	@Test
	public void aPhotoFromTheAlbumIsSavedWholeAtThePath() throws Exception {
		AppActivity game = Game.start();
		String path = game.getFilesDir() + "/photos/avatar.jpg";
		// With false the plain CopyOfImageActivity opens; with true, as the other two tests show,
		// CopyOfImageScaleActivity opens.
		JniHelper.pickPhotoFromAlbum(path, false);
		Activity picker = picker(game, CopyOfImageActivity.class);
		ShadowActivity shadow = Shadows.shadowOf(picker);
		Intent gallery = shadow.getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, gallery.getAction());

		File picked = new File(game.getCacheDir(), "gallery.png");
		photo(picked);
		// The gallery's answer is a file Uri for the photo just written.
		shadow.receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

		assertEquals(path, Game.await("onPhotoPicked").args[0]);
		BitmapFactory.Options saved = bounds(path);
		byte[] jpeg = Files.readAllBytes(new File(path).toPath());
		// The first two bytes read as a little-endian short must be FF D8, the JPEG start marker,
		// so the PNG source was re-encoded as JPEG.
		assertEquals(0xd8ff, (jpeg[0] & 0xff) | (jpeg[1] & 0xff) << 8);
		assertEquals(400, saved.outWidth);
		assertEquals(200, saved.outHeight);
		assertTrue(picker.isFinishing());
	}

	@Test
	public void aCameraPhotoIsCroppedToTheCentreSquare() throws Exception {
		AppActivity game = Game.start();
		// Registers the fake provider under the media store's authority, so media store calls made
		// while preparing the camera reach DeviceMediaStore.
		Robolectric.setupContentProvider(DeviceMediaStore.class, MediaStore.AUTHORITY);
		String path = game.getFilesDir() + "/cover.jpg";
		JniHelper.pickPhotoFromCamera(path, true);
		Activity picker = picker(game, CopyOfImageScaleActivity.class);
		ShadowActivity shadow = Shadows.shadowOf(picker);
		Intent camera = shadow.getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());

		// The camera writes to the Uri in EXTRA_OUTPUT; file() maps that Uri back to the file the
		// picker named.
		Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		photo(DeviceMediaStore.file(output));
		// A camera result carries no data intent; the photo exists only in the output file.
		shadow.receiveResult(camera, Activity.RESULT_OK, null);

		assertEquals(path, Game.await("onPhotoPicked").args[0]);
		BitmapFactory.Options saved = bounds(path);
		assertEquals(300, saved.outWidth);
		assertEquals(300, saved.outHeight);
		// The camera's file is deleted once the cropped copy has been saved.
		assertFalse(DeviceMediaStore.file(output).exists());
		assertTrue(picker.isFinishing());
	}

	@Test
	public void aCancelledPickClosesWithoutAPhoto() {
		AppActivity game = Game.start();
		String path = game.getFilesDir() + "/none.jpg";
		JniHelper.pickPhotoFromAlbum(path, true);
		Activity picker = picker(game, CopyOfImageScaleActivity.class);
		ShadowActivity shadow = Shadows.shadowOf(picker);
		// The cancel answers whichever activity the picker opened first, and with RESULT_CANCELED
		// nothing may be written.
		shadow.receiveResult(shadow.getNextStartedActivity(), Activity.RESULT_CANCELED, null);

		assertTrue(picker.isFinishing());
		assertFalse(new File(path).exists());
		assertNull(Game.find("onPhotoPicked"));
	}
}
