/*
 * Converts dp to pixels with the system display density, and checks whether the device runs API 26
 * or later.
 */
package com.bravivo.clovitekaudio.utils;

import android.content.res.Resources;
import android.os.Build;

public class Utils {

    public static int dpToPx(int dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    public static boolean isAndroidApi26() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }
}
