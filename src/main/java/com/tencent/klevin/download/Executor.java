package com.tencent.klevin.download;

/**
 * Somewhere else to run the engine's work as well.
 */
public interface Executor {
    /**
     * The implementation picks the thread; the command need not have run when this returns.
     */
    void execute(Runnable command);
}
