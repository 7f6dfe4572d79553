package com.jalritec.pianolearn.util;

/**
 * Text helpers for values stored with their HTML special characters escaped.
 */
public class TextUtil {

	private TextUtil() {
	}

	/**
	 * Undoes HTML escaping: entities become the characters they stand for again and line break
	 * tags become new lines. "&amp;" is replaced last, so "&amp;lt;" comes back as "&lt;". A null
	 * text stays null.
	 */
	public static String HtmlFliterReverse(String text) {
		if (text == null) {
			return null;
		}
		return text.replace("<br/>", "\n").replace("<br />", "\n")
				.replace("<br>", "\n").replace("&lt;", "<").replace("&gt;", ">")
				.replace("&quot;", "\"").replace("&#39;", "'")
				.replace("&nbsp;", " ").replace("&amp;", "&");
	}
}
