package com.tencent.klevin.download;

/**
 * Hears every status change of every task, on the engine's callback thread.
 */
public interface DownloadStatusListener {
    /**
     * TaskInfo fields are final, so a listener may keep the task after returning.
     */
    void onDownloadStatusChanged(DownloadStatus status, TaskInfo task);
}
