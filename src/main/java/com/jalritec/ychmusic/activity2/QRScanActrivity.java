/*
 * Gets a bitmap in onActivityResult from one of two requests: the camera's returned picture or an
 * image picked from the gallery and downsampled by loadBitmap. The bitmap is shown and decoded
 * with ZXing in decode, and showResult displays the text and opens http or https addresses in
 * WebViewActivity. A failed step only changes the result text.
 */
package com.jalritec.ychmusic.activity2;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.jalritec.common.PFHeader;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.WebViewActivity;

import java.io.IOException;
import java.io.InputStream;
import java.util.EnumMap;
import java.util.Map;

/**
 * Reads a QR code (or another barcode) from a picture: a camera shot returned by
 * ACTION_IMAGE_CAPTURE or an image picked from the gallery, decoded with ZXing. The decoded text
 * is shown; a web address opens in WebViewActivity.
 */
public class QRScanActrivity extends BaseActivity implements View.OnClickListener,
		PFHeader.PFHeaderListener {

	/**
	 * Request codes that onActivityResult uses to tell the camera reply from the gallery reply.
	 */
	static final int REQUEST_CAMERA = 0;
	static final int SELECT_FILE = 1;
	/** Picked images are decoded at most this wide or high. */
	private static final int MAX_SIDE = 1024;

	private PFHeader mHeaderLayout;
	private Button mCameraBtn;
	private Button mAlbumBtn;
	private ImageView mImageView;
	private TextView mResultText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_qr_scan);
		initViews();
		initEvents();
	}

	@Override
	protected void initViews() {
		mHeaderLayout = (PFHeader) findViewById(R.id.qr_scan_header);
		mHeaderLayout.getmRightBtn().setVisibility(View.GONE);
		mHeaderLayout.setDefaultTitle("扫一扫", "");
		mCameraBtn = (Button) findViewById(R.id.qr_scan_camera);
		mAlbumBtn = (Button) findViewById(R.id.qr_scan_album);
		mImageView = (ImageView) findViewById(R.id.qr_scan_image);
		mResultText = (TextView) findViewById(R.id.qr_scan_result);
	}

	@Override
	protected void initEvents() {
		mHeaderLayout.setListener(this);
		mCameraBtn.setOnClickListener(this);
		mAlbumBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.qr_scan_camera) {
			startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_CAMERA);
		} else if (v.getId() == R.id.qr_scan_album) {
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.setType("image/*");
			startActivityForResult(Intent.createChooser(intent, "相册"), SELECT_FILE);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled or empty reply returns early, leaving the previous image and text on screen.
		if (resultCode != RESULT_OK || data == null) {
			return;
		}
		Bitmap bitmap = null;
		if (requestCode == REQUEST_CAMERA) {
			// Without EXTRA_OUTPUT the camera returns its picture as the "data" extra.
			if (data.getExtras() != null) {
				// Decoding works on this returned picture only; no full-size file is written.
				bitmap = (Bitmap) data.getExtras().get("data");
			}
		} else if (requestCode == SELECT_FILE && data.getData() != null) {
			bitmap = loadBitmap(data.getData());
		}
		// Null covers missing extras, no uri, and a load that failed or could not be decoded.
		if (bitmap == null) {
			mResultText.setText("无法读取图片");
			return;
		}
		mImageView.setImageBitmap(bitmap);
		showResult(decode(bitmap));
	}

	private Bitmap loadBitmap(Uri uri) {
		try {
			BitmapFactory.Options bounds = new BitmapFactory.Options();
			// The first pass reads only the dimensions, without allocating pixels.
			bounds.inJustDecodeBounds = true;
			InputStream in = getContentResolver().openInputStream(uri);
			BitmapFactory.decodeStream(in, null, bounds);
			in.close();

			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = 1;
			// Doubles the sample size until both sides fit; for example, a 3000 by 2000 image
			// gives 2 (1500 by 1000, still too wide) and then 4 (750 by 500), so it is decoded at
			// 750 by 500.
			while (bounds.outWidth / options.inSampleSize > MAX_SIDE
					|| bounds.outHeight / options.inSampleSize > MAX_SIDE) {
				options.inSampleSize *= 2;
			}
			in = getContentResolver().openInputStream(uri);
			// The stream is opened again because the bounds pass has already consumed the first
			// one.
			Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
			in.close();
			return bitmap;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Returns the text of the first code found in the picture, or null when there is none.
	 */
	static String decode(Bitmap bitmap) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		// One int per pixel; for example, a 1024 by 768 bitmap needs 786,432 ints, about 3 MB.
		int[] pixels = new int[width * height];
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
		RGBLuminanceSource source = new RGBLuminanceSource(width, height, pixels);
		Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
		// TRY_HARDER trades speed for a more thorough search, and CHARACTER_SET asks ZXing to read
		// the code's bytes as UTF-8.
		hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
		hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
		try {
			// MultiFormatReader tries every format it supports and throws NotFoundException when
			// none is found, which is turned into null below.
			return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source)), hints).getText();
		} catch (NotFoundException e) {
			return null;
		}
	}

	private void showResult(String text) {
		if (text == null) {
			mResultText.setText("未发现二维码");
			return;
		}
		// The text is set before any web page opens, so it is still shown after returning.
		mResultText.setText(text);
		// The lowercased copy is used only for the prefix test; the text opened keeps its original
		// case.
		String lower = text.toLowerCase();
		if (lower.startsWith("http://") || lower.startsWith("https://")) {
			startActivity(WebViewActivity.createActivity(this, text));
		}
	}

	@Override
	public void onLeftClicked() {
		// Back closes the scanner without further action.
		finish();
	}

	@Override
	public void onRightClicked() {
	}
}
