package com.tencent.klevin.download.manager;

import com.tencent.klevin.download.CancelReason;

/**
 * What the manager asks of the scheduler; each call's work runs on the scheduler's own thread.
 */
public interface TaskController {
    void post(Runnable runnable);

    /**
     * The work is queued on the scheduler's thread, so this call may return before the task
     * starts.
     */
    void startDownloadTask(DownloadTask task);

    void pauseDownloadTask(DownloadTask task, CancelReason reason);

    /** forceStart starts the task whatever the network. */
    void resumeDownloadTask(DownloadTask task, boolean forceStart);

    void removeDownloadTask(DownloadTask task);

    void restartDownloadTask(DownloadTask task);

    void loadNonFinishedTasks();
}
