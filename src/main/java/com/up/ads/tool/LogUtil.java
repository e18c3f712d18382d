/*
 * Writes info and error lines to the Android log under one tag. String.valueOf logs a null message
 * as the text null.
 */
package com.up.ads.tool;

import android.util.Log;

public class LogUtil {

    private static final String TAG = "UPAds";

    public static void info(String msg) {
        Log.i(TAG, String.valueOf(msg));
    }

    public static void error(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }
}
