/*
 * Both getResource forms end in the URL-string lookup. An empty chain, or one whose handlers all
 * return null, gives null.
 */
package com.tencent.klevin.base.webview.resource;

import android.net.Uri;
import android.webkit.WebResourceResponse;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Asks its handlers in the order they were added; the first answer serves the web view's request.
 */
public class ResourceHandlerChain implements ResourceHandler {
    /**
     * Copy-on-write, so a handler can be added while a request on a WebView background thread is
     * iterating; that loop sees the list as it was when it began.
     */
    private final List<ResourceHandler> handlers = new CopyOnWriteArrayList<>();

    public void addHandler(ResourceHandler handler) {
        handlers.add(handler);
    }

    @Override
    public WebResourceResponse getResource(String url) {
        for (ResourceHandler handler : handlers) {
            WebResourceResponse response = handler.getResource(url);
            if (response != null) {
                return response;
            }
        }
        return null;
    }

    @Override
    public WebResourceResponse getResource(Uri uri) {
        // A null Uri gives null without asking any handler.
        return uri == null ? null : getResource(uri.toString());
    }
}
