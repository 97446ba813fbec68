/*
 * A process-wide entry point that hands out and takes back web views, either through a WebViewPool
 * or by creating and destroying one each time. init reads the strategy config and starts or tears
 * down the pool to match. obtainWebView and releaseWebView then choose their path by the flag that
 * init set. All three are synchronized on the singleton, so switching modes cannot interleave with
 * an obtain or a release.
 */
package com.tencent.klevin.ads.widget.webview;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.tencent.klevin.KlevinSdk;
import com.tencent.klevin.base.config.AdStrategyConfig;

public class WebViewManager {

    private static final class SingletonHolder {
        private static final WebViewManager INSTANCE = new WebViewManager();
    }

    public static WebViewManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private Context appContext;

    private volatile boolean useWebViewPool = false;

    private volatile WebViewPool pool = null;

    public synchronized void init(Context context) {
        if (context == null) {
            // A null context falls back to the SDK's context; otherwise the application context is
            // kept, so the manager never holds an Activity.
            appContext = KlevinSdk.getInstance().getContext();
        } else {
            appContext = context.getApplicationContext();
        }
        boolean useWebViewPoolNew = AdStrategyConfig.getInstance().isWebViewPoolEnabled();
        //关闭创建池
        if (!useWebViewPoolNew && pool != null) {
            pool.destroyAll();
            pool = null;
        }
        if (useWebViewPoolNew && pool == null) {
            pool = new WebViewPool();
            pool.init(appContext);
        }
        this.useWebViewPool = useWebViewPoolNew;
    }

    public synchronized WebViewController obtainWebView(Context context) {
        // Before init runs, useWebViewPool is false, so every view is created fresh.
        if (useWebViewPool && pool != null) {
            return pool.acquireWebView(context);
        } else {
            return createWebView(context);
        }
    }
    public synchronized void releaseWebView(WebViewController webView) {
        if (useWebViewPool && pool != null) {
            // Pooled views get the application context back before they are destroyed, so they
            // stop referring to the caller's Activity.
            pool.releaseWebView(webView, appContext);
        } else {
            destroyWebView(webView);
        }
    }

    private WebViewController createWebView(Context context) {
        // A new factory is made for each call, using the caller's context; the result is null if
        // creation fails.
        return new WebViewFactory(context).createManagedWebView();
    }

    private void destroyWebView(WebViewController webView) {
        if (webView != null) {
            View view = webView.getWebView();
            if (view != null) {
                ViewParent parent = view.getParent();
                // The view is removed from any parent layout before destroy, so no layout keeps
                // holding a destroyed view.
                if (parent != null && parent instanceof ViewGroup) {
                    ((ViewGroup) parent).removeView(view);
                }
            }
            webView.destroy();
        }
    }

}
