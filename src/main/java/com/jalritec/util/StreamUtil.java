package com.jalritec.util;

import java.io.Closeable;
import java.io.IOException;

/**
 * Stream closing for finally blocks.
 */
public class StreamUtil {

    /**
     * Closes c when it is not null; a failure to close is only printed.
     */
    public static void closeQuietly(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
