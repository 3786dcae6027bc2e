/*
 * Thin static wrappers over android.util.Log at info, debug and warn levels; the one-argument info
 * call always logs under the fixed tag TS.
 */
package com.ts.lib.common;

import android.util.Log;

public final class Logger {

    private static final String TAG = "TS";

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void i(String msg) {
        Log.i(TAG, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }
}
