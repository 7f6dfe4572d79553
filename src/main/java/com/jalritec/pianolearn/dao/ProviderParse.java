/*
 * Maps ContentProvider cursor rows to Java objects through reflection. getViews queries a uri
 * through the ContentResolver. For a bean class it builds one object per row with getView, which
 * matches each column name to a declared field and picks the cursor getter from that field's type
 * as classified by JSONPARAS.MyType. For a boxed number, Boolean or String class it collects the
 * first column of each row instead. getContentValues goes the other way, putting each declared
 * field under its own name.
 */
package com.jalritec.pianolearn.dao;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.jalritec.pianolearn.json.JSONPARAS;
import com.jalritec.pianolearn.util.DateDifferent;
import com.jalritec.pianolearn.util.TextUtil;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ProviderParse {
	@SuppressWarnings("unchecked")
	public static <T> T getView(Class<T> clazz, Cursor cursor)
			throws InstantiationException, IllegalAccessException {
		// newInstance needs a no-argument constructor that can be reached. Otherwise the
		// InstantiationException or IllegalAccessException goes to the caller.
		T obj = clazz.newInstance();

		Field field = null;
		String[] columnNames = cursor.getColumnNames();
		Object value = null;
		for (int i = 0; i < columnNames.length; i++) {
			String name = columnNames[i];
			try {
				field = clazz.getDeclaredField(name);
			} catch (Exception e) {
			}
			Class<?> cz = field.getType();
			switch (JSONPARAS.MyType.getValue(cz.getSimpleName())) {
			case Long:
				value = cursor.getLong(cursor.getColumnIndex(name));
				break;
			case Integer:
				value = cursor.getInt(cursor.getColumnIndex(name));
				break;
			case Boolean:
				// Booleans are stored as integers: only 1 reads as true, and any other value reads
				// as false.
				value = cursor.getInt(cursor.getColumnIndex(name)) == 1;
				break;
			case Double:
				value = cursor.getDouble(cursor.getColumnIndex(name));
				break;
			case String:
				// Strings are passed through TextUtil.HtmlFliterReverse before they are assigned.
				value = TextUtil.HtmlFliterReverse(cursor.getString(cursor
						.getColumnIndex(name)));
				break;
			case Date:
				long date = cursor.getLong(cursor.getColumnIndex(name));
				// A long of 0 means the column holds a date string, which coverStringToDate
				// parses. Any other long is treated as a timestamp and converted by getDateAsGMT8.
				value = 0 == date ? DateDifferent.coverStringToDate(cursor
						.getString(cursor.getColumnIndex(name))) : DateDifferent
						.getDateAsGMT8(date);
				break;
			default:
				break;
			}

			try {
				// setAccessible lets private fields be written. A failed set is swallowed, so that
				// field keeps its constructor value.
				field.setAccessible(true);
				field.set(obj, value);
			} catch (Exception e) {
			}

		}

		return obj;
	}

	public static <T> List<T> getViews(Context context, Class<T> clazz, Uri uri)
			throws InstantiationException, IllegalAccessException {
		// Queries with no selection, no arguments and the provider's default sort order.
		return getViews(context, clazz, uri, null, null, null);
	}

	/**
	 * For a bean class each declared field name becomes a projected column, so every declared field
	 * must exist as a column; a boxed type or String asks for the uri's own columns and reads the
	 * first. Returns null, not an empty list, when the query has no rows.
	 */
	public static <T> List<T> getViews(Context context, Class<T> clazz,
			Uri uri, String selection, String[] selectionArgs, String order)
			throws InstantiationException, IllegalAccessException {
		List<T> list = null;
		Field[] fs = clazz.getDeclaredFields();
		String[] projection = new String[fs.length];
		for (int i = 0; i < projection.length; i++) {
			projection[i] = fs[i].getName();
		}
		ContentResolver resolver = context.getContentResolver();
		// The field-name projection is sent only when the class classifies as Default (a bean).
		// For other types the projection is null, so every column comes back and only column 0 is
		// read.
		Cursor cursor = resolver.query(uri, JSONPARAS.MyType.getValue(clazz.getSimpleName())
				== JSONPARAS.MyType.Default ? projection : null, selection,
				selectionArgs, order);
		// The finally block closes the cursor even when getView or a cast throws partway through
		// the rows.
		try {
		int len = cursor.getCount();
		if (len > 0) {
			list = new ArrayList<T>();
			Object object = null;
			switch (JSONPARAS.MyType.getValue(clazz.getSimpleName())) {
			case Default:
				// A fresh cursor sits before the first row, so each moveToNext visits every row
				// exactly once.
				while (cursor.moveToNext()) {
					list.add(getView(clazz, cursor));
				}
				break;
			case Long:
				while (cursor.moveToNext()) {
					object = cursor.getLong(0);
					if (null != object && object != JSONObject.NULL) {
						list.add(clazz.cast(object));
					}
				}
				break;
			case Integer:
				while (cursor.moveToNext()) {
					object = cursor.getInt(0);
					if (null != object && object != JSONObject.NULL) {
						list.add(clazz.cast(object));
					}
				}
				break;
			case Boolean:
				while (cursor.moveToNext()) {
					object = cursor.getInt(0) == 1;
					if (null != object && object != JSONObject.NULL) {
						list.add(clazz.cast(object));
					}
				}
				break;
			case Double:
				while (cursor.moveToNext()) {
					object = cursor.getDouble(0);
					if (null != object && object != JSONObject.NULL) {
						list.add(clazz.cast(object));
					}
				}
				break;
			case String:
				while (cursor.moveToNext()) {
					object = cursor.getString(0);
					if (null != object && object != JSONObject.NULL) {
						list.add(clazz.cast(object));
					}
				}
				break;
			default:
				break;
			}
		}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return list;
	}

	public static <T> ContentValues getContentValues(Class<T> clazz, T t) {
		ContentValues values = new ContentValues();
		// Keys are the declared field names, the same names getView looks up as columns.
		Field[] fields = clazz.getDeclaredFields();
		String pro = null;
		Object value = null;
		for (int i = 0; i < fields.length; i++) {
			pro = fields[i].getName();
			try {
				value = fields[i].get(t);
			} catch (IllegalArgumentException e1) {
				e1.printStackTrace();
			} catch (IllegalAccessException e1) {
				e1.printStackTrace();
			}
			// Each value is cast to String. A field holding any other non-null type makes this
			// cast throw ClassCastException.
			values.put(pro, (String) value);
		}

		return values;
	}
}
