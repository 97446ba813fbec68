/*
 * Stand-in for the mediation host that loads the adapter (the host program can't be had here): running on the main
 * thread.
 */
package com.bytedance.msdk.adapter.util;

import android.os.Handler;
import android.os.Looper;

public class ThreadHelper {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /** Runs the task now on the main thread, or posts it there from any other. */
    public static void runOnUiThread(Runnable task) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            MAIN.post(task);
        }
    }
}
