/*
 * Debounces repeated actions: isFastCall returns true for any call within one second after the
 * last call it let through, and that timestamp is static, so every caller shares it.
 */
package com.jalritec.util;

public class FastCallUtil {

    private static long lastCallTime = 0;

    public static boolean isFastCall() {
        boolean ret = false;
        long currentTime = System.currentTimeMillis();
        long deltaTime = currentTime - lastCallTime;
        if (0 < deltaTime && deltaTime < 1000) {
            ret = true;
        } else {
            lastCallTime = currentTime;
        }
        return ret;
    }
}
