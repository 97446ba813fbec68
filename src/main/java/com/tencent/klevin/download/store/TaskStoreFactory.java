package com.tencent.klevin.download.store;

import android.content.Context;
import android.os.Environment;

import com.tencent.klevin.download.manager.DownloadCallbackPolicy;

import java.io.File;

/**
 * Makes the task store: tasks kept in SQLite, files saved in the app's download folder.
 */
public final class TaskStoreFactory {
    private TaskStoreFactory() {
    }

    public static TaskStore create(Context context, DownloadCallbackPolicy policy, TaskStore.TaskListener listener) {
        // Null when shared storage is unavailable, so internal storage is the fallback. Neither
        // folder is created here.
        File directory = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (directory == null) {
            directory = new File(context.getFilesDir(), "download");
        }
        return new SqliteTaskStore(context, directory, policy, listener);
    }
}
