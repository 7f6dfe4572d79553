/*
 * Checks that the QR scan screen decodes camera pictures. frame() renders text as a 240 by 240 QR
 * bitmap with ZXing. scan() taps the camera button, checks that an image-capture intent was
 * started, returns the bitmap as that intent's result, and reads the result text. Plain text is
 * only shown, a frame with no code gives "未发现二维码", and a link is shown and opened in
 * WebViewActivity.
 */
package com.jalritec.ychmusic.activity2;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.provider.MediaStore;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.PFPersonalCenterFragmentTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;

import testing.AppTestRunner;

@RunWith(AppTestRunner.class)
public class QRScanActrivityTest {

	/** The camera's picture of a QR code holding the text (none when text is null). */
	static Bitmap frame(String text) throws Exception {
		// A null text still encodes "-" so that a matrix exists, but the loop below then paints
		// every pixel white, leaving no code.
		BitMatrix code = new QRCodeWriter().encode(text == null ? "-" : text, BarcodeFormat.QR_CODE, 240, 240,
				java.util.Collections.singletonMap(EncodeHintType.CHARACTER_SET, "UTF-8"));
		int[] pixels = new int[240 * 240];
		for (int i = 0; i < pixels.length; i++) {
			// Pixel i is column i % 240 and row i / 240; for example, i = 241 is column 1, row 1.
			pixels[i] = text != null && code.get(i % 240, i / 240) ? Color.BLACK : Color.WHITE;
		}
		return Bitmap.createBitmap(pixels, 240, 240, Bitmap.Config.ARGB_8888);
	}

	/** Takes a picture with the camera, which hands back the frame. */
	static String scan(QRScanActrivity screen, Bitmap frame) {
		screen.findViewById(R.id.qr_scan_camera).performClick();
		Intent camera = Shadows.shadowOf(screen).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// A capture intent returns its picture as the "data" bitmap extra, so the frame is handed
		// back under that key.
		Shadows.shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", frame));
		return ((TextView) screen.findViewById(R.id.qr_scan_result)).getText().toString();
	}

	@Test
	public void decodesTheCamerasFrameAndSaysWhenThereIsNoCode() throws Exception {
		QRScanActrivity screen = Robolectric.buildActivity(QRScanActrivity.class).setup().get();

		assertEquals("约课码 PF-2046", scan(screen, frame("约课码 PF-2046")));
		// Plain text opens nothing.
		assertEquals(null, Shadows.shadowOf(screen).getNextStartedActivity());

		assertEquals("未发现二维码", scan(screen, frame(null)));

		String link = "http://127.0.0.1:8765/web/app?id=3";
		assertEquals(link, scan(screen, frame(link)));
		assertEquals("WebViewActivity", PFPersonalCenterFragmentTest.opened(screen));
	}
}
