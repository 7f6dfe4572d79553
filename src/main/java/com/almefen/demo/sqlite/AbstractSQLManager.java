package com.almefen.demo.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.jalritec.api.AccountInfoManager;
import com.jalritec.ychmusic.MusicApplication;

/**
 * Opens the IM database of the current voip account (each account has its own file) and creates
 * its tables: im_message (chat messages), im_group_info (groups), im_group_notice (group notices)
 * and im_contactinfo (nickname and portrait of each voip account or group). When the logged-in
 * account changes, the next sqliteDB() call opens that account's database.
 */
public abstract class AbstractSQLManager {

	private static final int DATABASE_VERSION = 1;

	private DatabaseHelper mHelper;
	private SQLiteDatabase mDatabase;
	private String mAccount;

	protected AbstractSQLManager() {
		open(currentAccount());
	}

	/** The database of the current account. */
	protected synchronized SQLiteDatabase sqliteDB() {
		String account = currentAccount();
		if (mDatabase == null || !account.equals(mAccount)) {
			close();
			open(account);
		}
		return mDatabase;
	}

	/** Closes the database; the manager is dropped (release) and the next one opens it anew. */
	public synchronized void destroy() {
		close();
		release();
	}

	/** Forgets the manager instance, so the next one opens the database anew. */
	protected abstract void release();

	private void open(String account) {
		mAccount = account;
		mHelper = new DatabaseHelper(MusicApplication.shareInstance(), databaseName(account));
		mDatabase = mHelper.getWritableDatabase();
	}

	private void close() {
		if (mHelper != null) {
			mHelper.close();
		}
		mHelper = null;
		mDatabase = null;
	}

	private static String currentAccount() {
		String account = AccountInfoManager.sharedManager().userRonglianVoipAccount();
		return account == null ? "" : account;
	}

	private static String databaseName(String account) {
		return TextUtils.isEmpty(account) ? "ccp_im.db" : "ccp_im_" + account + ".db";
	}

	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context, String name) {
			super(context, name, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE IF NOT EXISTS im_message ("
					+ "ID INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ "MSGID TEXT, "
					+ "SESSIONID TEXT, "
					+ "MSG_TYPE INTEGER, "
					+ "SENDER TEXT, "
					+ "ISREAD INTEGER, "
					+ "IM_STATE INTEGER, "
					+ "CREATEDATE TEXT, "
					+ "CURDATE TEXT, "
					+ "USERDATA TEXT, "
					+ "MSGCONTENT TEXT, "
					+ "FILEURL TEXT, "
					+ "FILEPATH TEXT, "
					+ "FILEEXT TEXT, "
					+ "DURATION INTEGER)");
			db.execSQL("CREATE TABLE IF NOT EXISTS im_group_info ("
					+ "GROUPID TEXT PRIMARY KEY, "
					+ "NAME TEXT, "
					+ "PERMISSION TEXT, "
					+ "TYPE TEXT, "
					+ "OWNER TEXT, "
					+ "CREATE_DATE TEXT, "
					+ "DECLARED TEXT, "
					+ "COUNT TEXT)");
			db.execSQL("CREATE TABLE IF NOT EXISTS im_group_notice ("
					+ "ID INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ "MSGTYPE INTEGER, "
					+ "VERIFY_MSG TEXT, "
					+ "STATE INTEGER, "
					+ "GROUPID TEXT, "
					+ "WHO TEXT, "
					+ "ISREAD INTEGER, "
					+ "CURDATE TEXT)");
			db.execSQL("CREATE TABLE IF NOT EXISTS im_contactinfo ("
					+ "voip TEXT PRIMARY KEY, "
					+ "userId INTEGER, "
					+ "portrait INTEGER, "
					+ "nickname TEXT, "
					+ "goodat TEXT, "
					+ "declared TEXT)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			onCreate(db);
		}
	}
}
