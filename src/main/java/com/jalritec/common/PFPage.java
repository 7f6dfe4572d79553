/*
 * Holds paging state for a list: a page counter, the timestamp of the first page, a fixed page
 * size and the accumulated items. Items can be cached as Gson JSON in the "PFPage"
 * SharedPreferences file, keyed by tag plus AppConstants.PLATFORM_ACCOUNT_BASE_URL. Callers reset
 * with fresh or clear before reloading, then call step after each loaded page.
 */
package com.jalritec.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jalritec.config.AppConstants;
import com.jalritec.ychmusic.MusicApplication;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class PFPage<E> {
	public static final String loadRequestTag = "loadRequestTag";
	public static final String cancelRequestTag = "cancelRequestTag";
	public static final String freshRequestTag = "freshRequestTag";
	public static final String renewalRequestTag = "renewalRequestTag";
	public static final String acceptRequestTag = "acceptRequestTag";
	public static final String payRequestTag = "payRequestTag";
	public static final String gradeRequestTag = "gradeRequestTag";
	public static final String fourthRequestTag = "fourthRequestTag";
	public static final String otherRequestTag = "otherRequestTag";

	public int page;
	public long time;
	public int totalPage;
	public final int size;
	public ArrayList<E> dataArray;
	public String tag;

	public PFPage() {
		// The defaults are page 0, 20 items per page and no timestamp.
		this(0, 20, 0l);
	}

	public PFPage(int page, int size, long time) {
		this.page = page;
		this.size = size;
		this.time = time;
		this.dataArray = new ArrayList<E>();
	}

	public void fresh() {
		page = 0;
		time = 0l;
	}

	/**
	 * fresh alone keeps the loaded items, while clear also discards them by replacing the list.
	 */
	public void clear() {
		fresh();
		this.dataArray = new ArrayList<E>();
	}

	/**
	 * time is captured only on the first step after a reset, so later pages keep using the first
	 * page's timestamp.
	 */
	public void step(long t) {
		page++;
		if (time == 0)
			time = t;
	}

	/**
	 * True only before any step has run and while no items are held.
	 */
	public boolean isEmpty() {
		return (page == 0 && dataArray.size() == 0);
	}

	public void end() {
	}

	/**
	 * When nothing is stored under the key, the current dataArray is left unchanged. type must
	 * describe a list that can be assigned to ArrayList<E>.
	 */
	public void loadCache(final Type type, String tag) {
		SharedPreferences sp = MusicApplication.shareInstance().getSharedPreferences("PFPage",
				Context.MODE_PRIVATE);
		Gson gson = new Gson();
		final String string = sp.getString(tag + AppConstants.PLATFORM_ACCOUNT_BASE_URL, "");
		if (!TextUtils.isEmpty(string)) {
			dataArray = gson.fromJson(string, type);
		}
		Log.i("Tag", "");
	}

	public void saveCache(String tag) {
		if (dataArray != null) {
			SharedPreferences sp = MusicApplication.shareInstance().getSharedPreferences("PFPage",
					Context.MODE_PRIVATE);
			Gson gson = new Gson();
			final String ojsString = gson.toJson(dataArray, (new TypeToken<List<E>>() {
			}).getType());
			// commit writes synchronously on the calling thread.
			sp.edit().putString(tag + AppConstants.PLATFORM_ACCOUNT_BASE_URL, ojsString).commit();
		}
	}
	
	/**
	 * Clears the entries for every tag in the shared file, not only one page's cache.
	 */
	public static void empty() {
		SharedPreferences sp = MusicApplication.shareInstance().getSharedPreferences("PFPage",
				Context.MODE_PRIVATE);
		sp.edit().clear().commit();
	}
}
