package com.tencent.klevin.download.cache;

/**
 * Lends each worker a stream buffer, known by the worker's id, until it gives it back.
 */
public interface WriterManager {
    StreamBuffer obtain(int id);

    /**
     * Each obtain for an id is meant to be matched by one release with that id.
     */
    void release(int id);
}
