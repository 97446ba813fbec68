/*
 * Entry point of the download engine. It checks requests at once, then posts each start, pause and
 * delete to the scheduler, where the work runs later against the task store. Starting looks up an
 * existing task by url and name and, depending on its status, creates, restarts, resumes or leaves
 * it alone. Queries read the store directly on the caller's thread and convert tasks to TaskInfo.
 * Status updates go through the shared callback dispatcher to the listeners, and errors inside
 * queued work are caught and reported.
 */
package com.tencent.klevin.download.manager;

import android.content.Context;
import android.text.TextUtils;

import com.tencent.klevin.KlevinManager;
import com.tencent.klevin.download.CancelReason;
import com.tencent.klevin.download.DownloadConfig;
import com.tencent.klevin.download.DownloadEngine;
import com.tencent.klevin.download.DownloadRequest;
import com.tencent.klevin.download.DownloadStatus;
import com.tencent.klevin.download.DownloadStatusListener;
import com.tencent.klevin.download.DownloadType;
import com.tencent.klevin.download.TaskInfo;
import com.tencent.klevin.download.store.TaskStore;
import com.tencent.klevin.download.store.TaskStoreFactory;
import com.tencent.klevin.download.network.NetworkType;
import com.tencent.klevin.download.util.FileUtils;
import com.tencent.klevin.download.util.Logger2;
import com.tencent.klevin.base.log.ARMLog;
import com.tencent.klevin.download.api.DownloadComponents;
import com.tencent.klevin.utils.ReportUtils;

import java.util.List;

/**
 * 下载管理类。
 */
public class DownloadManagerImpl implements DownloadEngine {

    private final DownloadComponents components;
    private final TaskStore taskStore;
    /**
     * Scheduler that both runs queued commands through post and starts, pauses, resumes and
     * removes tasks; it is given the components and the store.
     */
    private final TaskController taskQueue;
    private final DownloadCallbackPolicy callbackPolicy;

    public DownloadManagerImpl(Context context, DownloadConfig config) {
        components = new DefaultDownloadComponents(context, config);
        callbackPolicy = new DefaultCallbackPolicy();
        // The store needs the callback policy and the scheduler needs the store, so these must be
        // built in this order.
        taskStore = TaskStoreFactory.create(context, callbackPolicy, new DefaultTaskListener());
        taskQueue = new DownloadScheduler(components, taskStore);
    }

    @Override
    public int startDownload(String url, String name) {
        Logger2.i("KLEVINSDK_DOWNLOAD::Manager", "START_DOWNLOAD"
                + " called with: url = [" + url + "]");
        // Returns the nonzero code from validateUrl without queueing anything; 0 means the request
        // was queued, not that the download has started.
        int error_code = validateUrl(url);
        if (error_code != 0) {
            return error_code;
        }

        DownloadRequest request = new DownloadRequest.Builder(url)
                .setName(name)
                .setAutoStart(true)
                .build();
        doStartDownload(request);
        return 0;
    }

    @Override
    public int startDownload(DownloadRequest request) {
        Logger2.i("KLEVINSDK_DOWNLOAD::Manager", "START_DOWNLOAD"
                + " called with: downloadInfo = [" + request + "]");
        if (request == null) {
            Logger2.e("KLEVINSDK_DOWNLOAD::Manager", "START_DOWNLOAD ERR code=[-10026]");
            return -10026;
        }
        ARMLog.i("DOWNLOAD_TRACKING", request.name + "--download start time : " + System.currentTimeMillis());
        // The request's own type, extras and flags are kept; only its url is checked here.
        int error_code = validateUrl(request.url);
        if (error_code == 0) {
            doStartDownload(request);
        }
        return error_code;
    }

    /**
     * Checks run in order: an empty url returns -10024, a url that is neither http nor https
     * returns -10025, and no network returns -10027. The first failing check wins, so an empty url
     * with no network gives -10024.
     */
    private int validateUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            Logger2.e("KLEVINSDK_DOWNLOAD::Manager", "START_DOWNLOAD ERR code=[-10024]");
            return -10024;
        }

        if (!FileUtils.isHttpUrl(url) && !FileUtils.isHttpsUrl(url)) {
            Logger2.e("KLEVINSDK_DOWNLOAD::Manager", "START_DOWNLOAD ERR code=[-10025]");
            return -10025;
        }

        // The network is checked when the call is made, not when the queued work later runs.
        if (components.getNetworkMonitor().getNetworkType() == NetworkType.NO_NETWORK) {
            Logger2.e("KLEVINSDK_DOWNLOAD::Manager", "START_DOWNLOAD ERR code=[-10027]");
            return -10027;
        }
        return 0;
    }

    private void doStartDownload(final DownloadRequest info) {
        // The lookup and every task change run inside the posted Runnable, not on the caller's
        // thread.
        taskQueue.post(new Runnable() {
            @Override
            public void run() {
                try {
                    Logger2.i("KLEVINSDK_DOWNLOAD::Manager", "DO_START_DOWNLOAD"
                            + " downloadInfo = [" + info + "]");
                    // Looks the task up by url and name; a miss creates a new task and starts it.
                    DownloadTask findTask = taskStore.findTask(info.url, info.name);
                    Logger2.i("KLEVINSDK_DOWNLOAD::Manager", "DO_START_DOWNLOAD"
                            + " find_task = [" + (findTask == null ? "IS_NULL" : findTask) + "]");
                    if (findTask == null) {
                        DownloadTask new_task = taskStore.createTask(info);
                        Logger2.i("KLEVINSDK_DOWNLOAD::Manager", "DO_START_DOWNLOAD"
                                + " START new_task = [" + new_task + "]");
                        taskQueue.startDownloadTask(new_task);
                        // Only APK downloads send the download_start report, keyed by the
                        // requestId extra.
                        if (info.downloadType == DownloadType.APK) {
                            ReportUtils.report(info.extras.get("requestId"), "download_start");
                        }
                        ARMLog.i("DOWNLOAD_TRACKING", info.name + "--download new_task time : " + System.currentTimeMillis());
                    } else {
                        //如果任务已存在
                        DownloadStatus status = findTask.getStatus();
                        // A completed task whose file is missing is restarted and, for APK,
                        // reported as a new start.
                        if (status == DownloadStatus.COMPLETE) {
                            //如果任务已下载完成
                            if (!findTask.isFileExists()) {
                                //如果文件已经不存在
                                taskQueue.restartDownloadTask(findTask);
                                Logger2.i("KLEVINSDK_DOWNLOAD::Manager", "DO_START_DOWNLOAD"
                                        + " RESTART task = [" + findTask + "]");
                                if (info.downloadType == DownloadType.APK) {
                                    ReportUtils.report(info.extras.get("requestId"), "download_start");
                                }
                            } else {
                                // With the file present, the task is restarted only for APK;
                                // NORMAL and any other type keep the finished result.
                                Logger2.i("KLEVINSDK_DOWNLOAD::Manager", "DO_START_DOWNLOAD"
                                        + " ALREADY_FIN task = [" + findTask + "]");
                                // When an APK task is finished and its file exists, asking again
                                // deletes the file and downloads it again.
                                if (info.downloadType == DownloadType.APK) {
                                    //删除已存在的APK文件
                                    com.tencent.klevin.utils.FileUtils.deleteFile(findTask.getDirectory() + "/" + findTask.getFileName());
                                    taskQueue.restartDownloadTask(findTask);
                                } else if (info.downloadType == DownloadType.NORMAL) {
                                    //普通文件，无需删除文件
                                    Logger2.i("KLEVINSDK_DOWNLOAD::Manager", "info.downloadType == DownloadType.NORMAL");
                                }
                            }
                        } else if (status == DownloadStatus.CREATE
                                || status == DownloadStatus.PROGRESS
                                || status == DownloadStatus.START) {
                            // Tasks that are created, started or in progress are left as they are,
                            // so a repeated start has no effect on them.
                            Logger2.i("KLEVINSDK_DOWNLOAD::Manager", "DO_START_DOWNLOAD"
                                    + " DO_NOTHING task = [" + findTask + "]");
                        } else {
                            Logger2.i("KLEVINSDK_DOWNLOAD::Manager", "DO_START_DOWNLOAD"
                                    + " RESUME task = [" + findTask + "]");
                            // Every other status, INSTALLED included, leads to a resume.
                            taskQueue.resumeDownloadTask(findTask, false);
                        }
                        ARMLog.i("DOWNLOAD_TRACKING", info.name + "--download old_task status : " + status + "--time:" + System.currentTimeMillis());
                    }
                } catch (Throwable e) {
                    // Any error from the lookup or the scheduler is reported here instead of
                    // escaping the queued Runnable.
                    KlevinManager.reportException(e);
                }
            }
        });
    }

    @Override
    public void pauseDownload(final String url, final String name) {
        Logger2.i("KLEVINSDK_DOWNLOAD::Manager", "PAUSE_DOWNLOAD"
                + " called with: url = [" + url + "]");
        // An empty url makes pause do nothing, with no error code returned.
        if (!TextUtils.isEmpty(url)) {
            taskQueue.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        DownloadTask find_task = taskStore.findTask(url, name);
                        if (find_task != null) {
                            Logger2.i("KLEVINSDK_DOWNLOAD::Manager", "PAUSE_DOWNLOAD"
                                    + " find_task = [" + find_task + "]");
                            taskQueue.pauseDownloadTask(find_task, CancelReason.MANUAL);
                        } else {
                            // A missing task only logs a warning, and the caller is not told.
                            Logger2.w("KLEVINSDK_DOWNLOAD::Manager", "PAUSE_DOWNLOAD NO_TASK url= [" + url + "]");
                        }
                    } catch (Throwable e) {
                        KlevinManager.reportException(e);
                    }
                }
            });
        }
    }

    @Override
    public void deleteDownload(final String url, final String name) {
        Logger2.i("KLEVINSDK_DOWNLOAD::Manager", "DELETE_DOWNLOAD"
                + " called with: url = [" + url + "]");
        if (!TextUtils.isEmpty(url)) {
            taskQueue.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        DownloadTask find_task = taskStore.findTask(url, name);
                        if (find_task != null) {
                            Logger2.i("KLEVINSDK_DOWNLOAD::Manager", "DELETE_DOWNLOAD"
                                    + " find_task = [" + find_task + "]");
                            // Removal is left to the scheduler; this method does not touch the
                            // file itself.
                            taskQueue.removeDownloadTask(find_task);
                        } else {
                            Logger2.w("KLEVINSDK_DOWNLOAD::Manager", "DELETE_DOWNLOAD NO_TASK url= [" + url + "]");
                        }
                    } catch (Throwable e) {
                        KlevinManager.reportException(e);
                    }
                }
            });
        }
    }

    @Override
    public TaskInfo queryTask(String url, String name) {
        // Unlike start, pause and delete, queries run synchronously on the caller's thread against
        // the store.
        DownloadTask task = taskStore.findTask(url, name);
        if (task != null) {
            if (components.getListener() != null) {
                // Each successful query also passes the task's event tag to the buffer listener,
                // when one is set; a missing task sends nothing.
                components.getListener().onEvent(task.getEventTag());
            }
            return callbackPolicy.toTaskInfo(task);
        }
        return null;
    }

    @Override
    public DownloadTask findTask(String url) {
        // Passes a fixed name after the url, in the order (url, name) that findTask takes.
        return taskStore.findTask(url, "empty");
    }

    @Override
    public TaskInfo queryTaskInfo(String taskId) {
        // Looks the task up by a string id, while markInstalled and updateStatus take an int id.
        DownloadTask info = taskStore.findTaskById(taskId);
        if (info != null) {
            return callbackPolicy.toTaskInfo(info);
        }
        return null;
    }

    @Override
    public List<DownloadTask> getAllTasks() {
        // Returns the store's tasks as they are, without converting them to TaskInfo.
        return taskStore.getAllTasks();
    }

    @Override
    public List<DownloadTask> getFinishedTasks() {
        return taskStore.getFinishedTasks();
    }

    @Override
    public void addListener(DownloadStatusListener listener) {
        Logger2.i("KLEVINSDK_DOWNLOAD::Manager", "ADD_LISTENER"
                + " called with: listener = [" + listener + "]");
        // Listeners are registered on the shared dispatcher singleton, so they receive events from
        // every engine that uses it.
        components.getDispatcher().addListener(listener);
    }

    @Override
    public void removeListener(DownloadStatusListener listener) {
        Logger2.i("KLEVINSDK_DOWNLOAD::Manager", "REMOVE_LISTENER"
                + " called with: listener = [" + listener + "]");
        components.getDispatcher().removeListener(listener);
    }

    @Override
    public void loadNonFinishedTasks() {
        if (taskQueue != null) {
            taskQueue.loadNonFinishedTasks();
        }
    }

    @Override
    public void markInstalled(int id) {
        DownloadTask info = taskStore.getTaskById(id);
        if (info != null) {
            // The task is updated before the dispatcher is told; an unknown id is ignored without
            // notice.
            info.setStatus(DownloadStatus.INSTALLED);
            components.getDispatcher().onStatusChanged(DownloadStatus.INSTALLED, info);
        }
    }

    @Override
    public void updateStatus(int id, DownloadStatus status) {
        // Works like markInstalled for any status, and notifies even when the status matches the
        // current one.
        DownloadTask info = taskStore.getTaskById(id);
        if (info != null) {
            info.setStatus(status);
            components.getDispatcher().onStatusChanged(status, info);
        }
    }

    @Override
    public void clearListeners() {
        // Clears the shared dispatcher's list, which also removes listeners that were added
        // through any other engine.
        components.getDispatcher().clearListeners();
    }
}
