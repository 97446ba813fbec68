/*
 * Hands out one StreamBuffer per integer id and recycles released buffers, so buffers are reused
 * rather than allocated for each download. obtain and release are synchronized because they share
 * the free list and the id map.
 */
package com.tencent.klevin.download.cache;

import android.util.SparseArray;

import com.tencent.klevin.download.util.Logger2;

import java.util.LinkedList;

public class BufferPool implements WriterManager {

    private LinkedList<StreamBuffer> freeBuffers;
    private SparseArray<StreamBuffer> inUse;

    public BufferPool() {
        this.freeBuffers = new LinkedList<>();
        this.inUse = new SparseArray<>();
    }

    @Override
    public synchronized StreamBuffer obtain(int id) {
        // Asking again for an id that already holds a buffer returns that same buffer, cleared,
        // not a second one.
        StreamBuffer buffer = inUse.get(id);
        if (buffer == null) {
            buffer = freeBuffers.pollFirst();
            if (buffer == null) {
                buffer = createBuffer();
            }
            inUse.put(id, buffer);
        }
        buffer.reset();
        buffer.resetTimers();
        Logger2.i("KLEVINSDK_DOWNLOAD::DownloadCache", "requireBuffer ... ");
        return buffer;
    }

    private StreamBuffer createBuffer() {
        Logger2.i("KLEVINSDK_DOWNLOAD::DownloadCache", "[CREATE] newBuffer");
        // Each new buffer holds 65536 bytes of data, read in 32768-byte chunks.
        return new StreamBuffer(65536, 32768);
    }

    @Override
    public synchronized void release(int id) {
        StreamBuffer buf = inUse.get(id);
        if (buf != null) {
            inUse.remove(id);
            buf.reset();
            freeBuffers.addLast(buf);
            buf.onRecycle();
        }
    }
}
