/*
 * Stand-in for the WiYun engine's TargetSelector: a target object, a selector naming one of its
 * methods ("name" for no parameters, or "name(type,type)" with Java type names such as float,
 * int, Object, String) and the arguments to call it with. invoke() calls it by reflection.
 */
package com.wiyun.engine.utils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class TargetSelector {

	private final Object target;
	private final String selector;
	private final Object[] args;

	public TargetSelector(Object target, String selector, Object[] args) {
		this.target = target;
		this.selector = selector;
		this.args = args;
	}

	public String getSelector() {
		return selector;
	}

	/** Calls the selector with the arguments given at construction. */
	public void invoke() {
		invoke(args);
	}

	/** Calls the selector with these arguments (for a timer, the elapsed seconds). */
	public void invoke(Object[] values) {
		Object[] callArgs = values == null ? new Object[0] : values;
		Method method = resolve();
		try {
			method.invoke(target, method.getParameterTypes().length == 0 ? new Object[0] : callArgs);
		} catch (InvocationTargetException e) {
			Throwable cause = e.getCause();
			if (cause instanceof RuntimeException) {
				throw (RuntimeException) cause;
			}
			if (cause instanceof Error) {
				throw (Error) cause;
			}
			throw new RuntimeException(cause);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	private Method resolve() {
		String name = selector.trim();
		Class<?>[] types = null;
		int open = name.indexOf('(');
		if (open >= 0) {
			String list = name.substring(open + 1, name.lastIndexOf(')')).trim();
			name = name.substring(0, open).trim();
			String[] parts = list.isEmpty() ? new String[0] : list.split(",");
			types = new Class<?>[parts.length];
			for (int i = 0; i < parts.length; i++) {
				types[i] = typeOf(parts[i].trim());
			}
		}
		for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
			for (Method m : c.getDeclaredMethods()) {
				if (!m.getName().equals(name)) {
					continue;
				}
				if (types == null ? m.getParameterTypes().length == 0
						: java.util.Arrays.equals(m.getParameterTypes(), types)) {
					m.setAccessible(true);
					return m;
				}
			}
		}
		throw new IllegalArgumentException("no method " + selector + " in " + target.getClass().getName());
	}

	private static Class<?> typeOf(String name) {
		switch (name) {
		case "float":
			return float.class;
		case "int":
			return int.class;
		case "long":
			return long.class;
		case "double":
			return double.class;
		case "boolean":
			return boolean.class;
		case "short":
			return short.class;
		case "byte":
			return byte.class;
		case "char":
			return char.class;
		default:
			try {
				return Class.forName(name.contains(".") ? name : "java.lang." + name);
			} catch (ClassNotFoundException e) {
				throw new IllegalArgumentException("unknown type " + name + " in selector", e);
			}
		}
	}
}
