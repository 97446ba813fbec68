package com.tencent.klevin.download.manager;

import com.tencent.klevin.download.DownloadError;

/**
 * Whether a task whose slice the server refused starts its download again from the first byte.
 */
public interface RestartPolicy {
    /**
     * restarts is how many restarts came before this error, starting at 0.
     */
    boolean shouldRestart(DownloadError error, int restarts);
}
