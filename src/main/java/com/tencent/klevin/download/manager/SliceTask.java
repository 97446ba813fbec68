package com.tencent.klevin.download.manager;

/**
 * A stored range of a task's file, start to end inclusive, and how many of its bytes are written.
 */
public class SliceTask {
    public final long start;
    public final long end;
    /**
     * written counts from start: a slice 100-199 with written 40 continues at 140.
     */
    public final long written;

    public SliceTask(long start, long end, long written) {
        this.start = start;
        this.end = end;
        this.written = written;
    }

    @Override
    public String toString() {
        return "SliceTask(" + start + "-" + end + ", written " + written + ")";
    }
}
