/*
 * Keeps download tasks in one SQLite table and serves them from an in-memory map that tasks()
 * fills on first use. On first use it reads every row in id order, turns each row into a
 * DownloadTask, reports it to the listener and keeps it under its id, so every later lookup
 * returns these same objects. createTask inserts a row and adds its task to the map, update writes
 * a task's fields back, and remove drops both the map entry and the row. The map is read and
 * changed under the store's own lock, because all of its callers are synchronized.
 */
package com.tencent.klevin.download.store;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.tencent.klevin.download.DownloadRequest;
import com.tencent.klevin.download.DownloadStatus;
import com.tencent.klevin.download.DownloadType;
import com.tencent.klevin.download.ResumeMode;
import com.tencent.klevin.download.TaskPriority;
import com.tencent.klevin.download.manager.DownloadCallbackPolicy;
import com.tencent.klevin.download.manager.DownloadTask;
import com.tencent.klevin.download.manager.NetworkPolicy;
import com.tencent.klevin.download.manager.SliceTask;
import com.tencent.klevin.download.util.Logger2;
import com.tencent.klevin.utils.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Tasks in the table download_task of klevin_download.db, loaded once into memory, where each stays one object.
 */
final class SqliteTaskStore extends SQLiteOpenHelper implements TaskStore {
    private static final String TAG = "KLEVINSDK_DOWNLOAD::TaskStore";
    private static final String TABLE = "download_task";

    /**
     * The folder each new task records as its directory; a loaded task keeps the folder stored in
     * its row.
     */
    private final File directory;
    private final DownloadCallbackPolicy policy;
    private final TaskListener listener;
    /**
     * Null until the first call to tasks(). A LinkedHashMap keeps the order in which tasks were
     * loaded and then created, so the lists built from it come out in that order.
     */
    private Map<Integer, DownloadTask> tasks;

    SqliteTaskStore(Context context, File directory, DownloadCallbackPolicy policy, TaskListener listener) {
        // Database version 1; SQLiteOpenHelper runs onCreate to make the table the first time the
        // file is opened.
        super(context, "klevin_download.db", null, 1);
        this.directory = directory;
        this.policy = policy;
        this.listener = listener;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Enum columns hold name() and are read back with valueOf, and extras hold a JSON text. A
        // row whose stored name matches no constant makes valueOf throw IllegalArgumentException
        // when the store loads.
        db.execSQL("CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT, url TEXT NOT NULL, name TEXT,"
                + " file_name TEXT NOT NULL, directory TEXT NOT NULL, type TEXT NOT NULL, priority TEXT NOT NULL,"
                + " network_policy TEXT NOT NULL, extras TEXT, sequence INTEGER NOT NULL, status TEXT NOT NULL,"
                + " total_bytes INTEGER NOT NULL, current_bytes INTEGER NOT NULL, resume_mode TEXT NOT NULL,"
                + " resume_count INTEGER NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    private synchronized Map<Integer, DownloadTask> tasks() {
        if (tasks == null) {
            tasks = new LinkedHashMap<>();
            // The cursor is closed by try-with-resources. The listener hears each task before it
            // is put in the map.
            try (Cursor cursor = getReadableDatabase().query(TABLE, null, null, null, null, null, "id")) {
                while (cursor.moveToNext()) {
                    DownloadTask task = fromCursor(cursor);
                    listener.onTaskLoaded(task);
                    tasks.put(task.getId(), task);
                    Logger2.i(TAG, "loaded " + policy.toTaskInfo(task));
                }
            }
        }
        return tasks;
    }

    private static DownloadTask fromCursor(Cursor c) {
        // Extras come back as strings, because each JSON value is read with getString. If the JSON
        // text cannot be parsed, a warning is logged and the task keeps whatever keys were read
        // before the error, which is none if the text itself is unreadable.
        Map<String, String> extras = new HashMap<>();
        try {
            JSONObject json = new JSONObject(c.getString(c.getColumnIndexOrThrow("extras")));
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                extras.put(key, json.getString(key));
            }
        } catch (JSONException e) {
            Logger2.w(TAG, "extras unreadable: " + e);
        }
        return new DownloadTask(c.getInt(c.getColumnIndexOrThrow("id")), c.getString(c.getColumnIndexOrThrow("url")),
                c.getString(c.getColumnIndexOrThrow("name")), c.getString(c.getColumnIndexOrThrow("file_name")),
                c.getString(c.getColumnIndexOrThrow("directory")),
                DownloadType.valueOf(c.getString(c.getColumnIndexOrThrow("type"))),
                TaskPriority.valueOf(c.getString(c.getColumnIndexOrThrow("priority"))),
                NetworkPolicy.valueOf(c.getString(c.getColumnIndexOrThrow("network_policy"))), extras,
                c.getLong(c.getColumnIndexOrThrow("sequence")),
                DownloadStatus.valueOf(c.getString(c.getColumnIndexOrThrow("status"))),
                c.getLong(c.getColumnIndexOrThrow("total_bytes")), c.getLong(c.getColumnIndexOrThrow("current_bytes")),
                ResumeMode.valueOf(c.getString(c.getColumnIndexOrThrow("resume_mode"))),
                c.getInt(c.getColumnIndexOrThrow("resume_count")));
    }

    private static ContentValues toValues(DownloadTask task) {
        ContentValues values = new ContentValues();
        values.put("url", task.getUrl());
        values.put("name", task.getTaskName());
        values.put("file_name", task.getFileName());
        values.put("directory", task.getDirectory());
        values.put("type", task.getType().name());
        values.put("priority", task.getPriority().name());
        values.put("network_policy", task.getNetworkPolicy().name());
        // The extras map becomes the text of one JSON object, and fromCursor reads it back key by
        // key.
        values.put("extras", new JSONObject(task.getExtras()).toString());
        values.put("sequence", task.getSequence());
        values.put("status", task.getStatus().name());
        values.put("total_bytes", task.getTotalBytes());
        values.put("current_bytes", task.getCurrentBytes());
        values.put("resume_mode", task.getResumeMode().name());
        values.put("resume_count", task.getResumeCount());
        return values;
    }

    /**
     * Equality that accepts nulls, so a task with no name matches a search for a null name.
     */
    private static boolean same(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public synchronized DownloadTask findTask(String url, String name) {
        // A linear scan in map order; the first task whose URL and name both match is returned.
        for (DownloadTask task : tasks().values()) {
            if (same(task.getUrl(), url) && same(task.getTaskName(), name)) {
                return task;
            }
        }
        return null;
    }

    @Override
    public synchronized DownloadTask createTask(DownloadRequest request) {
        String fileName = StringUtils.getFileName(request.url);
        // The creation time in milliseconds becomes the task's sequence.
        long sequence = System.currentTimeMillis();
        // This draft exists only to feed toValues. toValues never puts the id column, so SQLite
        // assigns the next AUTOINCREMENT id and the 0 here is never stored.
        DownloadTask draft = new DownloadTask(0, request.url, request.name, fileName, directory.getPath(),
                request.downloadType, request.priority, NetworkPolicy.ALL_NETWORK, request.extras, sequence,
                DownloadStatus.CREATE, 0, 0, ResumeMode.UNKNOWN, 0);
        // insertOrThrow throws on failure instead of returning -1, so no task is created without a
        // row.
        int id = (int) getWritableDatabase().insertOrThrow(TABLE, null, toValues(draft));
        // The task kept and returned carries the id that SQLite assigned. Every new task starts in
        // CREATE with zero bytes, ResumeMode.UNKNOWN and NetworkPolicy.ALL_NETWORK.
        DownloadTask task = new DownloadTask(id, request.url, request.name, fileName, directory.getPath(),
                request.downloadType, request.priority, NetworkPolicy.ALL_NETWORK, request.extras, sequence,
                DownloadStatus.CREATE, 0, 0, ResumeMode.UNKNOWN, 0);
        tasks().put(id, task);
        return task;
    }

    @Override
    public DownloadTask findTaskById(String id) {
        try {
            return getTaskById(Integer.parseInt(id));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    public synchronized DownloadTask getTaskById(int id) {
        return tasks().get(id);
    }

    @Override
    public synchronized List<DownloadTask> getAllTasks() {
        // A new list, so callers can keep or change it without touching the map; the tasks in it
        // are the stored objects themselves.
        return new ArrayList<>(tasks().values());
    }

    @Override
    public synchronized List<DownloadTask> getFinishedTasks() {
        List<DownloadTask> finished = new ArrayList<>();
        for (DownloadTask task : tasks().values()) {
            // Only COMPLETE and INSTALLED count as finished. DELETE and FAILED tasks appear in
            // neither this list nor getNonFinishedTasks.
            if (task.getStatus() == DownloadStatus.COMPLETE || task.getStatus() == DownloadStatus.INSTALLED) {
                finished.add(task);
            }
        }
        return finished;
    }

    @Override
    public synchronized List<DownloadTask> getNonFinishedTasks() {
        List<DownloadTask> unfinished = new ArrayList<>();
        for (DownloadTask task : tasks().values()) {
            DownloadStatus status = task.getStatus();
            if (status != DownloadStatus.COMPLETE && status != DownloadStatus.INSTALLED
                    && status != DownloadStatus.DELETE && status != DownloadStatus.FAILED) {
                unfinished.add(task);
            }
        }
        return unfinished;
    }

    @Override
    public synchronized List<SliceTask> getSliceList(int id) {
        DownloadTask task = tasks().get(id);
        // An unknown size (0 or less), or an unknown id, gives no slices. Otherwise the whole file
        // is one slice from 0 to total minus 1 inclusive, carrying the current byte count. For
        // example, 1000 total and 400 current gives 0-999 with 400.
        if (task == null || task.getTotalBytes() <= 0) {
            return Collections.emptyList();
        }
        return Collections.singletonList(new SliceTask(0, task.getTotalBytes() - 1, task.getCurrentBytes()));
    }

    @Override
    public synchronized void update(DownloadTask task) {
        // Writes every column of the task's row, matched by id. The map is left as it is, since it
        // already holds this same object.
        getWritableDatabase().update(TABLE, toValues(task), "id=?", new String[]{String.valueOf(task.getId())});
    }

    @Override
    public synchronized void reset(int id) {
        DownloadTask task = tasks().get(id);
        if (task != null) {
            // Clears the progress on the shared object first, then saves it to its row; an unknown
            // id changes nothing.
            task.resetProgress();
            update(task);
        }
    }

    @Override
    public synchronized void remove(int id) {
        // Removes the map entry first and then the row; an unknown id changes neither.
        tasks().remove(id);
        getWritableDatabase().delete(TABLE, "id=?", new String[]{String.valueOf(id)});
    }
}
