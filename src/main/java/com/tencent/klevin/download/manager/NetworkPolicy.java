package com.tencent.klevin.download.manager;

/**
 * On which networks a task may download.
 */
public enum NetworkPolicy {
    /**
     * resumeDownloadTask with forceStart starts a task whatever this policy says.
     */
    ALL_NETWORK, WIFI
}
