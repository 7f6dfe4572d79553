package com.almefen.demo.tools;

import com.almefen.demo.sqlite.CCPSqliteManager;
import com.almefen.demo.ui.CCPHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Helpers of the IM part.
 */
public class CCPUtil {

	/** Now as "yyyy-MM-dd HH:mm:ss", the text the IM store dates and sorts messages by. */
	public static String getDateCreate() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
	}

	/**
	 * Leaves the IM session: the IM device of the account is dropped and the account's message
	 * database closed; both are opened again on next use.
	 */
	public static void exitCCPDemo() {
		CCPHelper.getInstance().release();
		CCPSqliteManager.getInstance().destroy();
	}
}
