package com.tencent.klevin.download;

/**
 * The states of a download task, as its listeners get them.
 */
public enum DownloadStatus {
    /**
     * PROGRESS comes again each time the whole percent changes while bytes are written.
     */
    CREATE, WAITING, START, PROGRESS, PAUSE, COMPLETE, FAILED, DELETE, RESTART, INSTALLED
}
