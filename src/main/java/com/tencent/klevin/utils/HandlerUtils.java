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
}
