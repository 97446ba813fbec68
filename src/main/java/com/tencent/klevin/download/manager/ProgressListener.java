package com.tencent.klevin.download.manager;

import com.tencent.klevin.download.slice.Slice;

/**
 * Hears each write of a worker: the bytes written, and the slice they belong to.
 */
public interface ProgressListener {
    void onSliceUpdate(int workerId, Slice slice);

    /**
     * Called on the worker's thread for every write, so it runs inside the download loop.
     */
    void onBytesWritten(int workerId, int bytes);
}
