package com.bravivo.clovitekaudio.utils;

import android.util.Log;

/**
 * The app's single way of writing to the log.
 */
public class LogManager {

    public static void print(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }
}
