package com.tencent.klevin.download.util;

import android.os.SystemClock;

import java.util.Arrays;

/**
 * A worker's own record of what it did, for a trace when a download goes wrong.
 */
public class EventLog {
    private final StringBuffer events = new StringBuffer();
    private int workerId;
    private long beginTime;

    public void clear() {
        events.setLength(0);
    }

    public EventLog bindWorker(int workerId) {
        this.workerId = workerId;
        return this;
    }

    public EventLog begin() {
        beginTime = SystemClock.elapsedRealtime();
        return this;
    }

    /** Adds one event: its tag, the time since begin() when timed, and its details. */
    public EventLog record(String tag, boolean timed, Object... details) {
        // Worker 3, tag "connect", 120 ms and details ("a", 200) give "[3]connect@120[a, 200]".
        events.append('[').append(workerId).append(']').append(tag);
        if (timed) {
            // Before any begin(), beginTime is 0, so this is the time since boot.
            events.append('@').append(SystemClock.elapsedRealtime() - beginTime);
        }
        events.append(Arrays.toString(details)).append('\n');
        return this;
    }

    public StringBuffer dump() {
        // Returns a copy, so later records do not change what the caller holds.
        return new StringBuffer(events);
    }
}
