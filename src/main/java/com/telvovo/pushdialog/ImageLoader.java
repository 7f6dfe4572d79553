package com.telvovo.pushdialog;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Loads the icon named by an ImageView's tag into it: a drawable of the app when the picture is
 * in the resources, otherwise an image downloaded in the background and kept in memory. The
 * placeholder shows until the download is done; a view whose tag changed meanwhile (a recycled
 * grid cell) does not get the old picture.
 */
public class ImageLoader {
	private static final int CACHE_BYTES = 4 * 1024 * 1024;

	private final Resources resources;
	private final int placeholder;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(CACHE_BYTES) {
		@Override
		protected int sizeOf(String key, Bitmap value) {
			return value.getRowBytes() * value.getHeight();
		}
	};

	public ImageLoader(Resources resources, int placeholder) {
		this.resources = resources;
		this.placeholder = placeholder;
	}

	public void loadImage(final ImageView view, boolean fromResources) {
		final String source = (String) view.getTag();
		if (source == null) {
			view.setImageResource(placeholder);
			return;
		}
		if (fromResources) {
			int id = resources.getIdentifier(source, "drawable",
					resources.getResourcePackageName(placeholder));
			view.setImageResource(id != 0 ? id : placeholder);
			return;
		}
		Bitmap cached = cache.get(source);
		if (cached != null) {
			view.setImageBitmap(cached);
			return;
		}
		view.setImageResource(placeholder);
		new Thread(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap = download(source);
				if (bitmap == null) {
					return;
				}
				cache.put(source, bitmap);
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (source.equals(view.getTag())) {
							view.setImageBitmap(bitmap);
						}
					}
				});
			}
		}).start();
	}

	private static Bitmap download(String address) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
			try {
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					return null;
				}
				InputStream in = connection.getInputStream();
				try {
					return BitmapFactory.decodeStream(in);
				} finally {
					in.close();
				}
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			return null;
		}
	}
}
