/*
 * Wraps android.util.Log behind one switch: every public v, d, i, w and e overload funnels into
 * log with a level constant, and nothing is written while ENABLED is false. Shorter overloads fill
 * in a null throwable, an empty message or the tag "Error".
 */
package com.nortedor.util;

import android.util.Log;

/**
 * Logger util
 */
public class L {
    /**
     * Enable or disable all logging calls.
     */
    private static boolean ENABLED;

    public static void v(String tag, String message, Throwable tr) {
        log(Log.VERBOSE, tag, message, tr);
    }

    public static void v(String tag, String message) {
        v(tag, message, null);
    }

    public static void d(String tag, String message, Throwable tr) {
        log(Log.DEBUG, tag, message, tr);
    }

    public static void d(String tag, String message) {
        d(tag, message, null);
    }

    public static void i(String tag, String message, Throwable tr) {
        log(Log.INFO, tag, message, tr);
    }

    public static void i(String tag, String message) {
        i(tag, message, null);
    }

    public static void w(String tag, String message, Throwable tr) {
        log(Log.WARN, tag, message, tr);
    }

    public static void w(String tag, String message) {
        w(tag, message, null);
    }

    public static void w(String tag, Throwable tr) {
        w(tag, "", tr);
    }

    public static void e(String tag, String message, Throwable tr) {
        log(Log.ERROR, tag, message, tr);
    }

    public static void e(String tag, String message) {
        e(tag, message, null);
    }

    public static void e(String tag, Throwable tr) {
        e(tag, "", tr);
    }

    /**
     * The throwable-only forms use the fixed tag "Error" and an empty message, so the output is
     * just the stack trace.
     */
    public static void w(Throwable tr) {
        w("Error", "", tr);
    }

    public static void e(Throwable tr) {
        e("Error", "", tr);
    }

    /**
     * A null message is logged as the text "null", and a throwable's stack trace is appended after
     * a newline so one call carries both. Levels outside the five handled constants go to Log.wtf.
     */
    private static void log(int level, String tag, String message, Throwable tr) {
        // A static boolean starts false, so logging stays off until ENABLED is set to true.
        if (ENABLED) {
            message = message != null ? message : "null";
            message = tr != null ? message + "\n" + Log.getStackTraceString(tr) : message;
            switch (level) {
                case Log.VERBOSE:
                    Log.v(tag, message);
                    break;
                case Log.DEBUG:
                    Log.d(tag, message);
                    break;
                case Log.INFO:
                    Log.i(tag, message);
                    break;
                case Log.WARN:
                    Log.w(tag, message);
                    break;
                case Log.ERROR:
                    Log.e(tag, message);
                    break;
                default:
                    Log.wtf(tag, message);
                    break;
            }
        }
    }
}
