/*
 * Formats a message with String.format and writes it to Android's debug log under one tag.
 */
package com.meta.android.mpg.mix.log;

import android.util.Log;

public final class Logger {
    private static final String TAG = "mpg";

    private Logger() {
    }

    public static void debug(String format, Object... args) {
        Log.d(TAG, String.format(format, args));
    }
}
