package com.jalritec.pianolearn.util;

import java.util.regex.Pattern;

/**
 * Checks what the user types on the login and sign-up screens.
 */
public class VerifyString {
	/** Nickname: 2 to 16 letters, digits, underscores or Chinese characters. */
	private static final Pattern NAME = Pattern
			.compile("^[\\u4e00-\\u9fa5A-Za-z0-9_]{2,16}$");
	/** E-mail address: a local part, "@", and a domain with at least one dot. */
	private static final Pattern EMAIL = Pattern
			.compile("^[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)+$");
	/** Password: 6 to 16 letters, digits or underscores. */
	private static final Pattern CODE = Pattern.compile("^[A-Za-z0-9_]{6,16}$");

	private VerifyString() {
	}

	public static boolean isNameString(String text) {
		return text != null && NAME.matcher(text).matches();
	}

	public static boolean isEmailString(String text) {
		return text != null && EMAIL.matcher(text).matches();
	}

	public static boolean isCodeString(String text) {
		return text != null && CODE.matcher(text).matches();
	}
}
