package com.tencent.klevin.base.webview.view;

/**
 * Hears the web view laid out.
 */
public interface ViewCallback {
    /**
     * This is called on the main thread at each layout change, which may be many times.
     */
    void onLayout();
}
