package com.tencent.klevin.download.manager;

import com.tencent.klevin.download.DownloadStatus;
import com.tencent.klevin.download.DownloadStatusListener;

/**
 * Hands each status change of a task to the listeners, as a TaskInfo.
 */
public interface CallbackDispatcher {
    /**
     * Also called from worker threads: PROGRESS is dispatched while bytes are written.
     */
    void onStatusChanged(DownloadStatus status, DownloadTask task);

    void addListener(DownloadStatusListener listener);

    void removeListener(DownloadStatusListener listener);

    void clearListeners();
}
