package com.tencent.klevin.download;

import java.io.File;

/**
 * A task as its listeners see it at one status change: a copy that does not change after.
 */
public class TaskInfo {
    public final int taskId;
    public final String url;
    public final String name;
    public final String fileName;
    /** Where the finished file is, or will be. */
    public final String savePath;
    public final DownloadStatus status;
    /** Percent done, 0 to 100; 0 while the size is unknown. */
    public final int progress;
    public final long totalBytes;
    public final long currentBytes;

    public TaskInfo(int taskId, String url, String name, String fileName, String savePath, DownloadStatus status,
                    long totalBytes, long currentBytes) {
        this.taskId = taskId;
        this.url = url;
        this.name = name;
        this.fileName = fileName;
        this.savePath = savePath;
        this.status = status;
        this.totalBytes = totalBytes;
        this.currentBytes = currentBytes;
        // Rounded down: 1023 of 2048 bytes gives 49. With totalBytes 0 or less, progress is 0.
        this.progress = totalBytes > 0 ? (int) (currentBytes * 100 / totalBytes) : 0;
    }

    /** Whether the download finished and its whole file is there. */
    public boolean isFileValid() {
        File file = new File(savePath);
        // With no known size, only the status and the file's presence count; with a known size,
        // the length must also match exactly.
        return status == DownloadStatus.COMPLETE && file.isFile() && (totalBytes <= 0 || file.length() == totalBytes);
    }

    @Override
    public String toString() {
        return "TaskInfo(" + taskId + ", " + name + ", " + status + ", " + currentBytes + "/" + totalBytes + ")";
    }
}
