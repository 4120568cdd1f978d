/*
 * Writes debug messages, and errors with their stack traces, to Android's log under one tag.
 */
package pay.sdk.internal;

import android.util.Log;

public final class LogUtil {
    private static final String TAG = "PicklePay";

    private LogUtil() {
    }

    public static void log(String msg) {
        Log.d(TAG, msg);
    }

    public static void logError(Throwable e) {
        Log.e(TAG, String.valueOf(e.getMessage()), e);
    }
}
