/*
 * Reads an InputStream into a direct ByteBuffer through a reusable byte array, stopping at a byte
 * limit or at end of stream, and times the reads. A caller calls read and then getData, which
 * flips the buffer for draining; the next read clears the buffer first, so its data must be
 * consumed before then.
 */
package com.tencent.klevin.download.cache;

import android.os.SystemClock;

import com.tencent.klevin.download.PerfTrace;

import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Buffer可以缓存来自输入流的数据
 */
public class StreamBuffer {
    private final ByteBuffer buffer;
    private final byte[] chunk;
    private final int capacity;

    private long totalTime = 0L;
    private long readTime = 0L;
    private long writeTime = 0L;

    StreamBuffer(int capacity, int chunk) {
        this.capacity = capacity;
        // Storage is sized to capacity plus one chunk, although fill never puts more than capacity
        // bytes into it.
        this.buffer = ByteBuffer.allocateDirect(capacity + chunk);
        this.chunk = new byte[chunk];
    }

    /**
     * 从输入流读取数据，并缓存
     *
     * @param input      输入流
     * @param maxCapacity 需要读取的最大数据量，否则将填满Buffer
     * @return 读取成功的数据量
     */
    public int  read(InputStream input, long maxCapacity) throws IOException {
        PerfTrace.begin("read_bytes");
        long start = SystemClock.elapsedRealtime();
        int result = fill(input, maxCapacity);
        long now = SystemClock.elapsedRealtime();
        totalTime += now - start;
        PerfTrace.end();
        return result;
    }

    public ByteBuffer getData() {
        buffer.flip();
        return buffer;
    }

    private int fill(InputStream input, long maxCapacity) throws IOException {
        buffer.clear();

        // A negative limit means the capacity alone is the limit; with capacity 65536 and
        // maxCapacity 1000, at most 1000 bytes are read.
        final long maxSize = maxCapacity < 0L ? capacity : Math.min(maxCapacity, capacity);
        // Nothing is left to read under a zero limit, which ends the read like the end of stream.
        if (maxSize == 0) {
            return -1;
        }
        int bytes = 0, nread = 0, expected;
        // The first request asks only for what the limit allows, so with maxSize 1000 and a
        // 32768-byte chunk it asks for 1000.
        expected = (int) Math.min(maxSize, chunk.length);
        while (true) {
            long start = SystemClock.elapsedRealtime();
            bytes = input.read(chunk, 0, expected);
            long now = SystemClock.elapsedRealtime();
            readTime += (now - start);
            if (bytes == -1) {
                // End of stream after some bytes returns the count gathered so far; only a stream
                // that is empty from the start returns -1.
                return nread > 0 ? nread : bytes;
            }
            // A zero-byte read adds nothing, and the loop simply asks again.
            if (bytes != 0) {
                long ws = SystemClock.elapsedRealtime();
                buffer.put(chunk, 0, bytes);
                long we = SystemClock.elapsedRealtime();
                writeTime += (we - ws);
                nread += bytes;
                buffer.position(nread);

                if (nread >= maxSize) {
                    return nread;
                }
            }
            expected = (int) Math.min(maxSize - (long) nread, chunk.length);
        }
    }

    public void reset() {
        buffer.clear();
    }

    void resetTimers() {
        totalTime = writeTime = readTime = 0L;
    }

    void onRecycle() {

    }

    public final long getTotalTime() {
        return totalTime;
    }
}
