/*
 * Holds an immutable snapshot of one DownloadWorker's timings and counters, filled through
 * WorkerStatsBuilder and created by build(). Builder methods named add or increment accumulate
 * over repeated calls, while set methods overwrite. Across several attempts, connection, write and
 * sleep times therefore add up, but speed, read time and total time keep only the last value set.
 * Times are differences of SystemClock.elapsedRealtime in milliseconds, as the worker records
 * them.
 */
package com.tencent.klevin.download.manager;

/**
 * {@link DownloadWorker} 的运行时统计。
 */
public class WorkerStats {

    public final int workerId;
    public final long connTime;        // 连接耗时
    public final long totalTime;      // 工作耗时
    public final long readTime;         // 读耗时
    public final long writeTime;        // 写耗时
    public final long sleepTime;        // 等待耗时
    public final int retryCount;        // 总重试次数
    public final int redirectCount;     // 重定向次数
    /**
     * The worker computes it as written bytes over write milliseconds, so it stays 0 unless a body
     * finishes without a stop.
     */
    public final long speed;            // 写速度 kb/s
    /**
     * rangeStart and rangeEnd stay 0 for a worker that never has a slice.
     */
    public final long rangeStart;       // 开始位移
    public final long rangeEnd;         // 结束位移

    private WorkerStats(int workerId, long connTime, long totalTime, long readTime,
                        long writeTime, long sleepTime, int retryCount, int redirectCount,
                        long speed, long rangeStart, long rangeEnd) {
        this.workerId = workerId;
        this.connTime = connTime;
        this.totalTime = totalTime;
        this.readTime = readTime;
        this.writeTime = writeTime;
        this.sleepTime = sleepTime;
        this.retryCount = retryCount;
        this.redirectCount = redirectCount;
        this.speed = speed;
        this.rangeStart = rangeStart;
        this.rangeEnd = rangeEnd;
    }

    public static final class WorkerStatsBuilder {
        int workerId;
        long connTime;
        long totalTime;
        long readTime;
        long writeTime;
        long sleepTime;
        int retryCount;
        int redirectCount;
        long speed;
        long rangeStart;
        long rangeEnd;

        /**
         * WorkerId 累加
         */
        public WorkerStatsBuilder addWorkerId(int workerId) {
            // Adds rather than sets. From the initial 0, a single call stores the id unchanged, as
            // the worker does once in its constructor.
            this.workerId += workerId;
            return this;
        }

        public WorkerStatsBuilder addConnTime(long value) {
            connTime += value;
            return this;
        }

        public WorkerStatsBuilder setTotalTime(long value) {
            this.totalTime = value;
            return this;
        }

        public WorkerStatsBuilder setReadTime(long value) {
            this.readTime = value;
            return this;
        }

        public WorkerStatsBuilder addWriteTime(long value) {
            writeTime += value;
            return this;
        }

        public WorkerStatsBuilder addSleepTime(long value) {
            sleepTime += value;
            return this;
        }

        public WorkerStatsBuilder incrementRetry() {
            retryCount++;
            return this;
        }

        public WorkerStatsBuilder setRedirectCount(int value) {
            redirectCount = value;
            return this;
        }

        public WorkerStatsBuilder setSpeed(long value) {
            speed = value;
            return this;
        }

        public WorkerStatsBuilder setRangeStart(long rangeStart) {
            this.rangeStart = rangeStart;
            return this;
        }

        public WorkerStatsBuilder setRangeEnd(long rangeEnd) {
            this.rangeEnd = rangeEnd;
            return this;
        }

        /**
         * Each call returns a new snapshot, and the builder stays usable and keeps accumulating.
         */
        public WorkerStats build() {
            return new WorkerStats(workerId, connTime, totalTime, readTime, writeTime,
                    sleepTime, retryCount, redirectCount, speed, rangeStart, rangeEnd);
        }
    }

    @Override
    public String toString() {
        // Produces one log line with the range in parentheses and each figure in brackets, where
        // "302=" labels the redirect count.
        return "WORKER_ID=[" + workerId + "] (" + rangeStart + "-" + rangeEnd + "), conn_t=[" + connTime + "], total_t=[" + totalTime + "]"
                + " read_t=[" + readTime + "], write_t=[" + writeTime + "], sleep_t=[" + sleepTime + "], retry_t=["
                + retryCount + "], 302=[" + redirectCount + "], speed=[" + speed + "]";
    }
}
