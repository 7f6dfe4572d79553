/*
 * Decodes an image file off the main thread, scales and rotates it, and rewrites it as a JPEG
 * small enough to upload. The pixel size is measured first, a power-of-two subsample is chosen
 * from it, and the image is decoded and turned by the degree BitmapUtils.readPictureDegree
 * reports. The JPEG goes to the app's external cache with quality stepped down from 30 until the
 * file is at most 500 KiB. The path and the decoded size of the written file reach the listener on
 * the main thread through onPostExecute. The bitmaps are kept behind weak references that finalize
 * recycles.
 */
package com.jalritec.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.jalritec.ychmusic.MusicApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;

import net.bither.util.NativeUtil;

/**
 * Takes a single Uri whose path names a local image file and produces a CompressBean; run it
 * through execute so doInBackground and onPostExecute get their usual threads.
 */
public class BitmapCompressTask extends AsyncTask<Uri, Void, BitmapCompressTask.CompressBean> {
    /**
     * Callback that receives the compressed file's details on the main thread.
     */
    public interface CompressListener {
        void onResult(CompressBean result);
    }

    private final CompressListener listener;
    /**
     * Last bitmap made, first the rotated one and then each re-decode of the written file;
     * finalize recycles it.
     */
    WeakReference<Bitmap> bitmap;
    /**
     * Subsampled bitmap before rotation; finalize recycles it as well.
     */
    WeakReference<Bitmap> oldbitmap;

    public BitmapCompressTask(CompressListener l) {
        super();
        this.listener = l;
    }


    @Override
    protected CompressBean doInBackground(Uri... params) {
        // Only the first Uri is used; any further arguments are ignored.
        Uri uri = params[0];

        BitmapFactory.Options opts = new BitmapFactory.Options();
        // A bounds-only decode fills outWidth and outHeight without allocating pixels, so the
        // scale can be chosen before the real decode.
        opts.inJustDecodeBounds = true;

        System.gc();
        oldbitmap = new WeakReference<Bitmap>(BitmapFactory.decodeFile(uri.getPath(),opts));

        int degree = BitmapUtils.readPictureDegree(uri.getPath());
        // Determine how much to scale down the image
        int REQUIRED_SIZE = 1200;

        // Find the correct scale value. It should be the power of 2.
        int width_tmp = opts.outWidth, height_tmp = opts.outHeight;
        // Doubles the subsample while both halved sides stay at least 1200. Example: for
        // 4000x3000, 2000 and 1500 pass, so scale becomes 2; at scale 2 the next check gives 1000,
        // so the loop stops and the decode is 2000x1500. A side already under 2400, or a zero
        // size, leaves scale at 1.
        int scale = 1;
        while (true) {
            if (width_tmp / scale / 2 < REQUIRED_SIZE
                    || height_tmp / scale / 2 < REQUIRED_SIZE) {
                break;
            }
            scale *= 2;
        }

        opts.inJustDecodeBounds = false;
        opts.inSampleSize = scale;
        opts.inPurgeable = true;
        // the bitmap worked on is held here too: the weak references alone may be cleared by the
        // collector at any moment, before it is compressed or measured
        Bitmap held = BitmapFactory.decodeFile(uri.getPath(),opts);
        oldbitmap = new WeakReference<Bitmap>(held);

        // The rotated bitmap replaces held, so the rotated image is the one compressed.
        bitmap = new WeakReference<Bitmap>(held = BitmapUtils.rotaingImageView(degree,held));

        // Each pass lowers quality by one, so the loop makes at most 31 attempts (30 down to 0).
        int quality = 30;
        // Names the output after the current time in milliseconds inside the external cache
        // directory.
        File targetFile = new File(MusicApplication.shareInstance().getExternalCacheDir(), System.currentTimeMillis() + ".jpg");
        do {
            try {
                FileOutputStream out = null;
                try {
                    // The native compressor is tried first; any exception from it falls back to
                    // Bitmap.compress into a stream opened on the same file.
                    NativeUtil.compressBitmap(held,quality,targetFile.getAbsolutePath(),false);
                }
                catch (Exception e) {
                    try {
                        out = new FileOutputStream(targetFile);
                    } catch (FileNotFoundException e1) {
                        e1.printStackTrace();
                    }
                    held.compress(Bitmap.CompressFormat.JPEG, quality, out);
                }
                finally {
                    // The stream exists only on the fallback path, and it is closed before the
                    // file is measured and decoded.
                    if (out != null) {
                        out.close();
                    }
                }
                // Re-decodes what was written so the width and height reported come from the file
                // itself, not from the in-memory bitmap.
                bitmap = new WeakReference<Bitmap>(held = BitmapFactory.decodeFile(targetFile.getAbsolutePath()));
                // 500 * 1024 = 512000 bytes; a file at or below that ends the loop, otherwise the
                // next pass uses a quality one lower.
                if (getFileSize(targetFile) <= (500 * 1024)) {
                    break;
                }
                quality--;
            } catch (Exception ex) {
                ex.printStackTrace();
                break;
            }

        } while (quality >= 0);

        CompressBean bean = new CompressBean();
        bean.path = targetFile.getPath();
        // The size comes from the last bitmap decoded from the written file.
        bean.width = held.getWidth();
        bean.height = held.getHeight();
        return bean;
    }

    /**
     * Reads the size through available() on a fresh stream. A missing file is created empty and
     * reported as 0 bytes, which the caller's 500 KiB check accepts.
     */
    private static long getFileSize(File file) throws Exception {
        long size = 0;
        if (file.exists()) {
            FileInputStream fis = null;
            fis = new FileInputStream(file);
            size = fis.available();
            fis.close();
        } else {
            file.createNewFile();
            Log.e("获取文件大小", "文件不存在!");
        }
        return size;
    }




    /**
     * Result passed to the listener: the output file path and the pixel size decoded from it.
     */
    public static class CompressBean {
        public String path;
        public int width;
        public int height;

        @Override
        protected void finalize() throws Throwable {
            super.finalize();

        }
    }

    /**
     * Runs on the main thread after doInBackground; a null listener just drops the result.
     */
    @Override
    protected void onPostExecute(CompressBean compressBean) {
        super.onPostExecute(compressBean);
        if(listener != null){
            listener.onResult(compressBean);
        }
    }

    /**
     * Recycles both referenced bitmaps when the task is collected, freeing their pixel memory.
     */
    @Override
    protected void finalize() throws Throwable {
        if (bitmap != null) {
            bitmap.get().recycle();
            bitmap = null;
        }
        if (oldbitmap != null) {
            oldbitmap.get().recycle();
            oldbitmap = null;
        }
        super.finalize();
    }
}
