/*
 * Drives one task from start to end. start() checks the folder and free space, opens the temp file
 * and hands a DownloadWorker to a shared thread pool. The worker then calls back into this same
 * object for the detect answer, for every write, and for its final result or a slice error. The
 * running flag, touched only under the synchronized start, finish, cancel and destroy, keeps one
 * runner from launching two workers at once. restarts is never reset, so it counts slice errors
 * across every launch of this runner, and the listener must be set before start to hear how the
 * run ended.
 */
package com.tencent.klevin.download.manager;

import com.tencent.klevin.download.CancelReason;
import com.tencent.klevin.download.DownloadError;
import com.tencent.klevin.download.DownloadStatus;
import com.tencent.klevin.download.ResumeMode;
import com.tencent.klevin.download.api.DownloadComponents;
import com.tencent.klevin.download.network.HttpFactory;
import com.tencent.klevin.download.slice.Slice;
import com.tencent.klevin.download.store.TaskStore;
import com.tencent.klevin.download.util.FileUtils;
import com.tencent.klevin.download.util.Logger2;
import com.tencent.klevin.download.writer.DownloadFileWriter;
import com.tencent.klevin.download.writer.FileStore;

import java.io.File;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs a task with one DownloadWorker at a time, writing into the task's temporary file. A task with bytes already
 * written continues from them through a Range request for the rest of its stored slice; any other starts with a
 * detect request whose answer tells the file's size. Each status reaches the dispatcher, is saved in the store, and
 * the end reaches the runner's listener.
 */
final class SliceTaskRunner implements TaskRunner, WorkerCallback, SliceListener, ProgressListener {
    private static final String TAG = "KLEVINSDK_DOWNLOAD::SliceRunner";
    /**
     * Cached pool shared by every runner: each launch reuses an idle thread or makes a new daemon
     * one named down_worker.
     */
    private static final ExecutorService WORKERS = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "down_worker");
        thread.setDaemon(true);
        return thread;
    });

    private final DownloadTask task;
    private final List<SliceTask> slices;
    private final DownloadComponents components;
    private final TaskStore taskStore;
    /**
     * Not set by the constructor; without it a run's end is still saved and dispatched but
     * reported to no one.
     */
    private TaskRunnerListener listener;
    private FileStore fileStore;
    /**
     * The latest launched worker; launch() replaces it after a restart, so cancel and destroy
     * reach the current one.
     */
    private Worker worker;
    private boolean running;
    /**
     * Slice errors seen so far, handed to the restart policy; with the built-in policy only the
     * first, at 0, restarts.
     */
    private int restarts;
    /**
     * Starts at -1 so the first write always dispatches PROGRESS, even at 0%.
     */
    private int lastProgress = -1;

    SliceTaskRunner(DownloadTask task, List<SliceTask> slices, DownloadComponents components, TaskStore taskStore) {
        this.task = task;
        this.slices = slices;
        this.components = components;
        this.taskStore = taskStore;
        // Binds the runner to the task at once; finish() unbinds it only while it is still this
        // runner.
        task.setRunner(this);
    }

    @Override
    public DownloadTask getTask() {
        return task;
    }

    @Override
    public void setListener(TaskRunnerListener listener) {
        this.listener = listener;
    }

    @Override
    public synchronized void start() {
        // A second start while a worker runs does nothing, so this runner never launches two
        // workers at once.
        if (running) {
            return;
        }
        running = true;
        task.setCancelReason(CancelReason.NONE);
        File temp = task.getTempFile();
        File directory = temp.getParentFile();
        // A new writer for this task's id on each start; it opens the temp file only after the
        // folder and space checks pass.
        fileStore = new DownloadFileWriter(task.getId());
        try {
            // mkdirs runs only when the folder is missing; if it fails the run ends FAILED with
            // -300009 and no START is ever sent.
            if (!directory.isDirectory() && !directory.mkdirs()) {
                throw new SdkException(-300009, "no folder " + FileUtils.getFileInfo(directory));
            }
            // Asks for the bytes still to come: a total of 10,000,000 with 4,000,000 written asks
            // for 6,000,000; with an unknown size it is 0 - 0 = 0.
            if (!components.getStorage().hasSpace(directory, task.getTotalBytes() - task.getCurrentBytes())) {
                throw new SdkException(-300010, "no space in " + directory);
            }
            fileStore.open(temp);
        } catch (SdkException e) {
            finishFailed(new DownloadError(e.getCode(), e.getMessage()));
            return;
        }
        changeStatus(DownloadStatus.START);
        Slice slice = null;
        // Continues only when the temp file holds bytes and the first stored slice has some
        // written, but no more than its length: slice 0-999 with 400 written continues at 400-999.
        if (!slices.isEmpty() && temp.length() > 0) {
            SliceTask stored = slices.get(0);
            if (stored.written > 0 && stored.written <= stored.end - stored.start) {
                slice = new Slice(stored.start + stored.written, stored.end);
            }
        }
        if (slice == null) {
            // Any other case starts over: size, bytes and resume mode are cleared, and the worker
            // below detects the size again.
            task.resetProgress();
        }
        launch(slice);
    }

    /** A worker for the rest of the slice, or, without one, a detect worker that downloads from the first byte. */
    private void launch(Slice slice) {
        // The last argument is true only when there is no slice to continue, so that worker
        // downloads from the first byte.
        DownloadWorker newWorker = new DownloadWorker(task.getUrl(), task, components, fileStore, slice, slice == null);
        // This runner is the worker's callback, slice listener and progress listener at once, so
        // all of the worker's reports come back here.
        newWorker.setCallback(this);
        newWorker.setSliceListener(this);
        newWorker.setProgressListener(this);
        worker = newWorker;
        Logger2.i(TAG, "launch TASK_ID=[" + task.getId() + "], slice=[" + slice + "]");
        // Runs on the shared pool, so start() returns before any byte is fetched.
        WORKERS.execute(newWorker);
    }

    /**
     * Sets the status, saves the task, then dispatches, so the store is updated before listeners
     * are told.
     */
    private void changeStatus(DownloadStatus status) {
        task.setStatus(status);
        taskStore.update(task);
        components.getDispatcher().onStatusChanged(status, task);
    }

    @Override
    public Slice onDetectResponse(Worker worker, HttpFactory.HttpResponse response, String url) {
        // When the length is 0 or less, null makes the worker write the whole body, and the size
        // stays unknown until completion sets it from the bytes written.
        long length = FileUtils.parseLength(response.getHeader("Content-Length"));
        // Only the value bytes in Accept-Ranges, in any letter case, counts as resume support.
        task.setResumeMode("bytes".equalsIgnoreCase(response.getHeader("Accept-Ranges"))
                ? ResumeMode.SUPPORT_RESUME : ResumeMode.NON_SUPPORT_RESUME);
        if (length <= 0) {
            return null;
        }
        // The size is saved at once, and the slice covers the whole file inclusive: a length of
        // 1000 gives 0-999.
        task.setTotalBytes(length);
        taskStore.update(task);
        return new Slice(0, length - 1);
    }

    @Override
    public void onSliceUpdate(int workerId, Slice slice) {
        // the bytes are counted in onBytesWritten, which every write calls, sliced or not
    }

    @Override
    public void onBytesWritten(int workerId, int bytes) {
        task.addCurrentBytes(bytes);
        // Percent of the running total: 250,000 of 1,000,000 bytes is 25. A dispatch goes out only
        // when the whole percent changes; with an unknown size it stays 0, so only the first write
        // dispatches.
        int progress = task.getTotalBytes() > 0 ? (int) (task.getCurrentBytes() * 100 / task.getTotalBytes()) : 0;
        if (progress != lastProgress) {
            lastProgress = progress;
            // PROGRESS is set and dispatched but, unlike changeStatus, not saved to the store.
            task.setStatus(DownloadStatus.PROGRESS);
            components.getDispatcher().onStatusChanged(DownloadStatus.PROGRESS, task);
        }
    }

    @Override
    public void onResult(int workerId, StatusInfo result) {
        if (result.status == DownloadStatus.COMPLETE) {
            try {
                // The temp file is renamed first; a rename failure turns the run into FAILED with
                // its code, and nothing of COMPLETE is reported.
                fileStore.renameTo(task.getFile().getPath());
            } catch (SdkException e) {
                finishFailed(new DownloadError(e.getCode(), e.getMessage()));
                return;
            }
            // With no size ever known, the bytes written become the size, so TaskInfo shows 100%
            // and isFileValid compares the file's length against them.
            if (task.getTotalBytes() <= 0) {
                task.setTotalBytes(task.getCurrentBytes());
            }
            finish();
            changeStatus(DownloadStatus.COMPLETE);
            // The listener is read once into a local, so the null check and the call use the same
            // listener.
            TaskRunnerListener l = listener;
            if (l != null) {
                l.onRunnerOk(this, task);
            }
        } else if (result.status == DownloadStatus.FAILED) {
            finishFailed(result.error);
        } else {
            // Anything else is a stop: the file is closed, and the reason defaults to NONE when
            // the worker gave none.
            closeFile();
            finish();
            CancelReason reason = result.cancelReason == null ? CancelReason.NONE : result.cancelReason;
            task.setCancelReason(reason);
            // REMOVE and RESTART end with no PAUSE status and no saved count; any other reason
            // adds one pause, so the next start counts as a resume.
            if (reason != CancelReason.REMOVE && reason != CancelReason.RESTART) {
                task.incrementResumeCount();
                changeStatus(DownloadStatus.PAUSE);
            }
            TaskRunnerListener l = listener;
            if (l != null) {
                l.onRunnerPause(this, task, reason);
            }
        }
    }

    /** The server broke the slice's rules (no range answered): the download starts again from the first byte. */
    @Override
    public void onError(Worker failed, DownloadError error) {
        Logger2.w(TAG, "slice error TASK_ID=[" + task.getId() + "], error=[" + error + "]");
        // The failed worker is destroyed first. restarts++ hands the policy the count before this
        // error, so with the built-in policy a first -100005 error (0) restarts and a second (1)
        // fails.
        failed.destroy();
        if (components.getRestartPolicy().shouldRestart(error, restarts++)) {
            // Starting over clears progress and lastProgress, so the new detect worker reports
            // from 0 again, through the same file writer.
            task.resetProgress();
            lastProgress = -1;
            launch(null);
        } else {
            finishFailed(error);
        }
    }

    private void finishFailed(DownloadError error) {
        // Closes the file and clears running before FAILED is saved and the listener is told; the
        // temp file is not deleted here.
        closeFile();
        finish();
        changeStatus(DownloadStatus.FAILED);
        TaskRunnerListener l = listener;
        if (l != null) {
            l.onRunnerFailed(this, task, error);
        }
    }

    /**
     * The run is over: the task lets go of this runner at once, so that a start that comes before the scheduler
     * has handled the end makes a new runner.
     */
    private synchronized void finish() {
        running = false;
        // Checked so that a newer runner already bound to the task is not unbound.
        if (task.getRunner() == this) {
            task.setRunner(null);
        }
    }

    private void closeFile() {
        try {
            // A failing close is only logged, so the failure or pause that called it still gets
            // reported.
            fileStore.close();
        } catch (RuntimeException e) {
            Logger2.w(TAG, "close TASK_ID=[" + task.getId() + "]: " + e.getMessage());
        }
    }

    @Override
    public synchronized void cancel(CancelReason reason) {
        // With a live worker the stop comes back later through onResult. With none, or once the
        // run has ended, the listener hears the pause at once, with no PAUSE status and no saved
        // count.
        if (worker != null && running) {
            worker.stop(reason);
        } else {
            TaskRunnerListener l = listener;
            if (l != null) {
                l.onRunnerPause(this, task, reason);
            }
        }
    }

    @Override
    public synchronized void destroy() {
        // Unlike cancel, nothing here calls the listener.
        if (worker != null) {
            worker.destroy();
        }
        finish();
    }
}
