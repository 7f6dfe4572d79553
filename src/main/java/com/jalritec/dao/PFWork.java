/*
 * Names the columns and content URI of the "work" table in piano.db. BaseColumns adds _ID, and
 * "work" is also the provider's default table.
 */
package com.jalritec.dao;

import android.net.Uri;
import android.provider.BaseColumns;

public class PFWork {
	public static final class Work implements BaseColumns {
		public static final Uri CONTENT_URI = Uri.parse("content://dao.piano/work");
		/** 文件命名 */
		public static final String NAME = "NAME";
		/** mp3/wav文件路径 */
		public static final String WAV_PATH = "WAV_PATH";
		/** xml文件路径 */
		public static final String XML_PATH = "XML_PATH";
		/** 用户 */
		public static final String USER_ID = "USER_ID";
		/** 保存时间 */
		public static final String DATECREATED = "DATECREATED";
		/** 时长 */
		public static final String DURATION = "DURATION";
		/** 乐器 */
		public static final String INSTRUMENT = "INSTRUMENT";
		/** 乐谱类型 */
		public static final String STAVETYPE = "STAVETYPE";

	}
}
