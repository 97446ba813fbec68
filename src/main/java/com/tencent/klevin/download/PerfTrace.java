package com.tencent.klevin.download;

import android.os.Trace;

/**
 * Marks sections of the download loop in the system trace.
 */
public final class PerfTrace {
    private PerfTrace() {
    }

    /**
     * Each begin needs one end on the same thread; sections nest.
     */
    public static void begin(String section) {
        Trace.beginSection(section);
    }

    public static void end() {
        Trace.endSection();
    }
}
