/*
 * Fires a one-shot render-timeout callback after a fixed delay. start posts a task through
 * HandlerUtils, and cancel, reset or release remove that task before it runs. The task holds the
 * listener weakly, so a listener that has been collected just gets no callback. The callback
 * carries the start time, the fire time, the elapsed time and the AD_WEB_RENDER_TIMEOUT code and
 * message.
 */
package com.tencent.klevin.ads.widget.webview;

import com.tencent.klevin.KlevinManager;
import com.tencent.klevin.ads.impl.AdConstants;
import com.tencent.klevin.utils.HandlerUtils;

import java.lang.ref.WeakReference;

public class RenderTimeoutTimer {

    private RenderTimeoutListener listener;
    private long timeoutMillis;
    private TimeoutTask timeoutTask;

    public RenderTimeoutTimer(RenderTimeoutListener listener, long timeoutMillis) {
        this.listener = listener;
        this.timeoutMillis = timeoutMillis;
    }

    public void start() {
        // A zero or negative timeout turns the timer off: nothing is posted and start does
        // nothing.
        if (timeoutMillis > 0) {
            long startTime = System.currentTimeMillis();
            timeoutTask = new TimeoutTask(listener, startTime);
            HandlerUtils.postDelayed(timeoutTask, timeoutMillis);
        }
    }

    public void reset() {
        cancel();
    }

    private void cancelTask() {
        if (timeoutTask != null) {
            HandlerUtils.removeCallbacks(timeoutTask);
        }
    }

    private void clearTask() {
        if (timeoutTask != null) {
            timeoutTask = null;
        }
    }

    /**
     * Removes the posted task first, then drops the reference; a later start creates a new task.
     */
    public void cancel() {
        cancelTask();
        clearTask();
    }

    public void release() {
        cancel();
    }

    private static final class TimeoutTask implements Runnable {
        /**
         * A weak reference, so a pending task does not keep its listener alive.
         */
        private WeakReference<RenderTimeoutListener> listenerRef;
        private long startTime;

        private TimeoutTask(RenderTimeoutListener listener, long startTime) {
            this.listenerRef = new WeakReference<>(listener);
            this.startTime = startTime;
        }

        @Override
        public void run() {
            try {
                RenderTimeoutListener listener = (listenerRef != null ? listenerRef.get() : null);
                if (listener != null) {
                    long currentTime = System.currentTimeMillis();
                    // Elapsed time is measured by wall clock: a task started at 1000 that fires at
                    // 4000 reports 3000 ms.
                    listener.onRenderTimeout(startTime, currentTime, currentTime - startTime,
                            AdConstants.AD_WEB_RENDER_TIMEOUT.code, AdConstants.AD_WEB_RENDER_TIMEOUT.message);
                }
            } catch (Throwable t) {
                KlevinManager.reportException(t);
            }
        }
    }
}
