package com.tencent.klevin.download.store;

import com.tencent.klevin.download.DownloadRequest;
import com.tencent.klevin.download.manager.DownloadTask;
import com.tencent.klevin.download.manager.SliceTask;

import java.util.List;

/**
 * The download tasks, kept so that a later run of the app finds them again. Each task is one object for as long as
 * the store lives: what changes on it is saved by update().
 */
public interface TaskStore {
    /** Hears each task the store loads from its storage. */
    interface TaskListener {
        void onTaskLoaded(DownloadTask task);
    }

    /** The task of this URL and name, or null. */
    DownloadTask findTask(String url, String name);

    /**
     * Makes a new task with a new id each time; call findTask() first to reuse one.
     */
    DownloadTask createTask(DownloadRequest request);

    /**
     * The id as text; text that is not a number finds nothing.
     */
    DownloadTask findTaskById(String id);

    /**
     * Null when no task has this id.
     */
    DownloadTask getTaskById(int id);

    List<DownloadTask> getAllTasks();

    List<DownloadTask> getFinishedTasks();

    /** The tasks to download again: those neither complete, installed, deleted nor failed. */
    List<DownloadTask> getNonFinishedTasks();

    /** The ranges of the task's file and what is written of them; empty while its size is unknown. */
    List<SliceTask> getSliceList(int id);

    /**
     * Saves the task's current fields. The task must be one this store returned.
     */
    void update(DownloadTask task);

    /** Forgets the task's progress. */
    void reset(int id);

    void remove(int id);
}
