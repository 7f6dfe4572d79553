package com.renrorel;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Turns a JSON array of objects into beans: each field of the bean takes the value under the key
 * of the same name, converted to the field's type. Missing or null keys leave the field as it is.
 */
public class JSONPARAS {

	private JSONPARAS() {
	}

	public static <T> List<T> getViews(Class<T> clazz, JSONArray array)
			throws InstantiationException, IllegalAccessException {
		List<T> list = new ArrayList<T>();
		for (int i = 0; i < array.length(); i++) {
			JSONObject item = array.optJSONObject(i);
			if (item != null) {
				list.add(getView(clazz, item));
			}
		}
		return list;
	}

	private static <T> T getView(Class<T> clazz, JSONObject json)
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
				Object raw = json.opt(name);
				Class<?> type = field.getType();
				Object value;
				if (type == String.class) {
					value = raw.toString();
				} else if (type == boolean.class || type == Boolean.class) {
					value = raw instanceof Number ? ((Number) raw).intValue() != 0
							: Boolean.parseBoolean(raw.toString());
				} else if (type == int.class || type == Integer.class) {
					value = (int) json.optLong(name);
				} else if (type == long.class || type == Long.class) {
					value = json.optLong(name);
				} else if (type == double.class || type == Double.class) {
					value = json.optDouble(name);
				} else if (type.isInstance(raw)) {
					value = raw;
				} else {
					continue;
				}
				field.setAccessible(true);
				field.set(obj, value);
			}
		}
		return obj;
	}
}
