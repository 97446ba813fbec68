/*
 * Retry and timeout policy for a single download that adapts to the measured speed. Callers report
 * bytes and connection time as data arrives. When bytes have been reported, each shouldRetry first
 * works out the average speed since the first bytes, resets those stats, may raise the retry
 * ceiling and rewrites both timeouts, and only then compares the retry count. nextRetryDelay
 * advances that count.
 */
package com.tencent.klevin.download.manager;

import android.os.SystemClock;

import com.tencent.klevin.download.util.Logger2;

import java.util.concurrent.atomic.AtomicInteger;

class Configurator implements RetryPolicy{
    /**
     * Retry delays indexed by retry count; counts past the end of the table fall back to 2000.
     */
    private static final int[] levelSpeedSteps = new int[]{
            2000, 2000, 4000, 3000, 4000, 2000, 2000, 3000, 4000 };

    private AtomicInteger requestCount;
    private int readTimeout;
    private int connTimeout;
    /**
     * Starts at 5 and can only grow, because evaluate keeps the larger of the old and new
     * ceilings.
     */
    private int maxRetryTimes;
    private long downloadedBytes = 0L;
    private long startTime = 0L;
    private long connTime = 0L;

    Configurator() {
        this.requestCount = new AtomicInteger(0);
        this.connTimeout = 10000;
        this.readTimeout = 15000;
        this.maxRetryTimes = 5;
    }

    @Override
    public int getReadTimeout() {
        return this.readTimeout;
    }

    @Override
    public int getConnTimeout() {
        return this.connTimeout;
    }

    @Override
    public boolean shouldRetry() {
        evaluate();
        return this.requestCount.get() < maxRetryTimes;
    }

    @Override
    public int nextRetryDelay() {
        // The count is incremented before indexing, so the first call returns levelSpeedSteps[1],
        // which is 2000, and any count of 9 or more returns 2000.
        int count = this.requestCount.incrementAndGet();
        return count >= levelSpeedSteps.length ? 2000 : levelSpeedSteps[count];
    }

    private void resetStats() {
        downloadedBytes = 0L;
        startTime = 0L;
        connTime = 0L;
    }

    @Override
    public int getRetryCount() {
        return requestCount.get();
    }

    @Override
    public void addDownloadedBytes(long bytes) {
        this.downloadedBytes += bytes;
        // The clock starts at the first reported bytes, so time spent before data arrives does not
        // lower the measured speed.
        if (startTime == 0L) {
            startTime = android.os.SystemClock.elapsedRealtime();
        }
    }

    @Override
    public void setConnTime(long time) {
        connTime = time;
    }

    private void evaluate() {
        long endTime = SystemClock.elapsedRealtime();
        if (startTime > 0L && (endTime - startTime) > 0) {
            long keepTime = endTime - startTime;
            // Bytes per second: 307200 bytes over 2000 ms gives 153600, which is not below 150 *
            // 1024 and so lands in MEDIUM.
            long avgSpeed = (long) (1000f * (downloadedBytes / (float) keepTime));
            SpeedLevel level;
            // These defaults hold unless a branch overrides them: LOW and MEDIUM raise retries to
            // 10, LOW raises the read timeout to 30000, and EXCELLENT lowers it to 15000.
            int maxRetry = 5, readTimeout = 20000, connTimeout;
            if (avgSpeed < 150 * 1024L) {
                level = SpeedLevel.LOW;
                maxRetry = 10;
                readTimeout = 30000;
                connTimeout = (int) (connTime * 2f);
            } else if (avgSpeed < 550 * 1024L) {
                level = SpeedLevel.MEDIUM;
                maxRetry = 10;
                connTimeout = (int) (connTime * 1.5f);
            } else if (avgSpeed < 2 * 1024 * 1024L) {
                level = SpeedLevel.HIGH;
                connTimeout = (int) (connTime * 1.2f);
            } else {
                level = SpeedLevel.EXCELLENT;
                readTimeout = 15000;
                connTimeout = (int) (connTime);
            }
            maxRetryTimes = Math.max(maxRetryTimes, maxRetry);
            // The connect timeout is a multiple of the last connection time, clamped to the range
            // 10000 to 30000. A LOW speed with connTime 8000 gives 16000, and connTime 0 gives
            // 10000.
            connTimeout = Math.max(10000, connTimeout);
            connTimeout = Math.min(connTimeout, 30000);
            this.connTimeout = connTimeout;
            this.readTimeout = readTimeout;
            Logger2.i("KLEVINSDK_DOWNLOAD::Configurator", "[UPDATE_CONFIGURATOR]"
                    + " usedTime=[" + keepTime + "]"
                    + ",speed=[" + avgSpeed + "]"
                    + ",conn_time=[" + connTime + "]"
                    + ",downloading_bytes=[" + downloadedBytes + "]"
                    + ",level=[" + level + "]"
                    + ",maxRetryTimes=[" + maxRetryTimes + "]"
                    + ",readTimeout=[" + readTimeout + "]"
                    + ",connTimeout=[" + connTimeout + "]");
            // Clearing the stats makes the next evaluation measure only data reported after this
            // one.
            resetStats();
        } else {
            Logger2.i("KLEVINSDK_DOWNLOAD::Configurator", "[IGNORE_START_EVALUATE]");
        }
    }

    enum SpeedLevel {
        LOW,            // < 150kb/s
        MEDIUM,         // >= 150kb/s && < 550kb/s
        HIGH,           // >= 550kb/s && < 2mb/s
        EXCELLENT,      // >= 2mb/s
        UNKNOWN
    }
}
