package com.tencent.klevin.download.manager;

import com.tencent.klevin.download.CancelReason;

/**
 * One request of a download, from connecting to the last byte written; run() does it on the caller's thread.
 */
public interface Worker extends Runnable {
    void stop(CancelReason reason);

    void destroy();

    void setSliceListener(SliceListener listener);

    void setCallback(WorkerCallback callback);

    void setProgressListener(ProgressListener listener);

    /**
     * Passed back in callbacks to tell which worker reports.
     */
    int getWorkerId();

    StringBuffer getTrace();

    WorkerStats getStats();
}
