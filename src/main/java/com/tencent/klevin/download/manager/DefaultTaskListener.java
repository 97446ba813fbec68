package com.tencent.klevin.download.manager;

import com.tencent.klevin.download.CancelReason;
import com.tencent.klevin.download.DownloadStatus;
import com.tencent.klevin.download.store.TaskStore;

/**
 * Sets right a task loaded from the store: one that was running or waiting when the app ended is paused.
 */
public class DefaultTaskListener implements TaskStore.TaskListener {
    @Override
    public void onTaskLoaded(DownloadTask task) {
        DownloadStatus status = task.getStatus();
        // No runner outlives the process, so a stored running or waiting state is stale; PAUSE
        // lets a resume start the task again. COMPLETE, FAILED, PAUSE and the rest stay as stored.
        if (status == DownloadStatus.CREATE || status == DownloadStatus.WAITING || status == DownloadStatus.START
                || status == DownloadStatus.PROGRESS || status == DownloadStatus.RESTART) {
            task.setCancelReason(CancelReason.NONE);
            task.setStatus(DownloadStatus.PAUSE);
        }
    }
}
