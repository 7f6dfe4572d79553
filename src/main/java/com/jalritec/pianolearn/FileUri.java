package com.jalritec.pianolearn;

import android.content.ContentResolver;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.jalritec.config.ServerSettings;
import com.jalritec.pianolearn.market.mode.Song;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * A song file the player can open: a MIDI file in the assets, one offered by a content provider,
 * or a market song downloaded from the market file folder. getData reads it in the background
 * and hands the bytes to the caller on the main thread.
 */
public class FileUri {
	/** Hint shown on the staff blackboard while the song is played; null for none. */
	public String promt;
	/** The market song this file comes from; null for asset and provider files. */
	public Song song;

	private final String title;
	private AssetManager assets;
	private String assetPath;
	private ContentResolver resolver;
	private Uri uri;

	public FileUri(AssetManager assets, String path, String title) {
		this.assets = assets;
		this.assetPath = path;
		this.title = title;
	}

	public FileUri(ContentResolver resolver, Uri uri, String title) {
		this.resolver = resolver;
		this.uri = uri;
		this.title = title;
	}

	public FileUri(Song song) {
		this.song = song;
		this.title = song.getName();
		this.promt = song.getName();
	}

	public interface callBack {
		/** The file's bytes, or null when it could not be read. */
		void onLoad(byte[] data);
	}

	/** Reads the file on a worker thread; the callback runs on the main thread. */
	public void getData(final callBack callback) {
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				byte[] data;
				try {
					data = read();
				} catch (IOException e) {
					data = null;
				}
				final byte[] result = data;
				handler.post(new Runnable() {
					@Override
					public void run() {
						callback.onLoad(result);
					}
				});
			}
		}).start();
	}

	private byte[] read() throws IOException {
		if (song != null) {
			HttpURLConnection connection = (HttpURLConnection) new URL(
					ServerSettings.url("/market/") + song.getFile_url()).openConnection();
			try {
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					return null;
				}
				return readAll(connection.getInputStream());
			} finally {
				connection.disconnect();
			}
		}
		if (resolver != null) {
			InputStream in = resolver.openInputStream(uri);
			return in == null ? null : readAll(in);
		}
		return readAll(assets.open(assetPath));
	}

	private static byte[] readAll(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}

	@Override
	public String toString() {
		return title;
	}
}
