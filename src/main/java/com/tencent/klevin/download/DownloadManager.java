package com.tencent.klevin.download;

import android.content.Context;

import com.tencent.klevin.download.manager.DownloadManagerImpl;

/**
 * Holds the one download engine, made at the SDK's start.
 */
public final class DownloadManager {
    private static volatile DownloadEngine instance;

    private DownloadManager() {
    }

    /** Makes the engine once, and queues again what a former run left unfinished. */
    public static synchronized void init(Context context, DownloadConfig config) {
        // Synchronized together with this check, so the engine is made only once; later calls are
        // ignored, even with another config.
        if (instance == null) {
            // Only the application context is kept, so this static field holds no activity alive.
            instance = new DownloadManagerImpl(context.getApplicationContext(), config);
            instance.loadNonFinishedTasks();
        }
    }

    /** The engine; null before the SDK's start. */
    public static DownloadEngine getInstance() {
        return instance;
    }
}
