package com.logan;

import android.util.Log;

/**
 * App log: every line goes to logcat with its level; important lines are marked so they stand
 * out in an uploaded log.
 */
public class Logger {

    public static final String DEFAULT_TAG = "Logan";

    public static void debug(String msg) {
        debug(DEFAULT_TAG, msg);
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void info(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void important(String tag, String msg) {
        Log.i(tag, "[important] " + msg);
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void error(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }
}
