package com.telvomex.studio.util;

import android.content.res.Resources;
import android.util.DisplayMetrics;

/**
 * Unit conversions, like DP to PX.
 */
class Conversions {
    /**
     * Converts DP to pixels in an automatically scaled fashion.
     *
     * @param dp An amount in dp.
     * @return It, as a float, converted to a pixel quantity.
     */
    public static float dpToPixel(float dp) {
        // densityDpi / 160 is the scale factor; for example, 10 dp at 480 dpi gives 10 * 3 = 30
        // px. Uses the system display metrics rather than an activity's.
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        return dp * (metrics.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT);
    }

    public static float pixelToDp(float px) {
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        // Inverse of dpToPixel: 30 px at 480 dpi gives 10 dp.
        return px / (metrics.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT);
    }
}
