/*
 * Stand-in for the mediation host that loads the adapter (the host program can't be had here): its log, over
 * android.util.Log.
 */
package com.bytedance.msdk.adapter.util;

import android.util.Log;

public class Logger {
    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }
}
