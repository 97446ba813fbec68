package com.tencent.klevin.download.manager;

import com.tencent.klevin.download.CancelReason;
import com.tencent.klevin.download.DownloadStatus;
import com.tencent.klevin.download.DownloadType;
import com.tencent.klevin.download.ResumeMode;
import com.tencent.klevin.download.TaskPriority;

import java.io.File;
import java.util.Collections;
import java.util.Map;

/**
 * The scheduler's record of one download, as the task store keeps it: what to fetch, where to save it, its state and
 * progress, and the runner that works on it while it runs. The file is written as NAME.tmp and renamed when done.
 */
public class DownloadTask {
    private final int id;
    private final String url;
    private final String name;
    private final String fileName;
    private final String directory;
    private final DownloadType type;
    private final TaskPriority priority;
    private final NetworkPolicy networkPolicy;
    private final Map<String, String> extras;
    private final long sequence;
    /**
     * Status, counts and runner are volatile because workers write them while the scheduler and
     * listeners read them.
     */
    private volatile DownloadStatus status;
    private volatile CancelReason cancelReason = CancelReason.NONE;
    private volatile long totalBytes;
    private volatile long currentBytes;
    private volatile ResumeMode resumeMode;
    private volatile int resumeCount;
    /**
     * Set by the runner's constructor and cleared when its run ends; null means no run holds the
     * task.
     */
    private volatile TaskRunner runner;

    public DownloadTask(int id, String url, String name, String fileName, String directory, DownloadType type,
                        TaskPriority priority, NetworkPolicy networkPolicy, Map<String, String> extras,
                        long sequence, DownloadStatus status, long totalBytes, long currentBytes,
                        ResumeMode resumeMode, int resumeCount) {
        this.id = id;
        this.url = url;
        this.name = name;
        this.fileName = fileName;
        this.directory = directory;
        this.type = type;
        this.priority = priority;
        this.networkPolicy = networkPolicy;
        // The caller's map is kept as given, not copied.
        this.extras = extras;
        this.sequence = sequence;
        this.status = status;
        this.totalBytes = totalBytes;
        this.currentBytes = currentBytes;
        this.resumeMode = resumeMode;
        this.resumeCount = resumeCount;
    }

    public int getId() {
        return id;
    }

    /**
     * Same value as getId.
     */
    public int getTaskId() {
        return id;
    }

    public String getUrl() {
        return url;
    }

    public String getTaskName() {
        return name;
    }

    public String getFileName() {
        return fileName;
    }

    public String getDirectory() {
        return directory;
    }

    public File getFile() {
        // A new File on each call; the task key and the listeners' savePath come from this path.
        return new File(directory, fileName);
    }

    File getTempFile() {
        // The download writes here; only a complete run renames this file to getFile().
        return new File(directory, fileName + ".tmp");
    }

    /** The task's own key: its file's path. */
    public String getTaskKey() {
        // Two tasks with the same directory and file name share one key, and so one file.
        return getFile().getPath();
    }

    /**
     * Only the finished file counts; the .tmp file does not.
     */
    public boolean isFileExists() {
        return getFile().isFile();
    }

    public DownloadType getType() {
        return type;
    }

    public TaskPriority getPriority() {
        return priority;
    }

    public NetworkPolicy getNetworkPolicy() {
        return networkPolicy;
    }

    public Map<String, String> getExtras() {
        return extras;
    }

    /** The order tasks were made in. */
    public long getSequence() {
        return sequence;
    }

    public DownloadStatus getStatus() {
        return status;
    }

    public void setStatus(DownloadStatus status) {
        this.status = status;
    }

    public CancelReason getCancelReason() {
        return cancelReason;
    }

    public void setCancelReason(CancelReason cancelReason) {
        this.cancelReason = cancelReason;
    }

    /** The file's size, or 0 while the server has not told it. */
    public long getTotalBytes() {
        return totalBytes;
    }

    void setTotalBytes(long totalBytes) {
        this.totalBytes = totalBytes;
    }

    public long getCurrentBytes() {
        return currentBytes;
    }

    void addCurrentBytes(long bytes) {
        // The += is a read followed by a write; the count stays right only while one thread at a
        // time adds to it.
        currentBytes += bytes;
    }

    public ResumeMode getResumeMode() {
        return resumeMode;
    }

    void setResumeMode(ResumeMode resumeMode) {
        this.resumeMode = resumeMode;
    }

    /** How many times the task was paused: a start after one resumes it. */
    public int getResumeCount() {
        return resumeCount;
    }

    void incrementResumeCount() {
        // Like addCurrentBytes, this stays right only with one writer at a time.
        resumeCount++;
    }

    /** How many bytes make one step of the tracking log: a hundredth of the file, or 512 KB while its size is unknown. */
    long getProgressStepBytes() {
        // Examples: 250,000 bytes give steps of 2,500; under 100 bytes give steps of 1; an unknown
        // size gives 524,288.
        return totalBytes > 0 ? Math.max(totalBytes / 100, 1) : 512 * 1024;
    }

    public TaskRunner getRunner() {
        return runner;
    }

    void setRunner(TaskRunner runner) {
        this.runner = runner;
    }

    /** Forgets the bytes written, so the next start downloads from the first byte. */
    public void resetProgress() {
        // Status and resumeCount are kept; only the byte counts and the resume mode are forgotten.
        totalBytes = 0;
        currentBytes = 0;
        resumeMode = ResumeMode.UNKNOWN;
    }

    /** Lets go of the runner and deletes what the task wrote, finished or not. */
    public void release() {
        runner = null;
        // The results of delete() are ignored, so a file that stays on disk is not reported.
        getTempFile().delete();
        getFile().delete();
    }

    /** A line for the engine's event hook: the task, its status and progress. */
    public String getEventTag() {
        return "task=" + id + ",name=" + name + ",status=" + status + ",bytes=" + currentBytes + "/" + totalBytes;
    }

    // This SDK's downloads are plain GETs with no cookie, referer, Host header or extra headers.

    String getCookie() {
        return null;
    }

    String getReferer() {
        return null;
    }

    boolean isPost() {
        return false;
    }

    byte[] getPostBody() {
        return null;
    }

    int getHostMode() {
        return 0;
    }

    String getHostHeader() {
        return null;
    }

    Map<String, String> getCustomHeaders() {
        // An empty, unmodifiable map; callers cannot add to it.
        return Collections.emptyMap();
    }

    @Override
    public String toString() {
        return "DownloadTask(" + id + ", " + name + ", " + status + ", " + currentBytes + "/" + totalBytes + ")";
    }
}
