/*
 * Replacement for the photo-picker sample's PhotoWallActivity (com.chinark.apppickimagev3.ui): lists
 * the device's images (MediaStore) in a grid; one tap returns that image when single, otherwise the
 * user ticks up to max images and taps 完成. The result holds "code" 100 and the "paths" picked.
 */
package com.chinark.apppickimagev3.ui;

import java.util.ArrayList;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

/**
 * Reads the extras in onCreate (single defaults to true, and then max is forced to 1; min defaults
 * to 0), builds the bar and a three-column grid, then fills mImages with MediaStore paths, newest
 * first, skipping null or empty ones. In multi mode a tap toggles a path in mSelected, with adding
 * refused by a toast once max are ticked, and 完成 is enabled only while at least min are ticked.
 * Each cell's ImageView carries its path as tag, so a recycled cell drops a thumbnail decoded for
 * an older path. Thumbnails use a power-of-two sample: a 4000×3000 image in 360-pixel cells
 * decodes at 8, giving 500×375.
 */
public class PhotoWallActivity extends Activity {

	private static final String EXTRA_SINGLE = "single";
	private static final String EXTRA_MIN = "min";
	private static final String EXTRA_MAX = "max";
	private static final int COLUMNS = 3;

	private final ArrayList<String> mImages = new ArrayList<String>();
	private final ArrayList<String> mSelected = new ArrayList<String>();
	private boolean mSingle;
	private int mMin;
	private int mMax;
	private int mCellSize;
	private Button mDoneButton;
	private BaseAdapter mAdapter;

	/**
	 * single: one tap picks one image and returns; otherwise up to max images are ticked, and 完成
	 * returns them once at least min are ticked.
	 */
	public static Intent createIntent(Context context, boolean single, int min, int max) {
		Intent intent = new Intent(context, PhotoWallActivity.class);
		intent.putExtra(EXTRA_SINGLE, single);
		intent.putExtra(EXTRA_MIN, min);
		intent.putExtra(EXTRA_MAX, max);
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mSingle = getIntent().getBooleanExtra(EXTRA_SINGLE, true);
		mMin = getIntent().getIntExtra(EXTRA_MIN, 0);
		mMax = mSingle ? 1 : getIntent().getIntExtra(EXTRA_MAX, 1);
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		mCellSize = metrics.widthPixels / COLUMNS;

		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);

		LinearLayout bar = new LinearLayout(this);
		bar.setOrientation(LinearLayout.HORIZONTAL);
		bar.setGravity(Gravity.CENTER_VERTICAL);
		Button back = new Button(this);
		back.setText("返回");
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		bar.addView(back, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		mDoneButton = new Button(this);
		mDoneButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finishWithSelection();
			}
		});
		mDoneButton.setVisibility(mSingle ? View.GONE : View.VISIBLE);
		bar.addView(mDoneButton, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		root.addView(bar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));

		GridView grid = new GridView(this);
		grid.setNumColumns(COLUMNS);
		mAdapter = new PhotoAdapter();
		grid.setAdapter(mAdapter);
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				onPhotoClicked(mImages.get(position));
			}
		});
		root.addView(grid, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		setContentView(root);

		loadImages();
		updateDoneButton();
	}

	private void loadImages() {
		Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Images.Media.DATA }, null, null,
				MediaStore.Images.Media.DATE_MODIFIED + " DESC");
		if (cursor != null) {
			try {
				while (cursor.moveToNext()) {
					String path = cursor.getString(0);
					if (path != null && path.length() > 0) {
						mImages.add(path);
					}
				}
			} finally {
				cursor.close();
			}
		}
		mAdapter.notifyDataSetChanged();
	}

	private void onPhotoClicked(String path) {
		if (mSingle) {
			mSelected.clear();
			mSelected.add(path);
			finishWithSelection();
			return;
		}
		if (mSelected.contains(path)) {
			mSelected.remove(path);
		} else if (mSelected.size() < mMax) {
			mSelected.add(path);
		} else {
			Toast.makeText(this, "最多只能选择" + mMax + "张", Toast.LENGTH_SHORT).show();
			return;
		}
		mAdapter.notifyDataSetChanged();
		updateDoneButton();
	}

	private void updateDoneButton() {
		mDoneButton.setText("完成(" + mSelected.size() + "/" + mMax + ")");
		mDoneButton.setEnabled(mSelected.size() >= mMin);
	}

	private void finishWithSelection() {
		Intent data = new Intent();
		data.putExtra("code", 100);
		data.putStringArrayListExtra("paths", new ArrayList<String>(mSelected));
		setResult(RESULT_OK, data);
		finish();
	}

	private class PhotoAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mImages.size();
		}

		@Override
		public Object getItem(int position) {
			return mImages.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			FrameLayout cell = (FrameLayout) convertView;
			if (cell == null) {
				cell = new FrameLayout(PhotoWallActivity.this);
				cell.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, mCellSize));
				ImageView image = new ImageView(PhotoWallActivity.this);
				image.setScaleType(ImageView.ScaleType.CENTER_CROP);
				cell.addView(image, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
						FrameLayout.LayoutParams.MATCH_PARENT));
				CheckBox check = new CheckBox(PhotoWallActivity.this);
				check.setClickable(false);
				check.setFocusable(false);
				cell.addView(check, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
						FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));
			}
			String path = mImages.get(position);
			ImageView image = (ImageView) cell.getChildAt(0);
			CheckBox check = (CheckBox) cell.getChildAt(1);
			check.setVisibility(mSingle ? View.GONE : View.VISIBLE);
			check.setChecked(mSelected.contains(path));
			if (!path.equals(image.getTag())) {
				image.setTag(path);
				image.setImageDrawable(null);
				new ThumbnailTask(image, path, mCellSize).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
			return cell;
		}
	}

	/** Decodes an image scaled down near the cell size, and shows it if the cell still wants it. */
	private static class ThumbnailTask extends AsyncTask<Void, Void, Bitmap> {

		private final ImageView mImage;
		private final String mPath;
		private final int mSize;

		ThumbnailTask(ImageView image, String path, int size) {
			mImage = image;
			mPath = path;
			mSize = size;
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(mPath, options);
			int sample = 1;
			while (options.outWidth / (sample * 2) >= mSize && options.outHeight / (sample * 2) >= mSize) {
				sample *= 2;
			}
			options.inJustDecodeBounds = false;
			options.inSampleSize = sample;
			return BitmapFactory.decodeFile(mPath, options);
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			if (mPath.equals(mImage.getTag())) {
				mImage.setImageBitmap(bitmap);
			}
		}
	}
}
