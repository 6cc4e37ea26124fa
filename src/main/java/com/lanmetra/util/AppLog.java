package com.lanmetra.util;

import android.util.Log;

/**
 * Debug log wrapper around android.util.Log.
 */
public class AppLog {

    public static void log(String tag, String message) {
        Log.d(tag, message);
    }
}
