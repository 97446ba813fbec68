/*
 * Turns task status changes into TaskInfo snapshots and delivers them to registered listeners on a
 * dedicated background HandlerThread, which starts looping as soon as the single instance is
 * built. Producers call onStatusChanged from any thread, and delivery runs later, with exceptions
 * reported instead of thrown. The listener list is guarded by its own lock and copied before each
 * delivery, so listeners can be added or removed while a callback runs.
 */
package com.tencent.klevin.download.manager;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.util.SparseArray;

import com.tencent.klevin.KlevinManager;
import com.tencent.klevin.download.DownloadStatus;
import com.tencent.klevin.download.DownloadStatusListener;
import com.tencent.klevin.download.Executor;
import com.tencent.klevin.download.TaskInfo;
import com.tencent.klevin.download.util.Logger2;
import com.tencent.klevin.base.log.ARMLog;

import java.util.ArrayList;
import java.util.List;

/**
 * 回调调度器
 */
public class CallDispatcher extends HandlerThread implements CallbackDispatcher {
    private final List<DownloadStatusListener> listeners = new ArrayList<>();
    private final List<DownloadStatusListener> pendingListeners = new ArrayList<>();
    /**
     * Last logged progress tenth for each task id; it only thins out logging.
     */
    private final SparseArray<Integer> progressCache = new SparseArray<>();
    private Executor executor;
    private Handler handler;
    private final DownloadCallbackPolicy callbackPolicy;

    private CallDispatcher() {
        super("down_callback", Process.THREAD_PRIORITY_BACKGROUND);
        callbackPolicy = new DefaultCallbackPolicy();
        start();
        // The Handler needs the looper, so start must come first; getLooper waits until the thread
        // has prepared it.
        handler = new Handler(getLooper());
    }

    static CallDispatcher getInstance() {
        return InstanceHolder.instance;
    }

    @Override
    public void onStatusChanged(final DownloadStatus status, final DownloadTask task) {
        if (status != DownloadStatus.PROGRESS) {
            ARMLog.i("DOWNLOAD_TRACKING", task.getFileName() + "--download status change : " + status + "--time:" + System.currentTimeMillis());
        }
        // The TaskInfo is built on the calling thread, before the Runnable is queued.
        final TaskInfo taskInfo = callbackPolicy.toTaskInfo(task);
        Runnable command = new Runnable() {
            @Override
            public void run() {
                try {
                    dispatchStatus(status, taskInfo);
                } catch (Throwable e) {
                    KlevinManager.reportException(e);
                }
            }
        };

        if (executor != null) {
            executor.execute(command);
        }

        handler.post(command);
    }

    @Override
    public void addListener(DownloadStatusListener listener) {
        synchronized (listeners) {
            // Null and already registered listeners are ignored, so each listener is called once
            // per event.
            if (listener != null && !listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    @Override
    public void removeListener(DownloadStatusListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    @Override
    public void clearListeners() {
        synchronized (listeners) {
            listeners.clear();
        }
    }

    private void dispatchStatus(DownloadStatus status, TaskInfo taskInfo) {
        if (status == DownloadStatus.PROGRESS) {
            int progress = taskInfo.progress;
            Integer lastProgress = progressCache.get(taskInfo.taskId);
            // Logging happens only when progress enters a new tenth: with a cached 4, progress 49
            // is skipped, while 50 is logged and caches 5. Listeners still get every progress
            // event.
            if (lastProgress == null || (progress / 10) > lastProgress) {
                Logger2.i("KLEVINSDK_DOWNLOAD::CallDispatcher", "PROGRESS_CHANGE" + " status=[" + status
                        + "]" + ", TASK_ID=[" + taskInfo.taskId + "]"
                        + ", name=[" + taskInfo.name + "]"
                        + ", progress=[" + progress + "]");
                progressCache.put(taskInfo.taskId, progress / 10);
            }
        } else {
            Logger2.i("KLEVINSDK_DOWNLOAD::CallDispatcher", "STATE_CHANGE" + " status=[" + status
                    + "]" + ", TASK_ID=[" + taskInfo.taskId + "]"
                    + ", name=[" + taskInfo.name + "]");
            // Any other status clears the entry, so a later run of the same task logs its first
            // progress again.
            progressCache.remove(taskInfo.taskId);
        }
        synchronized (listeners) {
            pendingListeners.clear();
            pendingListeners.addAll(listeners);
        }
        notifyListeners(status, taskInfo, pendingListeners);
        pendingListeners.clear();
    }

    private void notifyListeners(DownloadStatus status, TaskInfo taskInfo, List<DownloadStatusListener> listeners) {
        for (DownloadStatusListener listener : listeners) {
            listener.onDownloadStatusChanged(status, taskInfo);
        }
    }

    /**
     * Holder idiom: the instance and its thread are created on the first getInstance call, once,
     * during class initialization.
     */
    private static final class InstanceHolder {
        private static CallDispatcher instance = new CallDispatcher();
    }
}
