package com.tencent.klevin.download.manager;

import com.tencent.klevin.download.TaskInfo;

/**
 * Listeners see a copy of the task as it is at the change.
 */
public class DefaultCallbackPolicy implements DownloadCallbackPolicy {
    @Override
    public TaskInfo toTaskInfo(DownloadTask task) {
        // The path and counts are read now, so later changes to the task never reach this copy.
        return new TaskInfo(task.getId(), task.getUrl(), task.getTaskName(), task.getFileName(),
                task.getFile().getPath(), task.getStatus(), task.getTotalBytes(), task.getCurrentBytes());
    }
}
