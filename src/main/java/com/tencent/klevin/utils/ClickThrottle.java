package com.tencent.klevin.utils;

import android.os.SystemClock;

/**
 * Drops taps that come too soon after the last one.
 */
public final class ClickThrottle {
    private static final long WINDOW_MILLIS = 500;
    private static long lastClick = -WINDOW_MILLIS;

    private ClickThrottle() {
    }

    /** True for a tap within 500 ms of the last one let through; a tap let through starts a new window. */
    public static synchronized boolean isFastClick() {
        long now = SystemClock.elapsedRealtime();
        if (now - lastClick < WINDOW_MILLIS) {
            return true;
        }
        lastClick = now;
        return false;
    }
}
