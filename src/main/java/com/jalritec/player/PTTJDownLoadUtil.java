package com.jalritec.player;

import android.content.Context;
import android.util.Log;

import com.eldetia.robospice.MD5;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Downloads attachments (audio, tone files, score pages) into the app's files directory, under the
 * MD5 of their URL, so a URL always maps to the same local file.
 */
public class PTTJDownLoadUtil {

	private static final String TAG = "PTTJDownLoadUtil";
	private static final int TIMEOUT_MS = 15000;

	private final Context mContext;

	public PTTJDownLoadUtil(Context context) {
		mContext = context;
	}

	/** MD5 of str as 32 lower-case hex digits (the local file name of a URL). */
	public static String MD5Encode(String str) {
		return MD5.encode(str.getBytes(StandardCharsets.UTF_8));
	}

	/** Whether a file exists at path. */
	public static boolean fileexits(String path) {
		return path != null && new File(path).isFile();
	}

	/**
	 * Downloads url into the files directory as fileName, blocking; true once the whole file is
	 * there. The body is written to a temporary file first, so an interrupted download never
	 * leaves a file that fileexits would accept.
	 */
	public boolean downFiletoDecive(String url, String fileName) {
		File target = mContext.getFileStreamPath(fileName);
		File temp = mContext.getFileStreamPath(fileName + ".part");
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(TIMEOUT_MS);
			conn.setReadTimeout(TIMEOUT_MS);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				Log.i(TAG, "download failed " + conn.getResponseCode() + " " + url);
				return false;
			}
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(temp);
			try {
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
				}
			} finally {
				out.close();
				in.close();
			}
			if (target.exists()) {
				target.delete();
			}
			return temp.renameTo(target);
		} catch (IOException e) {
			Log.i(TAG, "download failed " + url, e);
			temp.delete();
			return false;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
