package com.jalritec.util;

/**
 * Text of HTML message content.
 */
public class LinkUtils {

    /**
     * Drops script and style blocks and every tag, turning line-break tags (br, p, div, li) into
     * a space, so only the text remains; entities such as "&amp;" are kept for Html.fromHtml to
     * decode. Null gives "".
     */
    public static String Html2Text(String html) {
        if (html == null) {
            return "";
        }
        String text = html.replaceAll("(?is)<(script|style)[^>]*>.*?</\\1\\s*>", "");
        text = text.replaceAll("(?i)<\\s*(br|/p|/div|/li)[^>]*>", " ");
        text = text.replaceAll("(?s)<[^>]*>", "");
        return text.trim();
    }
}
