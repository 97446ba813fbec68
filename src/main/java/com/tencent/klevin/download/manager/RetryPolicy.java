package com.tencent.klevin.download.manager;

/**
 * One request's timeouts and retries, adjusted to the speed it measures.
 */
public interface RetryPolicy {
    int getReadTimeout();

    int getConnTimeout();

    boolean shouldRetry();

    int nextRetryDelay();

    int getRetryCount();

    /**
     * Bytes and connection time give the speed that the timeouts adjust to.
     */
    void addDownloadedBytes(long bytes);

    void setConnTime(long time);
}
