package com.jalritec.common;

/**
 * The device clock in the unit the server uses for expire and vip_expire.
 */
public class PFSystemTime {

    /**
     * Seconds since 1970-01-01 UTC.
     */
    public static long sysTimeInterval() {
        return System.currentTimeMillis() / 1000;
    }
}
