/*
 * Static wrappers that pass a tag and message to android.util.Log at the debug, info, warning and
 * error levels, so all calls share one entry point.
 */
package com.zalleria.alo.util;

import android.util.Log;

/**
 * App-wide logger: forwards to android.util.Log.
 */
public class AppLog {

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    /**
     * Log prints the Throwable's stack trace after the message.
     */
    public static void i(String tag, String msg, Throwable tr) {
        Log.i(tag, msg, tr);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
    }
}
