/*
 * Gives the app one shared access point to the lesson SQLite database: getInstance builds the
 * helper and asks it to create the database, and the static getDb then hands out readable or
 * writable handles from that helper. The helper sits in a static field, so getDb must not run
 * before the first getInstance, or it dereferences null. close releases the helper and drops the
 * singleton, so the next getInstance builds a fresh helper.
 */
package com.jalritec.pianolearn.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.jalritec.pianolearn.dao.myhelper;

import java.io.File;

public class LessonDatabase {

	public static final String DATABASE_NAME = "pianoLesson.sqlite";

	// 数据库版本
	public static final int DATABASE_VERSION = 1;

	private static final String TAG = "TopicDatabase";

	public static class Table {
		public static final String LESSON = "lesson";
		public static final String SONG = "song";
		public static final String TEST = "test";
		public static final String LEARN = "learn";
		public static final String PRACTICE = "practice";
		public static final String SCORE = "score";

	}

	private static LessonDatabase instance = null;

	private static DatabaseHelper mOpenHelper = null;

	private Context mContext = null;

	private LessonDatabase(Context context) {
		mContext = context;
		mOpenHelper = new DatabaseHelper(context);
		try {
			// Any failure while creating the database is swallowed, so construction always
			// completes and the singleton is kept either way.
			mOpenHelper.createDataBase();
		} catch (Exception e) {
		}
	}

	public static synchronized LessonDatabase getInstance(Context context) {
		if (instance == null) {
			instance = new LessonDatabase(context);
		}
		return instance;
	}

	public static synchronized SQLiteDatabase getDb(boolean writeable) {

		SQLiteDatabase db;
		if (writeable)
			db = mOpenHelper.getWritableDatabase();
		else
			db = mOpenHelper.getReadableDatabase();
		return db;
	}

	public class DatabaseHelper extends myhelper {

		public DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version);
		}

		public DatabaseHelper(Context context) {
			this(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public synchronized void close() {
			super.close();
		};

		@Override
		public void onOpen(SQLiteDatabase db) {
			super.onOpen(db);
		}

		/**
		 * Upgrades do nothing here, so raising DATABASE_VERSION leaves existing tables untouched.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}

		private void dropAllTables(SQLiteDatabase db) {
		}
	}

	public synchronized void close() {
		if (instance != null) {
			mOpenHelper.close();
			instance = null;
		}
	}

	/**
	 * Empties the rows of all six tables listed in Table while keeping their schemas; it opens its
	 * own writable handle and does not close it.
	 */
	public synchronized void clearData() {
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		db.execSQL("DELETE FROM learn");
		db.execSQL("DELETE FROM lesson");
		db.execSQL("DELETE FROM practice");
		db.execSQL("DELETE FROM score");
		db.execSQL("DELETE FROM song");
		db.execSQL("DELETE FROM test");
		db.delete("learn", null, null);
		db.delete("lesson", null, null);
		db.delete("practice", null, null);
		db.delete("score", null, null);
		db.delete("song", null, null);
		db.delete("test", null, null);

	}

	@SuppressWarnings("unused")
	private synchronized boolean deleteDatabase() {
		File dbFile = mContext.getDatabasePath(DATABASE_NAME);
		return dbFile.delete();
	}
}
