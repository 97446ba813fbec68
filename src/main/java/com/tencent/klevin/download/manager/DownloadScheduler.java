/*
 * Schedules download tasks on one dedicated looper thread, keeping a list of started runners and a
 * queue of waiting tasks that every public entry point changes only inside runnables sent through
 * runOnSchedulerThread. Requests to start, pause, resume, remove or restart a task, together with
 * runner callbacks and network switches, all lead to scheduleNextDownloadTask. That method moves
 * waiting tasks into runners while the cap on non-HIGH runners allows. Runner callbacks drop the
 * finished runner from the started list before rescheduling, so a slot is freed before the next
 * task is picked. Network switches rebuild the waiting queue from the task store and from the
 * started runners, then sort it with PriorityComparator.
 */
package com.tencent.klevin.download.manager;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.tencent.klevin.KlevinManager;
import com.tencent.klevin.download.CancelReason;
import com.tencent.klevin.download.DownloadError;
import com.tencent.klevin.download.DownloadStatus;
import com.tencent.klevin.download.DownloadType;
import com.tencent.klevin.download.Executor;
import com.tencent.klevin.download.TaskPriority;
import com.tencent.klevin.download.store.TaskStore;
import com.tencent.klevin.download.network.NetworkMonitor;
import com.tencent.klevin.download.network.NetworkType;
import com.tencent.klevin.download.util.Logger2;
import com.tencent.klevin.download.api.DownloadComponents;
import com.tencent.klevin.utils.FileUtils;
import com.tencent.klevin.utils.ReportUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Single-threaded scheduler for download tasks. Both queues are only touched from this thread's
 * looper, so they are plain LinkedLists with no locking. startedRunners holds runners that have
 * been started, and waitingTasks holds tasks still waiting for a slot.
 */
final class DownloadScheduler extends HandlerThread implements TaskRunner.TaskRunnerListener, TaskController, NetworkMonitor.NetworkChangeListener {

    private final DownloadComponents components;
    private final TaskStore taskStore;

    private final int maxConcurrent;

    private final LinkedList<TaskRunner> startedRunners = new LinkedList<TaskRunner>();
    private final LinkedList<DownloadTask> waitingTasks = new LinkedList<DownloadTask>();

    private final Comparator<DownloadTask> priorityComparator;

    private final CallbackDispatcher statusReporter;
    private final NetworkMonitor networkMonitor;

    private Handler handler;

    private Executor executor;

    DownloadScheduler(DownloadComponents components, TaskStore taskStore) {
        // The thread is named "down_sdl" and given thread priority -1.
        super("down_sdl", -1);

        priorityComparator = new PriorityComparator();

        this.components = components;
        this.taskStore = taskStore;

        // The cap on concurrent non-HIGH runners is taken from getMaxRunning(). HIGH-priority tasks
        // never count toward it.
        maxConcurrent = this.components.getMaxRunning();

        statusReporter = this.components.getDispatcher();
        networkMonitor = this.components.getNetworkMonitor();
        networkMonitor.addListener(this);
        Logger2.log("KLEVINSDK_DOWNLOAD::DownScheduler", "DownloadScheduler() init");
        // start() has to come before getLooper(), because HandlerThread only has a looper once the
        // thread runs; the handler built from it is what runOnSchedulerThread uses to post work.
        this.start();
        handler = new Handler(getLooper());
    }

    @Override
    public void loadNonFinishedTasks() {
        runOnSchedulerThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Logger2.log("KLEVINSDK_DOWNLOAD::DownScheduler", "loadAllNonFinishList ...");
                    loadAllNonFinishList();
                } catch (Throwable e) {
                    KlevinManager.reportException(e);
                }
            }
        });
    }

    /**
     * HIGH tasks that are allowed on the current network start at once, past the cap, while the
     * rest are sorted into waitingTasks. For example, on MOBILE a task with policy WIFI is set to
     * PAUSE with no event and not queued. On NO_NETWORK, or any type other than WIFI, QUEEN and
     * MOBILE, no task is queued or changed.
     */
    private void loadAllNonFinishList() {
        List<DownloadTask> list = taskStore.getNonFinishedTasks();
        Logger2.log("KLEVINSDK_DOWNLOAD::DownScheduler", "loadAllNonFinishList size:[" + (list == null ? 0 : list.size()) + "]");
        if (list != null) {
            NetworkType networkType = networkMonitor.getNetworkType();
            boolean isMobile = networkType == NetworkType.MOBILE;
            boolean isWifi = networkType == NetworkType.WIFI || networkType == NetworkType.QUEEN;
            List<DownloadTask> highPriorityTasks = new ArrayList<DownloadTask>();
            for (DownloadTask task : list) {
                NetworkPolicy policy = task.getNetworkPolicy();
                if (isWifi) { // 网络在wifi状态下,下载所有任务
                    if (task.getPriority() == TaskPriority.HIGH) {
                        highPriorityTasks.add(task);
                        continue;
                    }

                    waitingTasks.add(task);
                    continue;
                }
                if (isMobile) { // 网络在数据状态下,下载指定任务
                    if (policy == NetworkPolicy.ALL_NETWORK) {
                        if (task.getPriority() == TaskPriority.HIGH) {
                            highPriorityTasks.add(task);
                            continue;
                        }
                        waitingTasks.add(task);
                        continue;
                    }
                    task.setStatus(DownloadStatus.PAUSE);
                }
            }
            // Sorting before scheduling makes the head of the queue the task that
            // PriorityComparator orders first.
            Collections.sort(waitingTasks, priorityComparator);
            Logger2.log("KLEVINSDK_DOWNLOAD::DownScheduler", "loadAllNonFinishList [HIGH] = " + highPriorityTasks);
            Logger2.log("KLEVINSDK_DOWNLOAD::DownScheduler", "loadAllNonFinishList [NORMAL] =" + waitingTasks);
            if (!highPriorityTasks.isEmpty()) {
                for (DownloadTask task : highPriorityTasks) {
                    startTaskNow(task);
                }
            }
            scheduleNextDownloadTask();
        }
    }

    /**
     * When called from the scheduler's own looper, the runnable runs inline at once rather than
     * being posted. This lets callbacks that already run on this thread change the queues without
     * a second hop.
     */
    private void runOnSchedulerThread(Runnable runnable) {
        if (executor != null) {
            executor.execute(runnable);
        }
        if (handler != null) {
            if (handler.getLooper() == Looper.myLooper()) {
                runnable.run();
            } else {
                handler.post(runnable);
            }
        }
    }

    @Override
    public void startDownloadTask(final DownloadTask task) {
        Logger2.log("KLEVINSDK_DOWNLOAD::DownScheduler", "startDownloadTask: " + task);
        statusReporter.onStatusChanged(DownloadStatus.CREATE, task);
        runOnSchedulerThread(new Runnable() {
            @Override
            public void run() {
                try {
                    dispatchTask(task, false);
                } catch (Throwable e) {
                    KlevinManager.reportException(e);
                }
            }
        });
    }

    /**
     * forceStart skips the network test, so a resumed task can start even on NO_NETWORK or on
     * MOBILE with a WIFI policy. Without it, such a task is set to PAUSE with
     * CancelReason.NO_NETWORK, even in the mobile case. A task that is blocked only by the cap
     * becomes WAITING and is moved to the tail of the queue.
     */
    private void dispatchTask(DownloadTask task, boolean forceStart) {
        TaskPriority priority = task.getPriority();
        NetworkType networkType = networkMonitor.getNetworkType();
        boolean isNoNetwork = forceStart ? false : (networkType == NetworkType.NO_NETWORK || (networkType == NetworkType.MOBILE && task.getNetworkPolicy() == NetworkPolicy.WIFI));
        if (isNoNetwork) {
            task.setCancelReason(CancelReason.NO_NETWORK);
            task.setStatus(DownloadStatus.PAUSE);
            statusReporter.onStatusChanged(DownloadStatus.PAUSE, task);
        } else if (priority == TaskPriority.HIGH || canStartNormalTask()) {
            startTaskNow(task);
        } else {
            task.setCancelReason(CancelReason.NONE);
            task.setStatus(DownloadStatus.WAITING);
            statusReporter.onStatusChanged(DownloadStatus.WAITING, task);

            // Requeueing appends without sorting, so the task waits behind everything already
            // queued until a later network switch re-sorts the queue.
            requeuePendingTask(task);
            scheduleNextDownloadTask();
        }
    }

    /**
     * Starts a runner at once without checking the concurrency cap. Callers decide whether the
     * task may start. The runner is added to startedRunners before start(), so a listener callback
     * can find and remove it.
     */
    private void startTaskNow(DownloadTask task) {
        // Resumed APK downloads, those with a non-zero resume count, are reported as
        // "download_resume" under the task's "requestId" extra.
        if (task.getType() == DownloadType.APK && task.getResumeCount() != 0) {
            ReportUtils.report((String) task.getExtras().get("requestId"), "download_resume");
        }
        TaskRunner runner = task.getRunner();
        if (runner == null) {
            // A new runner is built from the slices the store holds for this task id, so a
            // download that was started before continues from its saved slices.
            List<SliceTask> sliceList = taskStore.getSliceList(task.getId());
            Logger2.log("KLEVINSDK_DOWNLOAD::DownScheduler", "[START_RIGHT_NOW] called with: task = [" + task + "], sliceList = [" + sliceList + "]");
            TaskRunner taskRunner = null;
            try {
                taskRunner = new SliceTaskRunner(task, sliceList, components, taskStore);
                startedRunners.addLast(taskRunner);

                taskRunner.setListener(DownloadScheduler.this);
                taskRunner.start();
            } catch (Exception e) {
                // If building or starting the runner throws, the exception is only printed. A
                // runner already added to startedRunners stays there and keeps counting toward the
                // cap.
                e.printStackTrace();
            }
        } else {
            // A runner that is already started stays in the started queue once, so it holds one
            // slot and leaves none behind when it ends.
            if (!startedRunners.contains(runner)) {
                startedRunners.addLast(runner);
            }

            runner.setListener(DownloadScheduler.this);
            runner.start();
        }
    }

    /**
     * Removing first keeps a task in the queue at most once; the task then sits at the tail, so
     * calling this twice leaves one entry.
     */
    private void requeuePendingTask(DownloadTask task) {
        waitingTasks.remove(task);
        waitingTasks.addLast(task);
    }

    private void scheduleNextDownloadTask() {
        NetworkType networkType = networkMonitor.getNetworkType();

        Logger2.log("KLEVINSDK_DOWNLOAD::DownScheduler", "scheduleNextDownloadTask: network=[" + networkType + "], " +
                "running=[" + startedRunners.size() + "], pending=[" + waitingTasks.size() + "]");

        // Nothing is started without a network. Waiting tasks stay queued until a later switch
        // rebuilds the queue.
        if (networkType == NetworkType.NO_NETWORK) {
            return;
        }

        while (true) {
            DownloadTask task = waitingTasks.peekFirst();
            // The loop stops at the first non-HIGH task the cap refuses, so any HIGH task behind
            // it in the queue also waits until the next scheduling pass.
            if (task == null || (task.getPriority() != TaskPriority.HIGH && !canStartNormalTask())) {
                break;
            }
            waitingTasks.remove(task);

            startTaskNow(task);
        }
    }

    /**
     * Counts started runners whose task is not HIGH against maxConcurrent; null runners and
     * runners with no task are not counted. With maxConcurrent 2 and started runners for one HIGH
     * and two NORMAL tasks, the count is 2, so no normal task may start, but a HIGH one still can.
     */
    private boolean canStartNormalTask() {
        int findNormalCount = 0;
        // The loop walks a copy of startedRunners, so the live list is not iterated here.
        List<TaskRunner> runners = new ArrayList<TaskRunner>(startedRunners);
        for (TaskRunner runner : runners) {
            if (runner == null) {
                continue;
            }
            DownloadTask task = runner.getTask();
            if (task == null) {
                continue;
            }
            TaskPriority priority = task.getPriority();
            if (priority != TaskPriority.HIGH) {
                ++findNormalCount;
            }
        }
        return findNormalCount < maxConcurrent;
    }

    @Override
    public void pauseDownloadTask(final DownloadTask task, final CancelReason reason) {

        Logger2.log("KLEVINSDK_DOWNLOAD::DownScheduler", "pauseDownloadTask() called with: task = [" + task + "], reason = [" + reason + "]");

        // A completed task is ignored before any work is posted, so its runner is not cancelled
        // and no PAUSE event is sent.
        if (task.getStatus() == DownloadStatus.COMPLETE) {
            Logger2.log("KLEVINSDK_DOWNLOAD::DownScheduler", "pauseDownloadTask() [ignore reason: COMPLETE] called with: task = [" + task + "] ");
            return;
        }

        runOnSchedulerThread(new Runnable() {
            @Override
            public void run() {
                try {
                    final TaskRunner runner = findRunner(task);

                    task.setCancelReason(reason);
                    // With no started runner the pause is finished here. Otherwise the runner's
                    // cancel leads to onRunnerPause, which drops it and reschedules from there.
                    if (runner == null) {
                        waitingTasks.remove(task);

                        task.setStatus(DownloadStatus.PAUSE);
                        statusReporter.onStatusChanged(DownloadStatus.PAUSE, task);
                    } else {
                        runner.cancel(reason);
                    }

                    scheduleNextDownloadTask();
                } catch (Throwable e) {
                    KlevinManager.reportException(e);
                }
            }
        });
    }

    /**
     * Matches by task id, not identity, and unlinks the runner from startedRunners as a side
     * effect. So pause, remove and restart free the slot before the cancelled runner reports back,
     * and the later removeRunner call finds nothing to remove from the list.
     */
    private TaskRunner findRunner(DownloadTask task) {
        Iterator<TaskRunner> iterator = startedRunners.iterator();
        while (iterator.hasNext()) {
            TaskRunner runner = iterator.next();
            if (runner.getTask().getId() == task.getId()) {
                iterator.remove();
                return runner;
            }
        }
        return null;
    }

    @Override
    public void resumeDownloadTask(final DownloadTask task, final boolean forceStart) {

        Logger2.log("KLEVINSDK_DOWNLOAD::DownScheduler", "resumeDownloadTask() called with: task = [" + task + "]");

        runOnSchedulerThread(new Runnable() {
            @Override
            public void run() {
                try {
                    dispatchTask(task, forceStart);
                } catch (Throwable e) {
                    KlevinManager.reportException(e);
                }
            }
        });
    }

    @Override
    public void removeDownloadTask(final DownloadTask task) {

        Logger2.log("KLEVINSDK_DOWNLOAD::DownScheduler", "removeDownloadTask() called with: task = [" + task + "]");

        runOnSchedulerThread(new Runnable() {
            @Override
            public void run() {
                try {
                    TaskRunner runner = findRunner(task);
                    // A started runner is only cancelled with REMOVE here; deleteTask then runs
                    // from onRunnerPause once the runner reports the cancel.
                    if (runner != null) {
                        runner.cancel(CancelReason.REMOVE);
                    } else {
                        waitingTasks.remove(task);

                        deleteTask(task);
                    }

                    scheduleNextDownloadTask();
                } catch (Throwable e) {
                    KlevinManager.reportException(e);
                }
            }
        });
    }

    /**
     * Sends the DELETE event, then drops the task from the store, releases it, and deletes the
     * file named by the task key plus "_secondconfirm".
     */
    private void deleteTask(DownloadTask task) {
        task.setStatus(DownloadStatus.DELETE);
        statusReporter.onStatusChanged(DownloadStatus.DELETE, task);
        taskStore.remove(task.getId());

        task.release();

        FileUtils.deleteFile(task.getTaskKey() + "_secondconfirm");
    }

    @Override
    public void restartDownloadTask(final DownloadTask task) {

        Logger2.log("KLEVINSDK_DOWNLOAD::DownScheduler", "restartDownloadTask() called with: task = [" + task + "]");

        runOnSchedulerThread(new Runnable() {
            @Override
            public void run() {
                try {
                    TaskRunner runner = findRunner(task);
                    // As with removal, a started runner is cancelled with RESTART, and restartTask
                    // runs later from onRunnerPause.
                    if (runner != null) {
                        runner.cancel(CancelReason.RESTART);
                    } else {
                        waitingTasks.remove(task);
                        restartTask(task);
                    }

                    scheduleNextDownloadTask();
                } catch (Throwable e) {
                    KlevinManager.reportException(e);
                }
            }
        });
    }

    /**
     * Resets the task's stored slices and in-memory progress and releases it, then puts it at the
     * tail of the waiting queue. Callers run scheduleNextDownloadTask afterwards to start it when
     * a slot is free.
     */
    private void restartTask(DownloadTask task) {
        task.setStatus(DownloadStatus.RESTART);
        statusReporter.onStatusChanged(DownloadStatus.RESTART, task);
        taskStore.reset(task.getId());

        task.resetProgress();
        task.release();

        requeuePendingTask(task);
    }

    /**
     * Lets holders of the TaskController run their own work on the scheduler thread, in order with
     * the queue changes.
     */
    @Override
    public void post(Runnable runnable) {
        runOnSchedulerThread(runnable);
    }

    @Override
    public void onRunnerOk(final TaskRunner runner, DownloadTask task) {
        Logger2.log("KLEVINSDK_DOWNLOAD::DownScheduler", "onRunnerOk() called task = [" + task + "]");
        runOnSchedulerThread(new Runnable() {
            @Override
            public void run() {
                try {
                    removeRunner(runner);

                    scheduleNextDownloadTask();
                } catch (Throwable e) {
                    KlevinManager.reportException(e);
                }
            }
        });
    }

    @Override
    public void onRunnerFailed(final TaskRunner runner, DownloadTask task, DownloadError error) {
        Logger2.log("KLEVINSDK_DOWNLOAD::DownScheduler", "onRunnerFailed() called task = [" + task + "], error = [" + error + "]");
        runOnSchedulerThread(new Runnable() {
            @Override
            public void run() {
                try {
                    removeRunner(runner);

                    scheduleNextDownloadTask();
                } catch (Throwable e) {
                    KlevinManager.reportException(e);
                }
            }
        });
    }

    /**
     * Destroys the runner and drops it from startedRunners, which frees its slot in
     * canStartNormalTask.
     */
    private void removeRunner(TaskRunner runner) {
        runner.destroy();
        startedRunners.remove(runner);
    }

    @Override
    public void onRunnerPause(final TaskRunner runner, final DownloadTask task, final CancelReason reason) {
        Logger2.log("KLEVINSDK_DOWNLOAD::DownScheduler", "onRunnerPause() called task = [" + task + "], reason = [" + reason + "]");
        runOnSchedulerThread(new Runnable() {
            @Override
            public void run() {
                try {
                    removeRunner(runner);

                    // After a NO_NETWORK cancel nothing is rescheduled. The task is picked up
                    // again only when a WIFI or QUEEN switch reloads unfinished tasks from the
                    // store.
                    if (reason == CancelReason.NO_NETWORK) {
                        // do nothing
                    } else {
                        if (reason == CancelReason.REMOVE) {
                            deleteTask(task);
                        } else if (reason == CancelReason.RESTART) {
                            restartTask(task);
                        }

                        scheduleNextDownloadTask();
                    }
                } catch (Throwable e) {
                    KlevinManager.reportException(e);
                }
            }
        });
    }

    /**
     * Started runners are cancelled, and each reports back through onRunnerPause. Waiting tasks
     * are set to PAUSE with an event, and the waiting queue is then emptied.
     */
    private void pauseAllTasksCauseByNoNetwork() {
        Logger2.log("KLEVINSDK_DOWNLOAD::DownScheduler", "pauseAllTasksCauseByNoNetwork() called");

        CancelReason reason = CancelReason.NO_NETWORK;
        // Cancelling does not remove runners from startedRunners here; each runner leaves the list
        // when its onRunnerPause callback runs removeRunner.
        for (TaskRunner runner : startedRunners) {
            if (runner != null) {
                runner.cancel(reason);
            }
        }

        for (DownloadTask task : waitingTasks) {
            if (task != null) {
                task.setCancelReason(reason);
                task.setStatus(DownloadStatus.PAUSE);
                statusReporter.onStatusChanged(DownloadStatus.PAUSE, task);
            }
        }
        waitingTasks.clear();
    }

    @Override
    public void onNetworkSwitch(final NetworkType type) {
        runOnSchedulerThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Logger2.log("KLEVINSDK_DOWNLOAD::DownScheduler", "onNetworkSwitch: [" + type + "]");

                    if (type == NetworkType.NO_NETWORK) {
                        pauseAllTasksCauseByNoNetwork();
                    } else if (type == NetworkType.WIFI || type == NetworkType.QUEEN) {
                        resumeAllTasksCauseByWifi();
                    } else if (type == NetworkType.MOBILE) {
                        pauseTaskListCauseByMobileNetwork();
                    }
                } catch (Throwable e) {
                    KlevinManager.reportException(e);
                }
            }
        });
    }

    /**
     * Rebuilds waitingTasks from the tasks of started runners plus every unfinished task in the
     * store, dropping store entries whose id a started runner already holds, so each id appears
     * once. Tasks of started runners go through startTaskNow again, which reuses the existing
     * runner and does not add a second list entry.
     */
    private void resumeAllTasksCauseByWifi() {
        waitingTasks.clear();

        Map<Integer, DownloadTask> runningTaskMap = new HashMap<Integer, DownloadTask>();
        for (TaskRunner runner : startedRunners) {
            if (runner == null) {
                continue;
            }
            DownloadTask task = runner.getTask();
            if (task == null) {
                continue;
            }
            runningTaskMap.put(task.getId(), task);
            waitingTasks.add(task);
        }

        List<DownloadTask> list = taskStore.getNonFinishedTasks();
        if (list != null) {
            if (!runningTaskMap.isEmpty()) {
                Iterator<DownloadTask> iterator = list.iterator();
                while (iterator.hasNext()) {
                    DownloadTask task = iterator.next();
                    if (task != null && runningTaskMap.containsKey(task.getId())) {
                        iterator.remove();
                        Logger2.log("KLEVINSDK_DOWNLOAD::DownScheduler", "resumeAllTasksCauseByWifi() skip task:" + task);
                    }
                }
            }
            // Tasks in the store list are added as returned; only the ones matched by id to a
            // started runner were filtered out above.
            waitingTasks.addAll(list);
        }
        Logger2.log("KLEVINSDK_DOWNLOAD::DownScheduler", "resumeAllTasksCauseByWifi() list:" + list);

        Collections.sort(waitingTasks, priorityComparator);

        scheduleNextDownloadTask();
    }

    private void pauseTaskListCauseByMobileNetwork() {
        Logger2.log("KLEVINSDK_DOWNLOAD::DownScheduler", "pauseTaskListCauseByMobileNetwork() called");

        // Every started runner is cancelled with AUTO_PAUSE and unlinked from the list here. Only
        // non-APK tasks are carried over into the new queue, so APK downloads stop on mobile data.
        Iterator<TaskRunner> iterator = startedRunners.iterator();
        LinkedList<DownloadTask> newList = new LinkedList<DownloadTask>();
        while (iterator.hasNext()) {
            TaskRunner runner = iterator.next();
            if (runner != null) {
                runner.cancel(CancelReason.AUTO_PAUSE);

                DownloadTask task = runner.getTask();
                if (task != null && task.getType() != DownloadType.APK) {
                    newList.add(task);
                }
            }
            iterator.remove();
        }

        // Waiting APK tasks get AUTO_PAUSE as cancel reason and a PAUSE event, and are left out of
        // the new queue.
        for (DownloadTask task : waitingTasks) {
            if (task.getType() == DownloadType.APK) {
                task.setCancelReason(CancelReason.AUTO_PAUSE);
                statusReporter.onStatusChanged(DownloadStatus.PAUSE, task);
            } else {
                newList.add(task);
            }
        }

        List<DownloadTask> list = taskStore.getNonFinishedTasks();
        if (list != null) {
            for (DownloadTask task : list) {
                // The contains check uses the list's equality, so a store task equal to one
                // already carried over is not added twice.
                if (task.getType() != DownloadType.APK && !newList.contains(task)) {
                    newList.add(task);
                }
            }
        }

        waitingTasks.clear();
        waitingTasks.addAll(newList);

        Collections.sort(waitingTasks, priorityComparator);

        scheduleNextDownloadTask();
    }

    /**
     * Tasks of equal priority are ordered by ascending sequence. Otherwise the lower priority
     * value sorts first, so after Collections.sort the head of waitingTasks is the task with the
     * smallest priority value and, among those, the smallest sequence.
     */
    private static class PriorityComparator implements Comparator<DownloadTask> {

        @Override
        public int compare(DownloadTask lhs, DownloadTask rhs) {
            if (lhs.getPriority() == rhs.getPriority()) {
                // Example: two tasks with the same priority and sequences 5 and 3 compare as 1, so
                // the sequence 3 task comes first.
                if (lhs.getSequence() > rhs.getSequence()) {
                    return 1;
                }
                if (lhs.getSequence() == rhs.getSequence()) {
                    return 0;
                }
                return -1;
            }
            int l = lhs.getPriority().getValue();
            int r = rhs.getPriority().getValue();
            // Example: priority values 2 and 0 compare as 1, so the task with value 0 sorts ahead.
            if (l > r) {
                return 1;
            }
            if (l == r) {
                return 0;
            }
            return -1;
        }

    }
}
