/*
 * Sends every engine log call through one replaceable Logger, whose default writes to
 * android.util.Log and appends the stack trace when a throwable is given. Both log overloads use
 * DEBUG priority, while i, w and e use INFO, WARN and ERROR.
 */
package com.tencent.klevin.download.util;

import android.util.Log;

/**
 * The engine's log: android.util.Log unless the config hands another logger.
 */
public final class Logger2 {
    /** Where the engine's log lines go; priority as android.util.Log's. */
    public interface Logger {
        void println(int priority, String tag, String msg, Throwable tr);
    }

    /**
     * Volatile, so a logger set on one thread is the one that calls made on other threads use.
     */
    private static volatile Logger logger = (priority, tag, msg, tr) ->
            Log.println(priority, tag, tr == null ? msg : msg + "\n" + Log.getStackTraceString(tr));

    private Logger2() {
    }

    public static void setLogger(Logger newLogger) {
        logger = newLogger;
    }

    public static void log(String tag, String msg) {
        logger.println(Log.DEBUG, tag, msg, null);
    }

    public static void log(String tag, String msg, Throwable tr) {
        logger.println(Log.DEBUG, tag, msg, tr);
    }

    public static void i(String tag, String msg) {
        logger.println(Log.INFO, tag, msg, null);
    }

    public static void w(String tag, String msg) {
        logger.println(Log.WARN, tag, msg, null);
    }

    public static void e(String tag, String msg) {
        logger.println(Log.ERROR, tag, msg, null);
    }
}
