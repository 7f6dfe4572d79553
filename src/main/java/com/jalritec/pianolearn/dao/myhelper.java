package com.jalritec.pianolearn.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Open helper for a database that ships ready-made in the assets under the database's own
 * name. createDataBase() copies it into the app's database folder the first time; the tables
 * come with the copied file, so onCreate has nothing to build.
 */
public class myhelper extends SQLiteOpenHelper {
	private final Context context;
	private final String name;

	public myhelper(Context context, String name,
			SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
		this.context = context;
		this.name = name;
	}

	/**
	 * Copies the database from the assets unless it is already in place. Throws IOException when
	 * the asset cannot be read or the copy cannot be written.
	 */
	public void createDataBase() throws IOException {
		File target = context.getDatabasePath(name);
		if (target.exists()) {
			return;
		}
		File folder = target.getParentFile();
		if (folder != null && !folder.exists()) {
			folder.mkdirs();
		}
		InputStream in = context.getAssets().open(name);
		OutputStream out;
		try {
			out = new FileOutputStream(target);
		} catch (IOException e) {
			in.close();
			throw e;
		}
		boolean done = false;
		try {
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
			out.close();
			done = true;
		} finally {
			if (!done) {
				target.delete();
			}
			in.close();
			out.close();
		}
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
