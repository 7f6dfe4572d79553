/*
 * Tells whether an activity currently shows in landscape orientation.
 */
package com.jalritec.util;

import android.app.Activity;
import android.content.res.Configuration;

/**
 * Facts about an activity's current state.
 */
public class PFActivityUtils {

    /**
     * Portrait or undefined orientation gives false.
     */
    public static boolean isScreenLandscape(Activity activity) {
        return activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }
}
