package com.cyratra.android.utils;

import android.util.Log;

/**
 * The SDK's log, over android.util.Log; a null message is logged as "null".
 */
class TBLLogger {

    private TBLLogger() {
    }

    static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    static void e(String tag, String msg, Throwable throwable) {
        // The throwable's stack trace is logged after the message.
        Log.e(tag, String.valueOf(msg), throwable);
    }
}
