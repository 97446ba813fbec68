package com.tencent.klevin.download.manager;

import com.tencent.klevin.download.DownloadError;

/**
 * How a worker ended (complete, failed, or paused with its reason), and a server that broke the slice's rules.
 */
public interface WorkerCallback {
    void onResult(int workerId, StatusInfo result);

    /**
     * The worker is passed so the runner can destroy it before starting over.
     */
    void onError(Worker worker, DownloadError error);
}
