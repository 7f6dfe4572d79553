package com.jalritec.pianolearn.json;

import com.jalritec.pianolearn.util.DateDifferent;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fills beans from JSON by reflection: every field of the bean (its own and inherited) takes the
 * value under the key of the same name, converted after the field's type. Keys that are missing
 * or null leave the field as it is.
 */
public class JSONPARAS {

	/** How a value is read, chosen from the simple name of a field's (or a class's) type. */
	public enum MyType {
		Long, Integer, Float, Double, Boolean, String, Date, Default;

		/**
		 * Maps a simple type name to its kind; primitives map like their wrappers ("int" is
		 * Integer, "long" is Long). Any other name is Default.
		 */
		public static MyType getValue(String simpleName) {
			if ("int".equals(simpleName)) {
				return Integer;
			}
			for (MyType type : values()) {
				if (type != Default && type.name().equalsIgnoreCase(simpleName)) {
					return type;
				}
			}
			return Default;
		}
	}

	private JSONPARAS() {
	}

	/** One bean per element of the array; a null array gives an empty list. */
	public static <T> List<T> getViews(Class<T> clazz, JSONArray array)
			throws InstantiationException, IllegalAccessException {
		List<T> list = new ArrayList<T>();
		if (array == null) {
			return list;
		}
		for (int i = 0; i < array.length(); i++) {
			JSONObject item = array.optJSONObject(i);
			if (item != null) {
				list.add(getView(clazz, item));
			}
		}
		return list;
	}

	/** A new bean whose fields hold the object's values. */
	public static <T> T getView(Class<T> clazz, JSONObject json)
			throws InstantiationException, IllegalAccessException {
		T obj = clazz.newInstance();
		for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
			for (Field field : c.getDeclaredFields()) {
				if (Modifier.isStatic(field.getModifiers()) || field.isSynthetic()) {
					continue;
				}
				String name = field.getName();
				if (!json.has(name) || json.isNull(name)) {
					continue;
				}
				Object value;
				try {
					value = read(json, name, field.getType());
				} catch (JSONException e) {
					// A value of the wrong kind leaves the field unset.
					continue;
				}
				if (value == null) {
					continue;
				}
				field.setAccessible(true);
				try {
					field.set(obj, value);
				} catch (IllegalArgumentException e) {
					// A Default value that does not fit the field is skipped.
				}
			}
		}
		return obj;
	}

	private static Object read(JSONObject json, String name, Class<?> type)
			throws JSONException {
		switch (MyType.getValue(type.getSimpleName())) {
		case Long:
			return json.getLong(name);
		case Integer:
			return json.getInt(name);
		case Float:
			return (float) json.getDouble(name);
		case Double:
			return json.getDouble(name);
		case Boolean:
			Object raw = json.get(name);
			if (raw instanceof Number) {
				return ((Number) raw).intValue() != 0;
			}
			return json.getBoolean(name);
		case String:
			return json.getString(name);
		case Date:
			Object date = json.get(name);
			if (date instanceof Number) {
				return DateDifferent.getDateAsGMT8(((Number) date).longValue());
			}
			return DateDifferent.coverStringToDate(date.toString());
		default:
			return json.get(name);
		}
	}
}
