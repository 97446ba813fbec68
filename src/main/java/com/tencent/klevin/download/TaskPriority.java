package com.tencent.klevin.download;

/**
 * A task's priority; a lower value is scheduled first, and HIGH tasks start whatever else runs.
 */
public enum TaskPriority {
    /**
     * The value, not the declaration order, gives the scheduling rank; a lower value runs first.
     */
    HIGH(0), NORMAL(1), LOW(2);

    private final int value;

    TaskPriority(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
