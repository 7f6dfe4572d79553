package com.jalritec.common;

/**
 * Base64 text (as carried in chat user data) to bytes.
 */
public class Base64 {

    /**
     * Standard alphabet; line breaks and missing padding are accepted. Text that is not Base64
     * throws IllegalArgumentException.
     */
    public static byte[] decode(String str) {
        return android.util.Base64.decode(str, android.util.Base64.DEFAULT);
    }
}
