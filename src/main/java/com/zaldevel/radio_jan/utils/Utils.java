package com.zaldevel.radio_jan.utils;

import android.content.Context;
import android.util.DisplayMetrics;

public class Utils {

    /**
     * Converts density-independent pixels to device pixels: 160 dpi is one pixel per dp.
     */
    public static float convertDpToPixel(float dp, Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return dp * ((float) metrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT);
    }
}
