package com.tencent.klevin.ads.widget.webview;

/**
 * Hears that a web ad did not render in time: when the wait started and ended (ms), how long it was, and the error.
 */
public interface RenderTimeoutListener {
    void onRenderTimeout(long startTime, long endTime, long elapsed, int errorCode, String errorMessage);
}
