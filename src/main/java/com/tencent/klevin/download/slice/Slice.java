package com.tencent.klevin.download.slice;

/**
 * A byte range of the file, start to end inclusive, and how much of it is written.
 */
public class Slice {
    private final long start;
    private final long end;
    private long progress;

    /**
     * Both ends are inclusive: start 0 and end 99 is 100 bytes.
     */
    public Slice(long start, long end) {
        this.start = start;
        this.end = end;
    }

    public long getStart() {
        return start;
    }

    public long getEnd() {
        return end;
    }

    public long getLength() {
        return end - start + 1;
    }

    public void addProgress(long bytes) {
        progress += bytes;
    }

    /**
     * At or past its length counts as complete, so an overcount still ends the slice.
     */
    public boolean isComplete() {
        return progress >= getLength();
    }

    @Override
    public String toString() {
        return "Slice(" + start + "-" + end + ", written " + progress + ")";
    }
}
