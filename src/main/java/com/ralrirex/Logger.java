/*
 * Writes messages to the Android log at error level under one fixed tag, but only while the
 * constant DEBUG flag is true.
 */
package com.ralrirex;

import android.util.Log;

public class Logger {
    private static final boolean DEBUG = true;
    private static final String TAG = "mod_java";

    public static void log(String msg) {
        if (DEBUG) {
            Log.e(TAG, msg);
        }
    }
}
