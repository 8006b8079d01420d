package com.obmenia.utils;

import android.graphics.drawable.GradientDrawable;
import android.view.View;

public class DrawableUtil {

    /**
     * Sets a solid background of the given color with rounded corners of radius px.
     */
    public static void setRoundDrawable(View view, int color, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(radius);
        view.setBackground(drawable);
    }
}
