package com.tencent.klevin.utils;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs work on the main thread.
 */
public final class HandlerUtils {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private HandlerUtils() {
    }

    /** Queues the task on the main thread, so it runs after the caller, even when called from there. */
    public static void post(Runnable task) {
        MAIN.post(task);
    }

    public static void postDelayed(Runnable task, long delayMillis) {
        MAIN.postDelayed(task, delayMillis);
    }

    /** Drops the task if it is still waiting to run. */
    public static void removeCallbacks(Runnable task) {
        MAIN.removeCallbacks(task);
    }

    /** Runs the task now when on the main thread, else queues it there. */
    public static void runOnUiThread(Runnable task) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            MAIN.post(task);
        }
    }

    /** Queues the task on the main thread, so it runs after the caller returns. */
    public static void runAsync(Runnable task) {
        post(task);
    }
}
