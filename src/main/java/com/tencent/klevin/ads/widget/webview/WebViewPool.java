/*
 * Keeps one web view created ahead of time so a screen can take it without waiting. init schedules
 * a warm-up. On the main thread this is an idle handler that builds the view when the message
 * queue goes idle; on any other thread it is a task posted with a 2000 ms delay. acquireWebView
 * hands out the warmed view after pointing its MutableContextWrapper at the caller's context, then
 * schedules the next warm-up; with no usable warmed view it builds one on the spot. Released views
 * are blanked, detached, rebound to the application context and destroyed, not reused. Each
 * created view is tracked weakly so destroyAll can reach the ones still alive.
 */
package com.tencent.klevin.ads.widget.webview;

import android.content.Context;
import android.content.MutableContextWrapper;
import android.os.Looper;
import android.os.MessageQueue;
import android.view.View;
import android.view.ViewGroup;

import com.tencent.klevin.KlevinManager;
import com.tencent.klevin.base.log.ARMLog;
import com.tencent.klevin.utils.HandlerUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

public class WebViewPool {

    /**
     * Weak references, so views dropped by callers can still be collected; entries whose view is
     * gone stay in the list and are skipped.
     */
    private List<WeakReference<WebViewController>> webViews = new ArrayList<>();

    /**
     * The single warmed view waiting to be handed out; it is null after an acquire until the next
     * warm-up finishes.
     */
    private WebViewController currentWebView = null;
    //确保WebView池子只初始化成功一次
    private volatile boolean initialized = false;
    //主线程空闲时创建WebView
    private Queue<WarmUpIdleHandler> idleTasks = new LinkedBlockingQueue<>();
    //非主线程调用时延迟一定时间后创建WebView
    private Queue<WarmUpTask> createTasks = new LinkedBlockingQueue<>();

    public synchronized void init(Context context) {
        ARMLog.d(TAG, "init");
        // Repeated init calls are ignored, so each pool schedules its first warm-up only once.
        if (initialized) {
            return;
        }
        scheduleWarmUp(context.getApplicationContext());
        initialized = true;
    }

    private synchronized void createWarmUpWebView(Context context) {
        // Each view is built on a MutableContextWrapper around the application context, which
        // later lets rebindContext swap in an Activity without rebuilding the view.
        WebViewController webView = createWebView(new MutableContextWrapper(context.getApplicationContext()));
        ARMLog.d(TAG, "createNewWebView: " + webView);
        if (webView != null) {
            webViews.add(new WeakReference<>(webView));
            currentWebView = webView;
            ARMLog.d(TAG, "createNewWebView add webview: " + webView);
        }
    }

    public synchronized WebViewController acquireWebView(Context context) {
        WebViewController webView;
        // The warmed view is handed out only if its context can be rebound. rebindContext returns
        // false when the view is missing or its context is not a MutableContextWrapper; a fresh
        // view is then built and currentWebView is left in place.
        if (currentWebView != null && rebindContext(currentWebView, context)) {
            webView = currentWebView;
            currentWebView = null;
            // Taking the warmed view schedules the next warm-up on the calling thread's path, for
            // example an idle handler when called on the main thread.
            scheduleWarmUp(context.getApplicationContext());
        } else {
            ARMLog.d(TAG, "create new webview on current thread");
            // This fallback is synchronous; if the factory fails it returns null, which is passed
            // to the caller unchanged.
            webView = createWebView(new MutableContextWrapper(context.getApplicationContext()));
            if (webView != null) {
                rebindContext(webView, context);
                webViews.add(new WeakReference<>(webView));
                ARMLog.d(TAG, "createNewWebView: " + webView);
            }
        }
        ARMLog.d(TAG, "getWebView: "+webView);
        return webView;
    }

    private void scheduleWarmUp(Context context) {
        // At most one warm-up is pending at a time: if either queue holds a task, the call does
        // nothing, so quick repeated acquires do not pile up creations.
        if (idleTasks.size() == 0 && createTasks.size() == 0) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                // queueIdle returns false, so the message queue drops this handler after one run.
                WarmUpIdleHandler task = new WarmUpIdleHandler(this, context, Looper.myQueue());
                Looper.myQueue().addIdleHandler(task);
                idleTasks.add(task);
            } else {
                WarmUpTask task = new WarmUpTask(this, context);
                // Off the main thread, creation is posted through HandlerUtils to run after 2000
                // ms.
                HandlerUtils.postDelayed(task, 2000L);
                createTasks.add(task);
            }
        }
    }

    public synchronized void releaseWebView(final WebViewController webView, Context context) {
        ARMLog.d(TAG, "releaseWebView: " + webView);
        // Order matters: the view is blanked and detached, then pointed back at the application
        // context so it no longer refers to the Activity, and only then destroyed.
        resetWebView(webView);
        rebindContext(webView, context.getApplicationContext());
        destroyWebView(webView);
    }

    private boolean rebindContext(WebViewController webView, Context context) {
        boolean result = false;
        if (webView != null && webView.getWebView() != null) {
            View view = webView.getWebView();
            if (view.getContext() != null) {
                Context viewContext = view.getContext();
                if (viewContext instanceof MutableContextWrapper) {
                    ((MutableContextWrapper) viewContext).setBaseContext(context);
                    result = true;
                }
            }
        }
        return result;
    }

    // 初始化new WebView
    private WebViewController createWebView(MutableContextWrapper context) {
        WebViewController webView = new WebViewFactory(context).createManagedWebView();
        // The hook is called after every creation, including failed ones that produced null.
        onWebViewCreated(webView);
        return webView;
    }

    private void onWebViewCreated(WebViewController webView) {

    }

    /**
     * Destroys a view at most once. The loop destroys a tracked entry, drops it and sets the flag,
     * and the check after the loop handles only the untracked case. Null input does nothing.
     */
    private void destroyWebView(WebViewController webView) {
        boolean tracked = false;
        Iterator<WeakReference<WebViewController>> iterator = webViews.iterator();
        while (iterator.hasNext()) {
            WeakReference<WebViewController> reference = iterator.next();
            if (reference != null) {
                WebViewController _webView = reference.get();
                if (_webView != null) {
                    // Matches by identity; a view not tracked in the list is destroyed after the
                    // loop.
                    if (_webView == webView) {
                        tracked = true;
                        _webView.destroy();
                        ARMLog.d(TAG, "releaseWebView: " + _webView);
                        iterator.remove();
                    }
                }
            }
        }
        if (!tracked && webView != null) {
            webView.destroy();
        }
    }

    // 加载空白页并从父布局移除
    private void resetWebView(WebViewController webView) {
        if (webView != null) {
            // A blank page replaces whatever the view was showing before it is detached and
            // destroyed.
            webView.loadUrl("about:blank");
            View view = webView.getWebView();
            if (view != null && view.getParent() != null) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
        }
    }

    //释放所有WebView
    public synchronized void destroyAll() {
        // Does nothing on a pool that was never initialized.
        if (!initialized) {
            return;
        }

        // Each pending idle handler is removed from the queue saved when it was created, so this
        // works even when called from another thread.
        Iterator<WarmUpIdleHandler> iterator = idleTasks.iterator();
        while (iterator.hasNext()) {
            WarmUpIdleHandler task = iterator.next();
            MessageQueue queue = task.queue;
            if (queue != null) {
                queue.removeIdleHandler(task);
            }
            iterator.remove();
        }

        // Delayed warm-up tasks that have not run yet are removed from the handler.
        Iterator<WarmUpTask> iterator2 = createTasks.iterator();
        while (iterator2.hasNext()) {
            WarmUpTask task = iterator2.next();
            HandlerUtils.removeCallbacks(task);
            iterator2.remove();
        }

        // Pending warm-ups are cancelled first; destroying the views is deferred to a runnable
        // posted through HandlerUtils.
        HandlerUtils.post(new Runnable() {
            @Override
            public void run() {
                try {
                    //销毁当前创建的WebView
                    if (currentWebView != null) {
                        // destroyWebView also drops the current view's weak entry, so the loop
                        // below does not destroy it a second time.
                        destroyWebView(currentWebView);
                        currentWebView = null;
                    }

                    //销毁所有存活的WebView
                    Iterator<WeakReference<WebViewController>> iterator = webViews.iterator();
                    while (iterator.hasNext()) {
                        WeakReference<WebViewController> reference = iterator.next();
                        if (reference != null) {
                            WebViewController webView = reference.get();
                            if (webView != null) {
                                webView.destroy();
                                ARMLog.d(WebViewPool.TAG, "releaseWebViews: " + webView);
                                // Only live entries are removed; cleared ones stay in the list.
                                iterator.remove();
                            }
                        }
                    }
                } catch (Throwable t) {
                    KlevinManager.reportException(t);
                }
            }
        });
    }

    private static final String TAG = "KLEVINSDK_WebViewPool";

    /**
     * Called by an idle handler after its warm-up; emptying the queue lets scheduleWarmUp schedule
     * again.
     */
    private synchronized void removeIdleTask(WarmUpIdleHandler task) {
        if (task != null && idleTasks.contains(task)) {
            idleTasks.remove(task);
        }
    }

    /**
     * Called by a delayed task after its warm-up, which lets scheduleWarmUp schedule again.
     */
    private void removeCreateTask(WarmUpTask task) {
        if (task != null && createTasks.contains(task)) {
            createTasks.remove(task);
        }
    }

    /**
     * Holds the pool weakly so a pending handler does not keep a dropped pool alive; destroyAll
     * uses the saved queue to unregister it.
     */
    private static class WarmUpIdleHandler implements MessageQueue.IdleHandler {

        private WeakReference<WebViewPool> poolRef;
        private Context context;
        private MessageQueue queue;

        private WarmUpIdleHandler(WebViewPool pool, Context context, MessageQueue queue) {
            poolRef = new WeakReference<>(pool);
            this.context = context;
            this.queue = queue;
        }

        @Override
        public boolean queueIdle() {
            WebViewPool pool = (poolRef != null ? poolRef.get() : null);
            if (pool != null) {
                pool.createWarmUpWebView(this.context);
                pool.removeIdleTask(this);
            }
            // Returning false removes the handler after this single run, even when the pool is
            // already gone.
            return false;
        }
    }

    /**
     * The delayed counterpart of the idle handler; it also holds the pool weakly and does nothing
     * once the pool is gone.
     */
    private static class WarmUpTask implements Runnable {
        private WeakReference<WebViewPool> poolRef;
        private Context context;

        private WarmUpTask(WebViewPool pool, Context context) {
            poolRef = new WeakReference<>(pool);
            this.context = context;
        }

        @Override
        public void run() {
            try {
                WebViewPool pool = (poolRef != null ? poolRef.get() : null);
                if (pool != null) {
                    pool.createWarmUpWebView(this.context);
                    pool.removeCreateTask(this);
                }
            } catch (Throwable t) {
                KlevinManager.reportException(t);
            }
        }
    }
}
