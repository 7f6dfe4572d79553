/*
 * Shows a list of local image paths from the intent in a full-screen pager, with a header that
 * shows the position as n/total and a delete button. onCreate reads album and index, builds the
 * pager and jumps to index. onPageSelected keeps index in step with the visible page, so
 * onRightClicked removes the right entry. A delete rebuilds the array and the adapter, broadcasts
 * the removed position as NOTIFICATION_PHOTO_DELETE, and closes the screen when no photos remain.
 * Tapping a photo goes back, and opening and closing use paired grow and shrink animations.
 */
package com.jalritec.ychmusic.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.jalritec.common.HackyViewPager;
import com.jalritec.common.PFHeader;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.MusicApplication;
import com.jalritec.ychmusic.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.util.ArrayList;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class PFLocalPhotoDetailsActivity extends BaseActivity implements
		ViewPager.OnPageChangeListener, PFHeader.PFHeaderListener {
	
	private HackyViewPager mViewPager;
	/**
	 * Local file paths; each delete replaces it with a shorter copy, and SamplePagerAdapter reads
	 * it directly for its count and items.
	 */
	private String[] album;
	SamplePagerAdapter mAdapter;
	PFHeader mHeader;
	/**
	 * Position of the visible page: read from the intent, updated by onPageSelected, and adjusted
	 * after each delete.
	 */
	int index =0;
	private static final String TAG = "PhotoDetailsActivity";
	 protected  ImageLoader imageLoader = ImageLoader.getInstance();
	 private DisplayImageOptions options;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// ImageLoader is a shared singleton, so it gets the default configuration only if nothing
		// has set it up yet.
		if (!imageLoader.isInited()) {
			// 初始化 ImageLoader
			imageLoader.init(ImageLoaderConfiguration
					.createDefault(MusicApplication.shareInstance()));
		}

		// An empty URI shows the placeholder and a failed load shows another drawable; RGB_565
		// takes two bytes per pixel instead of the four of ARGB_8888.
		options =
				new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.pic_load_hd)
						.showImageOnFail(R.drawable.ic_delete).resetViewBeforeLoading().cacheOnDisc()
						.imageScaleType(ImageScaleType.EXACTLY).bitmapConfig(Bitmap.Config.RGB_565)
						.build();
		album = getIntent().getStringArrayExtra("album");
		index = getIntent().getIntExtra("index", 0);

		setContentView(R.layout.activity_pflocal_photo_details);
		
		
		mHeader = (PFHeader) findViewById(R.id.photo_header);
		// Without an album the header gets no title and no listener, so its buttons do nothing.
		if (album != null)
		{
			mHeader.setDefaultTitle(
					String.format("%d/%d", index + 1, album.length), "");
			mHeader.setRightButtonSrc(R.drawable.btn_shanchu_2_1);
			mHeader.setListener(this);
		}

		mViewPager = (HackyViewPager) findViewById(R.id.view_pager);
		mAdapter = new SamplePagerAdapter();
		mViewPager.setAdapter(mAdapter);
		mViewPager.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mViewPager.setClickable(true);

		// Passing false skips the scroll animation, so the pager opens directly on the chosen
		// photo.
		mViewPager.setCurrentItem(index, false);

		mViewPager.setOnPageChangeListener(this);
		 overridePendingTransition(R.anim.abc_grow_fade_in_from_bottom,R.anim.hold);
	}
	 /**
	  * Overridden so that every way of closing, including back, taps and deleting the last photo,
	  * plays the shrink animation.
	  */
	 @Override
	    public void finish() {
	        super.finish();
	        overridePendingTransition(R.anim.hold,R.anim.abc_shrink_fade_out_from_bottom);
	    }

	@Override
	protected void initViews() {

	}

	@Override
	protected void initEvents() {

	}

	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		// Keep the deletion target in step with the visible page
		index = position;
		if (this.album != null)
			mHeader.setDefaultTitle(
					String.format("%d/%d", position + 1, this.album.length), "");
	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	@Override
	public void onLeftClicked() {
		onBackPressed();
	}

	@Override
	public void onRightClicked() {
		if (album != null && album.length > index) {
			ArrayList<String> al = new ArrayList<String>();
			for (int i = 0; i < album.length; ++i) {
				if (i != index)
					al.add(album[i]);
			}
			album = new String[al.size()];
			al.toArray(album);

			// The broadcast carries the index before it is adjusted, which is the removed position
			// in the old array.
			Intent i = new Intent("NOTIFICATION_PHOTO_DELETE");
			i.putExtra("index", index);
			this.sendBroadcast(i);

			// Example: deleting index 2 of 3 leaves 2 photos and shows index 1 as 2/2; deleting
			// index 0 of 3 keeps index 0, now the old second photo, shown as 1/2.
			if (index != 0)
				--index;

			// A new adapter is set instead of reusing the old one, so every page is built again
			// from the shortened array.
			mAdapter = new SamplePagerAdapter();

			mViewPager.setAdapter(mAdapter);
			mViewPager.setCurrentItem(index, false);

			mHeader.setDefaultTitle(
					String.format("%d/%d", index + 1, this.album.length), "");

			// The title is set before this check, so an emptied album briefly shows 1/0 before
			// finish.
			if (album.length == 0)
				finish();
		} else {
			finish();
		}
	}

	/**
	 * Writes the album and index extras under the same keys onCreate reads.
	 */
	public static Intent createIntent(Context activity,String[] album,int position)
	{
		 Intent intent = new Intent();
		 intent.setClass(activity, PFLocalPhotoDetailsActivity.class);
		  
		 intent.putExtra("album", album);
          intent.putExtra("index", position);
		   
		 return intent;
	}
	
	/**
	 * 
	 * 
	 * 照片
	 */

	public static Intent createIntent(Context activity,
			String photo)
	{
		// Wraps a single path in a one-element album opened at position 0.
		String[] array  = new String[1];
		array[0] =photo;
		 Intent intent = new Intent();
		 intent.setClass(activity, PFLocalPhotoDetailsActivity.class);
		  
          intent.putExtra("album", array);
          intent.putExtra("index", 0);
		   
		 return intent;
	}
	


	/**
	 * Builds one page per album entry; each page loads its image asynchronously, with a spinner
	 * shown while it loads.
	 */
	class SamplePagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return album.length;
		}

		@Override
		public View instantiateItem(ViewGroup container, int position) {
			// Each entry is a filesystem path that is turned into a file URI by Uri.fromFile
			// before it goes to ImageLoader.
			final String uri = album[position];
			View imageLayout = getLayoutInflater().inflate(R.layout.pro_imageshow,
					container, false);
			  PhotoView photoView = (PhotoView) imageLayout.findViewById(R.id.image);


			// Set the listeners to perform finish activity on view tap
			photoView.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
				@Override
				public void onViewTap(View view, float x, float y) {
					Log.i(TAG, "viewTap");
					onBackPressed();
				}
			});
			photoView.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {
				@Override
				public void onPhotoTap(View view, float x, float y) {
					Log.i(TAG, "photoTap");
					onBackPressed();
				}
			});

		




			final ProgressBar spinner = (ProgressBar) imageLayout.findViewById(R.id.loading);

			imageLoader.displayImage(Uri.fromFile(new File(uri)).toString(),  photoView, options, new SimpleImageLoadingListener() {
				@Override
				public void onLoadingStarted(String imageUri, View view) {
					spinner.setVisibility(View.VISIBLE);
				}

				@Override
				public void onLoadingFailed(String imageUri, View view,
											FailReason failReason) {
					String message = null;
					// Any failure type not listed here leaves message null.
					switch (failReason.getType()) {
						case IO_ERROR:
							message = "Input/Output error";
							break;
						case DECODING_ERROR:
							message = "Image can't be decoded";
							break;
						case NETWORK_DENIED:
							message = "Downloads are denied";
							break;
						case OUT_OF_MEMORY:
							message = "Out Of Memory error";
							break;
						case UNKNOWN:
							message = "Unknown error";
							break;
					}
					showCustomToast(message);

					spinner.setVisibility(View.GONE);
				}

				@Override
				public void onLoadingComplete(String imageUri, View view,
											  Bitmap loadedImage) {
					spinner.setVisibility(View.GONE);
				}
			});

			((ViewPager) container).addView(imageLayout, 0);
			// The inflated layout is also the page key, which isViewFromObject matches by identity
			// and destroyItem removes.
			return imageLayout;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
	}
}
