/*
 * Reports the screen's orientation and its shorter side in pixels, both read from the context's
 * resources.
 */
package com.braviren.AlhudafiAlbaqara;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

/**
 * Screen facts that the layout code sizes itself by.
 */
public class DeviceUtils {

    public static boolean isLandscape(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * The screen's width in pixels when held upright: its shorter side, whatever the orientation.
     */
    public static int getReferenceWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // A 1080 by 1920 screen gives 1080 both upright and turned.
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
