/*
 * Runs the whole request sequence for one download task on a worker thread. run() builds an HTTP
 * request from the task's settings, follows redirects, retries listed error codes with backoff,
 * and streams the body into the FileStore at the slice's offset. The outcome is held in result and
 * handed to the WorkerCallback when run() ends, unless destroy() was called first. stop() and
 * destroy() can come from another thread: they set volatile flags that every loop checks, release
 * the in-flight request and interrupt a backoff sleep. A detect worker sends no Range header and
 * lets the SliceListener pick its slice from the first response, while a slice worker checks the
 * 206 reply against its range before writing.
 */
package com.tencent.klevin.download.manager;

import android.os.SystemClock;
import android.text.TextUtils;

import com.tencent.klevin.KlevinManager;
import com.tencent.klevin.base.log.ARMLog;
import com.tencent.klevin.download.CancelReason;
import com.tencent.klevin.download.DownloadError;
import com.tencent.klevin.download.DownloadStatus;
import com.tencent.klevin.download.PerfTrace;
import com.tencent.klevin.download.ResumeMode;
import com.tencent.klevin.download.api.DownloadComponents;
import com.tencent.klevin.download.cache.StreamBuffer;
import com.tencent.klevin.download.cache.WriterManager;
import com.tencent.klevin.download.network.HttpFactory;
import com.tencent.klevin.download.slice.Slice;
import com.tencent.klevin.download.util.ErrorUtils;
import com.tencent.klevin.download.util.EventLog;
import com.tencent.klevin.download.util.FileUtils;
import com.tencent.klevin.download.util.Logger2;
import com.tencent.klevin.download.writer.FileStore;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 下载任务工作者。
 * 负责一次网络请求，包括连接、下载和写入的完整流程。
 */
public class DownloadWorker implements Worker {

    private static final String TAG_WORKER = "KLEVINSDK_DOWNLOAD::DownloadWorker";

    /**
     * Shared by all workers, so each instance gets a distinct id starting from 1.
     */
    private static final AtomicInteger workerIdCounter = new AtomicInteger();
    /**
     * Error codes that handleError retries; any other code ends the worker through fail(). The
     * list is filled once in the static block and only read afterwards.
     */
    private static final List<Integer> retryErrorCodes = new ArrayList<>();

    static {
        retryErrorCodes.add(-100100);
        retryErrorCodes.add(-100002);
        retryErrorCodes.add(-400002);
        retryErrorCodes.add(-400003);
        retryErrorCodes.add(-100500);
    }

    private final int taskId;
    private final int workerId;
    private final DownloadTask task;
    private final DownloadComponents components;
    private final FileStore fileStore;
    private final EventLog eventLog = new EventLog();
    /**
     * Accumulates this worker's timings; getStats() builds a new snapshot from it on each call.
     */
    private final WorkerStats.WorkerStatsBuilder statsBuilder = new WorkerStats.WorkerStatsBuilder();

    private HttpFactory request;
    private ProgressListener progressListener;
    private SliceListener sliceListener;
    private WorkerCallback callback;
    private RetryPolicy retryPolicy;
    private Slice slice;

    /**
     * Outcome sent by notifyResult. It stays null until fail, succeed or cancel sets it, and a
     * null result is never delivered.
     */
    private StatusInfo result;
    private CancelReason stopReason;
    private String url;
    private long startTime;

    private Thread workerThread;
    /**
     * stopped, retrying and destroyed are volatile because stop() and destroy() write them from
     * another thread while run() polls them.
     */
    private volatile boolean stopped;
    private volatile boolean retrying;
    /**
     * Set when run() starts; stop() uses it to decide whether to record the PAUSE result itself.
     */
    private boolean running;
    private boolean detectMode;
    private boolean sliced;
    private volatile boolean destroyed;
    /**
     * Counted across the whole run and not reset between retries, so redirects from every attempt
     * share one limit.
     */
    private int redirectCount;
    /**
     * Set by fail() and succeed(); it ends the run loop after the current pass.
     */
    private boolean finished;

    protected DownloadWorker(String url, DownloadTask task, DownloadComponents components,
                             FileStore fileStore, Slice slice, boolean isDetectWorker) {
        this.url = url;
        this.taskId = task.getTaskId();
        this.detectMode = isDetectWorker;
        this.task = task;
        this.components = components;
        // The timeout policy also acts as the retry policy: it supplies the timeouts, gates every
        // attempt and gives the backoff delays.
        retryPolicy = components.getTimeoutPolicy();
        this.workerId = workerIdCounter.incrementAndGet();
        this.fileStore = fileStore;
        this.slice = slice;
        Logger2.log(TAG_WORKER, "DownloadWorker() called with: TASK_ID=["
                + taskId + "], WORKER_ID=[" + workerId + "], slice=["
                + slice + "], isDetectWorker=[" + isDetectWorker + "]");
        eventLog.clear();
        eventLog.bindWorker(workerId).begin().record("-CW", false, slice, isDetectWorker);
        statsBuilder.addWorkerId(workerId);
        // The range stats stay 0 for a detect worker until handleResponse assigns its slice.
        if (slice != null) {
            statsBuilder.setRangeStart(slice.getStart()).setRangeEnd(slice.getEnd());
        }
    }

    /**
     * Before run() starts, the PAUSE result is recorded here; once running, run() records it after
     * its loop. Releasing the request aborts a connect or read in progress, and the interrupt cuts
     * short the Thread.sleep in retry().
     */
    @Override
    public void stop(CancelReason stopReason) {
        Logger2.log(TAG_WORKER, "stopWorker() TASK_ID=[" + taskId + "], WORKER_ID=[" + workerId + "]");
        this.stopped = true;
        this.stopReason = stopReason;
        eventLog.record("-SW", true, stopReason);
        if (!running) {
            cancel();
        }
        if (request != null) {
            request.release();
        }
        if (retrying && workerThread != null) {
            // 退避等待时被取消，立即打断退避等待
            workerThread.interrupt();
        }
    }

    @Override
    public void setSliceListener(SliceListener sliceListener) {
        this.sliceListener = sliceListener;
    }

    @Override
    public void setCallback(WorkerCallback callback) {
        this.callback = callback;
    }

    @Override
    public void setProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    @Override
    public int getWorkerId() {
        return workerId;
    }

    /**
     * Clears the listeners first so no callback fires afterwards, and run() skips notifyResult
     * once destroyed is set. Otherwise it aborts work the same way stop() does but records no
     * result.
     */
    @Override
    public void destroy() {
        Logger2.log(TAG_WORKER, "[DESTROY_WORKER] TASK_ID=[" + taskId + "], WORKER_ID=[" + workerId + "]");
        eventLog.record("-DW", true);
        callback = null;
        progressListener = null;
        sliceListener = null;
        markDestroyed();
        if (request != null) {
            request.release();
        }
        if (retrying && workerThread != null) {
            // 退避等待时被释放，立即打断退避等待
            workerThread.interrupt();
        }
    }

    /**
     * 取调试日志
     */
    @Override
    public StringBuffer getTrace() {
        return eventLog.dump();
    }

    @Override
    public WorkerStats getStats() {
        return statsBuilder.build();
    }

    private void markDestroyed() {
        destroyed = true;
    }

    /**
     * Each pass checks the redirect limit, asks retryPolicy for permission and sends a fresh
     * request. A redirect continues with the new url, an exception goes to handleError after the
     * request is released, and finished ends the loop. A pass that ends with neither finished nor
     * an error, as after reportSliceError, sends the request again.
     */
    @Override
    public void run() {
        try {
            workerThread = Thread.currentThread();
            startTime = SystemClock.elapsedRealtime();
            eventLog.record("-RUN", true);
            Logger2.log(TAG_WORKER, "[RUNNING] TASK_ID=[" + taskId + "], WORKER_ID=["
                    + workerId + "], thread = [" + workerThread.getName()
                    + "], startTime =[" + startTime + "]");
            running = true;
            while (!stopped && !destroyed) {
                // The redirect limit uses getMaxRetry(). With a value of 5, the sixth redirect
                // fails with -100700.
                if (redirectCount > components.getMaxRetry()) {
                    fail(-100700, null);
                    break;
                }
                // Checked before the first attempt as well, so a policy that allows nothing fails
                // at once with -100004.
                if (retryPolicy.shouldRetry()) {
                    // A new request object for each pass; it is stored in this.request so stop()
                    // and destroy() can release it.
                    HttpFactory request = components.getHttpFactory();
                    configureRequest(request);
                    this.request = request;
                    int errId = 0;
                    String errMsg = null;
                    try {
                        Logger2.log(TAG_WORKER, "[ >>> REQ >>> ] TASK_ID=[" + taskId
                                + "], WORKER_ID=[" + workerId + "], url = [" + url + "]");
                        Logger2.log(TAG_WORKER, "[ >>> REQ >>> ] TASK_ID=[" + taskId
                                + "], WORKER_ID=[" + workerId + "], headers=["
                                + request.getHeaders() + "]");
                        Logger2.log(TAG_WORKER, "[ >>> REQ >>> ] TASK_ID=[" + taskId
                                + "], WORKER_ID=[" + workerId + "], cookie=["
                                + (request.getCookie() != null ? "***" : null) + "]");
                        eventLog.record("-REQ", true, request.getHeaders(),
                                "cookie=" + (request.getCookie() != null ? "***" : null));

                        long connStart = SystemClock.elapsedRealtime();
                        ARMLog.i("DOWNLOAD_TRACKING", task.getTaskName() + "--download network connect start time : " + System.currentTimeMillis());
                        HttpFactory.HttpResponse response = request.execute();
                        ARMLog.i("DOWNLOAD_TRACKING", task.getTaskName() + "--download network connect end time : " + System.currentTimeMillis());
                        // A stop during the connect leaves the loop here. The finally block still
                        // releases the request, and the end of run() sends the PAUSE result.
                        if (stopped || destroyed) {
                            break;
                        }
                        long connTime = SystemClock.elapsedRealtime() - connStart;
                        statsBuilder.addConnTime(connTime);
                        retryPolicy.setConnTime(connTime);
                        if (null == response) {
                            fail(-100003, null);
                        } else {
                            int httpCode = response.getStatusCode();
                            eventLog.record("-RSP", true, httpCode, response.getHeaders());
                            Logger2.log(TAG_WORKER, "[ <<< RSP <<< ] TASK_ID=[" + taskId
                                    + "], WORKER_ID=[" + workerId + "], httpCode = ["
                                    + httpCode + "]");
                            Logger2.log(TAG_WORKER, "[ <<< RSP <<< ] TASK_ID=[" + taskId
                                    + "], WORKER_ID=[" + workerId + "], headers=["
                                    + response.getHeaders() + "]");
                            if (FileUtils.isRedirectCode(httpCode)) {
                                // 统计重定向
                                redirectCount++;
                                url = response.getLocation();
                                eventLog.record("-302", false, url);
                                statsBuilder.setRedirectCount(redirectCount);
                                Logger2.log(TAG_WORKER, "[REDIRECT] TASK_ID=[" + taskId
                                        + "], WORKER_ID=[" + workerId + "], location = [" + url + "]");
                                // 切换到新的 url
                                continue;
                            } else {
                                // Only 200, 201 and 206 go on to the body. Any other non-redirect
                                // status becomes the error code itself, so a 404 reply fails with
                                // errId 404 and is not retried.
                                if (httpCode != HttpURLConnection.HTTP_OK &&
                                        httpCode != HttpURLConnection.HTTP_CREATED &&
                                        httpCode != HttpURLConnection.HTTP_PARTIAL) {
                                    fail(httpCode, null);
                                } else {
                                    handleResponse(httpCode, response);
                                }
                            }
                        }
                    } catch (Exception e) {
                        Logger2.log(TAG_WORKER, "ERR [" + "run" + "]", e);
                        errId = ErrorUtils.getErrorCode(e);
                        errMsg = ErrorUtils.getErrorMessage(e);
                    } finally {
                        request.release();
                    }

                    // Handled after the finally block, so the request is released before retry()
                    // sleeps.
                    if (errId != 0) {
                        handleError(errId, errMsg);
                    }
                    if (finished) {
                        break;
                    }
                } else {
                    fail(-100004, null);
                    break;
                }
            }

            // A stop overwrites any FAILED or COMPLETE result already set, so a stopped worker
            // reports PAUSE whenever it reports at all.
            if (stopped) {
                cancel();
            }
            if (!destroyed) {
                notifyResult(result);
            }
        } catch (Throwable e) {
            // Keeps any throwable from escaping the worker thread; one thrown before notifyResult
            // leaves the callback without a result.
            KlevinManager.reportException(e);
        }
    }

    /**
     * Setting finished makes run() leave its loop after the current pass.
     */
    private void fail(int errId, String errMsg) {
        finished = true;
        result = new StatusInfo(DownloadStatus.FAILED, new DownloadError(errId, errMsg));
        eventLog.record("-FAILED", true, errId, errMsg);
        Logger2.log(TAG_WORKER, "[FAILED] called with: TASK_ID=[" + taskId
                + "], WORKER_ID=[" + workerId + "], result=[" + result + "]");
    }

    /**
     * totalTime is recorded only here, so it stays 0 for failed or stopped workers.
     */
    private void succeed() {
        finished = true;
        result = new StatusInfo(DownloadStatus.COMPLETE);
        eventLog.record("-SUCCESS", true);
        long totalTime = SystemClock.elapsedRealtime() - startTime;
        statsBuilder.setTotalTime(totalTime);
        Logger2.log(TAG_WORKER, "[SUCCESS] called with: TASK_ID=[" + taskId
                + "], WORKER_ID=[" + workerId + "], result=[" + result + "], usedTime=["
                + totalTime + "]");
    }

    private void cancel() {
        result = new StatusInfo(DownloadStatus.PAUSE, stopReason);
        eventLog.record("-CANCEL", true, stopReason);
        Logger2.log(TAG_WORKER, "[CANCEL] called with: TASK_ID=[" + taskId
                + "], WORKER_ID=[" + workerId + "], result = [" + result + "]");
    }

    /**
     * Reads the field into a local once, so a destroy() that nulls it between the check and the
     * call cannot cause a NullPointerException.
     */
    private void notifyResult(StatusInfo item) {
        WorkerCallback callback = this.callback;
        if (callback != null && item != null) {
            callback.onResult(workerId, item);
        }
    }

    /**
     * Errors after a stop or destroy are dropped, and the PAUSE result or the silent ending is
     * left to run().
     */
    private void handleError(int errId, String errMsg) {
        if (!stopped && !destroyed) {
            Logger2.log(TAG_WORKER, "[HDL_ERR] called with: TASK_ID=[" + taskId
                    + "], WORKER_ID=[" + workerId + "], err=[" + errId + "], msg=[" + errMsg + "]");
            // 处理错误，决定是否需要重试
            if (retryErrorCodes.contains(errId)) {
                retry();
            } else {
                fail(errId, errMsg);
            }
        }
    }

    /**
     * Sends no request itself: after the sleep it returns, and run()'s loop makes the next
     * attempt, checking shouldRetry again there. A task whose ResumeMode is NON_SUPPORT_RESUME
     * fails with -400005 instead of sleeping.
     */
    private void retry() {
        if (!stopped && !destroyed) {
            if (task.getResumeMode() == ResumeMode.NON_SUPPORT_RESUME) {
                fail(-400005, null);
                return;
            }
            if (retryPolicy.shouldRetry()) {
                long sleepTime = retryPolicy.nextRetryDelay();
                eventLog.record("-RETRY", true, redirectCount, sleepTime);
                Logger2.log(TAG_WORKER, "[RETRY] TASK_ID=[" + taskId
                        + "], WORKER_ID=[" + workerId + "], retry=["
                        + retryPolicy.getRetryCount() + "], sleep=[" + sleepTime + "]");
                try {
                    retrying = true;
                    statsBuilder.addSleepTime(sleepTime).incrementRetry();
                    // An interrupt from stop() or destroy() lands in the catch, and the loop then
                    // sees the flag and exits.
                    Thread.sleep(sleepTime);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                retrying = false;
            } else {
                fail(-100004, null);
            }
        }
    }

    /**
     * 下载分片时，服务器异常
     */
    private void reportSliceError(int errId, String errMsg) {
        // Tells the callback without setting finished or result, so the worker itself keeps
        // looping.
        eventLog.record("-SLICE_ERR", true, errId, errMsg);
        WorkerCallback callback = this.callback;
        if (callback != null) {
            callback.onError(this, new DownloadError(errId, errMsg));
        }
    }

    /**
     * Checks a 2xx response against the slice, or asks the SliceListener for one in detect mode,
     * then copies the body chunk by chunk into the FileStore and records success or failure. An
     * IOException goes back to run() only while the worker is still active.
     */
    private void handleResponse(int httpCode, HttpFactory.HttpResponse response) throws IOException {
        if (stopped || destroyed) {
            return;
        }
        SliceListener listener;
        // Only the first response of a detect worker goes to onDetectResponse. The returned slice,
        // which may be null, then sets the offset and completion check for the body of that same
        // response.
        if (detectMode && null != (listener = sliceListener) && !sliced) {
            slice = listener.onDetectResponse(this, response, url);
            sliced = true;
            eventLog.record("-DO_SLICE", true, slice);
            if (null != slice) {
                statsBuilder.setRangeStart(slice.getStart()).setRangeEnd(slice.getEnd());
            }
        } else if (slice != null) {
            if (httpCode != HttpURLConnection.HTTP_PARTIAL) {
                reportSliceError(-100005, "HttpStatus Code is NOT 206");
                return;
            }
            String contentRange = response.getHeader("Content-Range");
            if (TextUtils.isEmpty(contentRange)) {
                reportSliceError(-100005, "No Content-Range Header");
                return;
            }
            // For slice 100-199 the header must contain "bytes 100-199", so "bytes 100-199/5000"
            // passes. The header is lower-cased first, and the expected text is already lower
            // case.
            String expStr = "bytes " + slice.getStart() + "-" + slice.getEnd();
            if (!contentRange.toLowerCase().contains(expStr)) {
                reportSliceError(-100005, "Content-Range error:[" + contentRange + "], should:[" + expStr + "]");
                return;
            }
            String contentLengthHeader = response.getHeader("Content-Length");
            long contentLength = FileUtils.parseLength(contentLengthHeader);
            if (contentLength != slice.getLength()) {
                reportSliceError(-100005, "Content-Length error:[" + contentLength + "], should:[" + slice.getLength() + "]");
                return;
            }
        }
        if (!stopped && !destroyed) {
            eventLog.record("-H_RSP", true);
            WriterManager cache = components.getCache();
            Logger2.log(TAG_WORKER, "[WRITE] TASK_ID=[" + taskId
                    + "], WORKER_ID=[" + workerId + "], slice = [" + slice + "]");
            InputStream inputStream = response.getStream();
            try {
                // Without a slice the body is written from file offset 0 and read with a length of
                // -1.
                long offset = slice != null ? slice.getStart() : 0L;
                long bytesWrittenSize = 0L;
                int percentLogCount = 1;
                ProgressListener progressCallback = progressListener;
                StreamBuffer streamBuffer = cache.obtain(workerId);
                // Logs progress about five times per progress step: with a step of 1,000,000 bytes
                // the interval is 200,000, so a log fires once the total reaches 200,000, then
                // 400,000, and so on. A step under 5 gives an interval of 0 and a log after every
                // chunk.
                long reportInterval = task.getProgressStepBytes() / 5;
                long contentLength = slice != null ? slice.getLength() : -1L;
                eventLog.record("-WRITE", false);
                long writeStartTime = SystemClock.elapsedRealtime();
                while (!stopped && !destroyed) {
                    int byteCount = streamBuffer.read(inputStream, contentLength);
                    // -1 ends the body, and 0 reads again without writing.
                    if (byteCount == -1) {
                        break;
                    } else if (byteCount == 0) {
                        continue;
                    } else if (stopped) {
                        break;
                    } else if (destroyed) {
                        break;
                    }
                    PerfTrace.begin("write_bytes");
                    long singleWriteStart = SystemClock.elapsedRealtime();
                    // The returned count advances both the file offset and the running total.
                    int writeBytes = fileStore.write(streamBuffer.getData(), offset);
                    statsBuilder.addWriteTime(SystemClock.elapsedRealtime() - singleWriteStart);
                    PerfTrace.end();
                    offset += writeBytes;
                    bytesWrittenSize += writeBytes;
                    if (bytesWrittenSize >= percentLogCount * reportInterval) {
                        ARMLog.i("DOWNLOAD_TRACKING", task.getTaskName() + "--download progress , writeByte: " + bytesWrittenSize + "--time:" + System.currentTimeMillis());
                        percentLogCount++;
                    }

                    // 下载字节数
                    retryPolicy.addDownloadedBytes(writeBytes);
                    if (slice != null) {
                        slice.addProgress(writeBytes);
                    }
                    if (slice != null && progressCallback != null) {
                        progressCallback.onSliceUpdate(workerId, slice);
                    }
                    // When the slice completes, onBytesWritten is called here because the break
                    // skips the call further down.
                    if (null != slice && slice.isComplete()) {
                        Logger2.log(TAG_WORKER, "[SLICE_DONE] TASK_ID=[" + taskId
                                + "], WORKER_ID=[" + workerId + "], slice = ["
                                + slice + "]");
                        if (progressCallback != null) {
                            progressCallback.onBytesWritten(workerId, writeBytes);
                        }
                        eventLog.record("-SLICE_DONE", true, slice);
                        break;
                    }
                    // Read again after each chunk, so the next read uses the slice's current
                    // length.
                    contentLength = slice != null ? slice.getLength() : -1;
                    if (progressCallback != null) {
                        progressCallback.onBytesWritten(workerId, writeBytes);
                    }
                    streamBuffer.reset();
                }
                eventLog.record("-TOTAL", true, bytesWrittenSize);
                if (!stopped && !destroyed) {
                    long totalWriteTime = SystemClock.elapsedRealtime() - writeStartTime;
                    statsBuilder.setReadTime(streamBuffer.getTotalTime());
                    if (totalWriteTime > 0) {
                        // Speed is bytes per millisecond: 5,000,000 bytes in 2,000 ms gives 2500.
                        statsBuilder.setSpeed(bytesWrittenSize / totalWriteTime);
                    }
                    // A stream that ends before its slice is full fails, so a short body is not
                    // kept as the whole file.
                    if (slice != null && !slice.isComplete()) {
                        // Calls fail() directly, not handleError, so this -400002 ends the worker
                        // without a retry even though the code is in retryErrorCodes.
                        fail(-400002, "stream ended after " + bytesWrittenSize + " bytes of " + slice);
                    } else {
                        succeed();
                    }
                }
            } catch (Exception e) {
                // After a stop or destroy the exception is swallowed so run() reports PAUSE.
                // Otherwise run()'s catch turns it into an error code.
                if (!stopped && !destroyed) {
                    Logger2.log(TAG_WORKER, "ERR [" + "handleResponse" + "]", e);
                    throw e;
                }
            } finally {
                // Runs on every path, including early exits from the loop; the FileStore is closed
                // after each response.
                inputStream.close();
                cache.release(workerId);
                fileStore.close();
            }
        }
    }

    /**
     * Called for every attempt and redirect, so the url, timeouts and Range always match the
     * worker's current state.
     */
    private void configureRequest(HttpFactory request) {
        request.setUrl(url);
        request.setConnectTimeout(retryPolicy.getConnTimeout());
        request.setReadTimeout(retryPolicy.getReadTimeout());

        String cookie = task.getCookie();
        if (!TextUtils.isEmpty(cookie)) {
            request.setCookie(cookie);
        }

        String referer = task.getReferer();
        // The literal "-1" counts as no referer.
        if (!TextUtils.isEmpty(referer) && !referer.equals("-1")) {
            request.setReferer(referer);
        }

        if (task.isPost()) {
            request.setMethod("POST");
            request.setBody(task.getPostBody());
        } else {
            request.setMethod("GET");
        }
        addAcceptEncoding(request);

        // Custom headers are added after Accept-Encoding and before Range and Host. They can
        // replace Accept-Encoding, but a custom Range or Host is overwritten or removed below.
        addCustomHeaders(request);

        // Detect attempts remove Range to get the whole response. A sliced worker asks for its
        // byte span, such as "bytes=100-199", where HTTP counts both ends.
        if (detectMode && !sliced) {
            request.removeHeader("Range");
        } else if (slice != null) {
            request.setHeader("Range", "bytes=" + slice.getStart() + "-" + slice.getEnd());
        }

        // Host mode 1 sends the task's Host header; any other mode removes it.
        boolean customHost = task.getHostMode() == 1;
        if (customHost) {
            request.setHeader("Host", task.getHostHeader());
        } else {
            request.removeHeader("Host");
        }
    }

    private void addAcceptEncoding(HttpFactory request) {
        request.setHeader("Accept-Encoding", "gzip");
    }

    private void addCustomHeaders(HttpFactory request) {
        if (null == task.getCustomHeaders()) {
            return;
        }
        Map<String, String> customHeaders = task.getCustomHeaders();
        for (Map.Entry<String, String> entry : customHeaders.entrySet()) {
            if (entry.getKey().startsWith("httpHeader_")) {
                // Only keys with the httpHeader_ prefix are sent, with the prefix stripped, so
                // httpHeader_User-Agent becomes User-Agent; other entries are ignored.
                String key = entry.getKey().substring("httpHeader_".length());
                request.setHeader(key, entry.getValue());
            }
        }
    }
}
