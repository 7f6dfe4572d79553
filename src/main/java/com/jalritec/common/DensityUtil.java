package com.jalritec.common;

import android.app.Activity;
import android.util.DisplayMetrics;

/**
 * The display metrics of an activity's screen.
 */
public class DensityUtil {

    private final DisplayMetrics dm = new DisplayMetrics();

    public DensityUtil(Activity activity) {
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
    }

    /**
     * Screen density in dots per inch, e.g. 480 on an xxhdpi screen.
     */
    public float getDmDensityDpi() {
        return dm.densityDpi;
    }
}
