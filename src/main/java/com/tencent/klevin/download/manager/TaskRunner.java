package com.tencent.klevin.download.manager;

import com.tencent.klevin.download.CancelReason;
import com.tencent.klevin.download.DownloadError;

/**
 * Runs one task's download, and tells its listener how it ended.
 */
public interface TaskRunner {
    interface TaskRunnerListener {
        /**
         * A runner may have no listener set, in which case its reports go to no one.
         */
        void onRunnerOk(TaskRunner runner, DownloadTask task);

        void onRunnerFailed(TaskRunner runner, DownloadTask task, DownloadError error);

        /**
         * Also heard for the REMOVE and RESTART reasons, which do not set PAUSE.
         */
        void onRunnerPause(TaskRunner runner, DownloadTask task, CancelReason reason);
    }

    DownloadTask getTask();

    void setListener(TaskRunnerListener listener);

    /** Starts the download; a runner already running is left as it is. */
    void start();

    /** Stops the download; the listener hears onRunnerPause with the reason. */
    void cancel(CancelReason reason);

    /** Ends the runner for good, with nothing more reported. */
    void destroy();
}
