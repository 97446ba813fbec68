package com.tencent.klevin.download.manager;

import com.tencent.klevin.download.TaskInfo;

/**
 * What listeners see of a task.
 */
public interface DownloadCallbackPolicy {
    /**
     * Called once per status change; the result must not change afterwards.
     */
    TaskInfo toTaskInfo(DownloadTask task);
}
