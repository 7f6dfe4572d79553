/*
 * Holds the app's custom push-message permission name as a constant.
 */
package com.jalritec.pianolearn;

public final class Manifest {
    public static final class permission {
        public static final String JPUSH_MESSAGE="com.jalritec.pianolearn.permission.JPUSH_MESSAGE";
    }
}
