/*
 * Lists the web-view settings the SDK sets; the system wrapper's Settings passes each one to the
 * platform WebSettings, except the three app-cache calls, which it leaves empty.
 */
package com.tencent.klevin.base.webview;

/**
 * The settings of a web view that the SDK sets.
 */
public interface WebViewSettings {
    void setJavaScriptEnabled(boolean enabled);

    void setSavePassword(boolean save);

    void setSupportZoom(boolean support);

    String getUserAgentString();

    void setUserAgentString(String userAgent);

    void setAppCacheEnabled(boolean enabled);

    void setAppCachePath(String path);

    void setAppCacheMaxSize(long size);

    void setDomStorageEnabled(boolean enabled);

    void setDatabaseEnabled(boolean enabled);

    void setDatabasePath(String path);

    void setGeolocationEnabled(boolean enabled);

    void setGeolocationDatabasePath(String path);
}
