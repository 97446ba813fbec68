package com.tencent.klevin.base.log;

import android.util.Log;

/**
 * The SDK's log, over android.util.Log. s() is for lines that carry server or device data, logged at debug level.
 */
public final class ARMLog {
    /**
     * This class has only static methods and is never instantiated.
     */
    private ARMLog() {
    }

    public static void v(String tag, String msg) {
        Log.v(tag, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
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

    /**
     * This writes at debug level, exactly as d() does. Only the name tells the two apart.
     */
    public static void s(String tag, String msg) {
        Log.d(tag, msg);
    }
}
