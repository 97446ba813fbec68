package com.tencent.klevin.base.webview.resource;

import android.net.Uri;
import android.webkit.WebResourceResponse;

/**
 * Answers a web view's request for a resource from what the SDK holds; null lets the web view load it itself.
 */
public interface ResourceHandler {
    /**
     * A null answer from one handler lets the next handler in a chain try.
     */
    WebResourceResponse getResource(String url);

    WebResourceResponse getResource(Uri uri);
}
