package com.obrovan.utils;

import android.content.Context;
import android.util.DisplayMetrics;

public class DeviceUtils {

    /**
     * The shorter side of the screen in pixels, the same in portrait and landscape.
     */
    public static int getSmallestScreenSizeInPixels(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
