/*
 * Names the columns and content URI of the "qupu" table that PFWorkContentProvider serves under
 * the dao.piano authority. BaseColumns supplies the _ID key column, and the provider picks this
 * table because "qupu" is the URI's last path segment.
 */
package com.jalritec.dao;

import android.net.Uri;
import android.provider.BaseColumns;

public class PFQupu {
	public static final class Qupu implements BaseColumns {
		public static final Uri CONTENT_URI = Uri.parse("content://dao.piano/qupu");
		/** 乐谱名称 */
		public static final String name = "name";
		/** 乐谱歌手 */
		public static final String singer = "singer";
		/** 乐曲作者 */
		public static final String composition = "composition";
		/** 歌词作者 */
		public static final String lyrics = "lyrics";
		/** 乐谱原始文件名 */
		public static final String origin = "origin";
		/** 乐谱原始下载地址 */
		public static final String origin_url = "origin_url";
		/** 乐谱文件类型 */
		public static final String pu_file_type = "pu_file_type";
		/** 乐谱创建时间 */
		public static final String DATECREATED = "DATECREATED";
		/** 乐谱分享资源地址 */
		public static final String shareUrl = "shareUrl";
		/** 乐谱是否已经下载 */
		public static final String is_downloaded = "is_downloaded";
		/** 乐谱的主人 */
		public static final String USER_ID = "USER_ID";
		/** pu file集合*/
		public static final String pu_files = "pu_files";
	}
}
