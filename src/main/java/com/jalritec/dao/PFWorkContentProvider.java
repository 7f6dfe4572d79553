/*
 * Serves the work and qupu tables of the SQLite database piano.db through a ContentProvider. The
 * last segment of the URI picks the table, and DatabaseHelper creates or migrates the schema. Each
 * write gets the writable database, runs the operation, throws SQLException when no row is
 * affected, and otherwise notifies observers of the URI. Query cursors watch that same URI.
 */
package com.jalritec.dao;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.hisun.phone.core.voice.util.Log4Util;

public class PFWorkContentProvider extends ContentProvider {
	private static final String TAG = "MyContentProvider";
	private static final String DATABASE_NAME = "piano.db";
	/**
	 * Existing databases below this version go through onUpgrade, whose steps are keyed to
	 * versions below it.
	 */
	private static final int DATABASE_VERSION = 7;

	private DatabaseHelper dbHelper;
	/**
	 * Reassigned by every write call rather than held open from onCreate.
	 */
	private SQLiteDatabase sqlDB;

	private static final String TABLE_WORK = "work";

	private static final String TABLE_QUPU = "qupu";

	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("Create table IF NOT EXISTS " + TABLE_WORK + "( " + BaseColumns._ID
					+ " INTEGER PRIMARY KEY AUTOINCREMENT, " + PFWork.Work.NAME + " TEXT, "
					+ PFWork.Work.WAV_PATH + " TEXT, " + PFWork.Work.XML_PATH + " TEXT, "
					+ PFWork.Work.USER_ID + " INTEGER, " + PFWork.Work.DATECREATED
					+ " TEXT, " + PFWork.Work.DURATION
					+ " INTEGER, " + PFWork.Work.INSTRUMENT + " TEXT, "
					+ PFWork.Work.STAVETYPE + " TEXT);");
			db.execSQL("Create table IF NOT EXISTS " + TABLE_QUPU + "( " + BaseColumns._ID
					+ " INTEGER PRIMARY KEY AUTOINCREMENT, " + PFQupu.Qupu.name
					+ " TEXT, " + PFQupu.Qupu.singer + " TEXT, "
					+ PFQupu.Qupu.composition + " TEXT, " + PFQupu.Qupu.lyrics
					+ " TEXT, " + PFQupu.Qupu.pu_file_type + " TEXT,"
					+PFQupu.Qupu.pu_files +" TEXT, "
					+ PFQupu.Qupu.origin + " TEXT, "
					+ PFQupu.Qupu.origin_url + " TEXT, "
					+ PFQupu.Qupu.shareUrl + " TEXT,"
					+ PFQupu.Qupu.is_downloaded + " INTEGER, "
					+ PFQupu.Qupu.USER_ID + " INTEGER, "
					+ PFQupu.Qupu.DATECREATED + " INTEGER);");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Each block tests oldVersion on its own, so older databases run every later step in
			// order. A version 2 database gets DATECREATED, then DURATION and INSTRUMENT, then
			// STAVETYPE, and finally the qupu table.
			if (oldVersion < 3) {
				alterTable(db, TABLE_WORK, PFWork.Work.DATECREATED, "TEXT", null);
			}
			if (oldVersion < 4) {
				alterTable(db, TABLE_WORK, PFWork.Work.DURATION, "INTEGER", null);
				alterTable(db, TABLE_WORK, PFWork.Work.INSTRUMENT, "TEXT", null);
			}
			if (oldVersion < 5) {
				alterTable(db, TABLE_WORK, PFWork.Work.STAVETYPE, "TEXT", null);
			}
			// The else branch drops the work table, losing its rows, and rebuilds it through
			// onCreate. qupu survives because onCreate uses IF NOT EXISTS.
			if (oldVersion < 7) {
				db.execSQL("Create table IF NOT EXISTS " + TABLE_QUPU + "( " + BaseColumns._ID
						+ " INTEGER PRIMARY KEY AUTOINCREMENT, " + PFQupu.Qupu.name
						+ " TEXT, " + PFQupu.Qupu.singer + " TEXT, "
						+ PFQupu.Qupu.composition + " TEXT, " + PFQupu.Qupu.lyrics
						+ " TEXT, " + PFQupu.Qupu.pu_file_type + " TEXT,"
						+PFQupu.Qupu.pu_files +" TEXT, "
						+ PFQupu.Qupu.origin + " TEXT, "
						+ PFQupu.Qupu.origin_url + " TEXT, "
						+ PFQupu.Qupu.shareUrl + " TEXT,"
						+ PFQupu.Qupu.is_downloaded + " INTEGER, "
						+ PFQupu.Qupu.USER_ID + " INTEGER, "
						+ PFQupu.Qupu.DATECREATED + " INTEGER);");
			} else if (oldVersion != newVersion) {
				db.execSQL("DROP TABLE IF EXISTS " + TABLE_WORK);
				onCreate(db);
			}
		}

		@Override
		public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Only work is dropped and recreated here; qupu and its rows are kept.
			if (oldVersion != newVersion) {
				db.execSQL("DROP TABLE IF EXISTS " + TABLE_WORK);
				onCreate(db);
			}
		}

		/**
		 * A default clause is added only when defVal is non-empty. Exceptions are printed and
		 * swallowed, so a failing ALTER, such as one for a column that already exists, does not
		 * abort the rest of the upgrade.
		 */
		private void alterTable(SQLiteDatabase db, String table, String column, String type,
				String defVal) {
			try {
				String alterSql;
				if (defVal == null || defVal.equals("")) {
					alterSql = "alter table " + table + " add " + column + " " + type;
				} else {
					alterSql = "alter table " + table + " add " + column + " " + type + " default "
							+ defVal;
				}
				Log4Util.v(TAG + ":" + alterSql);
				db.execSQL(alterSql);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		sqlDB = dbHelper.getWritableDatabase();
		// The value is the number of deleted rows. Deleting nothing counts as failure and throws
		// before any notification.
		int rowId = sqlDB.delete(getTableName(uri), selection, selectionArgs);
		if (rowId <= 0) {
			throw new SQLException("Failed to delete row into " + uri);
		}

		getContext().getContentResolver().notifyChange(uri, null);
		return rowId;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		sqlDB = dbHelper.getWritableDatabase();
		// insert returns -1 on failure, which this check turns into an exception.
		long rowId = sqlDB.insert(getTableName(uri), "", values);
		if (rowId <= 0) {
			throw new SQLException("Failed to insert row into " + uri);
		}

		uri = ContentUris.appendId(uri.buildUpon(), rowId).build();
		getContext().getContentResolver().notifyChange(uri, null);
		return uri;
	}

	@Override
	public boolean onCreate() {
		dbHelper = new DatabaseHelper(getContext());
		// The helper just created cannot be null, so this always reports success. The database
		// itself is opened on the first get...Database call.
		return (dbHelper == null) ? false : true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

		SQLiteDatabase db = dbHelper.getReadableDatabase();
		qb.setTables(getTableName(uri));

		Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
		// Lets cursor observers refresh when notifyChange fires for this URI.
		c.setNotificationUri(getContext().getContentResolver(), uri);

		return c;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		sqlDB = dbHelper.getWritableDatabase();
		// The value is the number of updated rows. Zero throws, even when the selection simply
		// matched nothing.
		int rowId = sqlDB.update(getTableName(uri), values, selection, selectionArgs);
		if (rowId <= 0) {
			throw new SQLException("Failed to insert row into " + uri);
		}

		getContext().getContentResolver().notifyChange(uri, null);
		return rowId;
	}

	/** 以uri的最后一段作为表名，缺省为work表 */
	private String getTableName(Uri uri) {
		String tableName = TABLE_WORK;

		String lastSegment = uri.getLastPathSegment();
		if (!TextUtils.isEmpty(lastSegment)) {
			if (TABLE_WORK.equals(lastSegment) || TABLE_QUPU.equals(lastSegment)) {
				tableName = lastSegment;
			} else {
				throw new IllegalArgumentException("Unknown URI " + uri);
			}
		}

		return tableName;
	}
}
