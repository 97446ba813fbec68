package com.tencent.klevin.download;

import com.tencent.klevin.download.manager.DownloadTask;

import java.util.List;

/**
 * The download engine as the SDK uses it. Tasks are known by their URL together with their name.
 */
public interface DownloadEngine {
    /** Starts (or resumes) a download; 0, or a negative code when the URL or the network refuses it. */
    int startDownload(String url, String name);

    int startDownload(DownloadRequest request);

    /**
     * The url and name must match those given to startDownload. Another name is another task.
     */
    void pauseDownload(String url, String name);

    /** Removes the task and its file. */
    void deleteDownload(String url, String name);

    TaskInfo queryTask(String url, String name);

    /**
     * This looks a task up by URL alone, without the name.
     */
    DownloadTask findTask(String url);

    TaskInfo queryTaskInfo(String taskId);

    List<DownloadTask> getAllTasks();

    List<DownloadTask> getFinishedTasks();

    void addListener(DownloadStatusListener listener);

    void removeListener(DownloadStatusListener listener);

    void clearListeners();

    /** Queues again the tasks that a former run of the app left unfinished. */
    void loadNonFinishedTasks();

    void markInstalled(int id);

    void updateStatus(int id, DownloadStatus status);
}
