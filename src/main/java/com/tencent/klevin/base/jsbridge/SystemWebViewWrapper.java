/*
 * Builds one platform WebView and adapts it to WebViewWrapper. The constructor creates the view,
 * its JsBridge and its settings adapter, registers the bridge as a JavaScript interface, adds a
 * layout listener, then installs the page and chrome clients. The clients forward WebView
 * callbacks to whatever listener, resource chain and view callback are set at that moment, each
 * read once into a local so a setter running at the same time cannot null it between the check and
 * the call. Load and navigation calls go straight to the view, and destroy takes the bridge down
 * before the view.
 */
package com.tencent.klevin.base.jsbridge;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.tencent.klevin.base.jsbridge.core.JsBridge;
import com.tencent.klevin.base.jsbridge.core.WebViewWrapper;
import com.tencent.klevin.base.webview.JsError;
import com.tencent.klevin.base.webview.WebViewSettings;
import com.tencent.klevin.base.webview.listener.WebViewListener;
import com.tencent.klevin.base.webview.resource.ResourceHandlerChain;
import com.tencent.klevin.base.webview.view.ViewCallback;

/**
 * The system WebView behind a WebViewWrapper. Its page and chrome clients are on it from the start (the setup
 * calls put them there again), and tell the listener what happens; the resource chain answers its requests; the
 * bridge is its "klevinJsBridge" interface object.
 */
final class SystemWebViewWrapper implements WebViewWrapper {
    private final WebView webView;
    private final JsBridge jsBridge;
    private final WebViewSettings settings;
    /**
     * Volatile because the platform calls some client methods, such as shouldInterceptRequest, off
     * the main thread; a setter's value becomes visible there without locking. Null means those
     * events are dropped.
     */
    private volatile WebViewListener listener;
    private volatile ResourceHandlerChain resourceChain;
    private volatile ViewCallback viewCallback;

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    SystemWebViewWrapper(Context context) {
        // The bridge needs the WebView it evaluates scripts in, so the view is created first; the
        // interface is added before any load so the first page can already reach it.
        webView = new WebView(context);
        jsBridge = new JsBridge(this, webView);
        webView.addJavascriptInterface(jsBridge, JsBridge.INTERFACE_NAME);
        settings = new Settings(webView.getSettings());
        // Runs on every change of the view's bounds and does nothing until setViewCallback
        // supplies a callback.
        webView.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> {
            ViewCallback callback = viewCallback;
            if (callback != null) {
                callback.onLayout();
            }
        });
        // Installed here so events are forwarded from the first load even if the caller never
        // calls the setup methods; calling them again replaces the clients with equivalent new
        // ones.
        setupWebViewClient();
        setupWebChromeClient();
    }

    @Override
    public View getWebView() {
        return webView;
    }

    @Override
    public WebViewSettings getWebSettings() {
        return settings;
    }

    @Override
    public JsBridge getJsBridge() {
        return jsBridge;
    }

    @Override
    public void setWebViewListener(WebViewListener listener) {
        this.listener = listener;
    }

    @Override
    public void setResourceHandlerChain(ResourceHandlerChain chain) {
        this.resourceChain = chain;
    }

    @Override
    public void setViewCallback(ViewCallback callback) {
        this.viewCallback = callback;
    }

    @Override
    public void setupWebViewClient() {
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                WebViewListener l = listener;
                if (l != null) {
                    // Each page start gives the listener two calls, onLoadStart and then
                    // onPageStarted, in that order.
                    l.onLoadStart();
                    l.onPageStarted(url, favicon);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                WebViewListener l = listener;
                if (l != null) {
                    l.onPageFinished(url);
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                WebViewListener l = listener;
                // Only failures of the top-level document reach the listener; errors for images,
                // scripts or frames inside the page are dropped. String.valueOf turns the
                // platform's CharSequence description into a String.
                if (l != null && request.isForMainFrame()) {
                    l.onReceivedError(error.getErrorCode(), String.valueOf(error.getDescription()),
                            request.getUrl().toString());
                }
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                WebViewListener l = listener;
                if (l != null) {
                    l.onLoadResource(url);
                }
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                ResourceHandlerChain chain = resourceChain;
                // With no chain set, or when no handler answers, null lets the WebView fetch the
                // resource itself.
                return chain == null ? null : chain.getResource(request.getUrl());
            }
        });
    }

    @Override
    public void setupWebChromeClient() {
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                WebViewListener l = listener;
                if (l != null) {
                    l.onProgressChanged(newProgress);
                }
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                WebViewListener l = listener;
                if (l != null) {
                    l.onReceivedTitle(title);
                }
            }

            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> filePathCallback,
                                             FileChooserParams params) {
                WebViewListener l = listener;
                // With no listener this returns false, telling the WebView no chooser is shown; a
                // listener that returns true takes charge of the callback. The chooser intent is
                // built from the page's params.
                return l != null && l.onShowFileChooser(filePathCallback, params.createIntent());
            }

            @Override
            public boolean onConsoleMessage(ConsoleMessage message) {
                WebViewListener l = listener;
                if (l != null) {
                    // The platform level is mapped by its enum name, e.g. MessageLevel.WARNING
                    // becomes ErrorLevel.WARNING, so both enums must keep the same names or
                    // valueOf throws. Every console message is reported, not only errors.
                    l.onJsError(new JsError(JsError.ErrorLevel.valueOf(message.messageLevel().name()), message.message(),
                            message.sourceId(), message.lineNumber()));
                }
                // False leaves the platform's default console handling in place after the listener
                // has seen the message.
                return false;
            }
        });
    }

    @Override
    public void setInitialScale(int scale) {
        webView.setInitialScale(scale);
    }

    @Override
    public void loadUrl(String url) {
        webView.loadUrl(url);
    }

    @Override
    public void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        webView.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
    }

    @Override
    public void reload() {
        webView.reload();
    }

    @Override
    public boolean canGoBack() {
        return webView.canGoBack();
    }

    @Override
    public void goBack() {
        webView.goBack();
    }

    @Override
    public void destroy() {
        // Handlers are cleared first, so a page message that still arrives finds no handler and is
        // only logged; then the interface is removed and the view destroyed.
        jsBridge.clearHandlers();
        webView.removeJavascriptInterface(JsBridge.INTERFACE_NAME);
        webView.destroy();
    }

    /** The system WebView's settings; the app cache is gone from the platform (API 33), so those calls set nothing. */
    private static final class Settings implements WebViewSettings {
        /**
         * Taken from webView.getSettings() at construction; every setter except the app-cache ones
         * writes straight to it.
         */
        private final WebSettings settings;

        Settings(WebSettings settings) {
            this.settings = settings;
        }

        @Override
        @SuppressLint("SetJavaScriptEnabled")
        public void setJavaScriptEnabled(boolean enabled) {
            settings.setJavaScriptEnabled(enabled);
        }

        @Override
        @SuppressWarnings("deprecation")
        public void setSavePassword(boolean save) {
            settings.setSavePassword(save);
        }

        @Override
        public void setSupportZoom(boolean support) {
            settings.setSupportZoom(support);
        }

        @Override
        public String getUserAgentString() {
            return settings.getUserAgentString();
        }

        @Override
        public void setUserAgentString(String userAgent) {
            settings.setUserAgentString(userAgent);
        }

        @Override
        public void setAppCacheEnabled(boolean enabled) {
        }

        @Override
        public void setAppCachePath(String path) {
        }

        @Override
        public void setAppCacheMaxSize(long size) {
        }

        @Override
        public void setDomStorageEnabled(boolean enabled) {
            settings.setDomStorageEnabled(enabled);
        }

        @Override
        public void setDatabaseEnabled(boolean enabled) {
            settings.setDatabaseEnabled(enabled);
        }

        @Override
        @SuppressWarnings("deprecation")
        public void setDatabasePath(String path) {
            settings.setDatabasePath(path);
        }

        @Override
        public void setGeolocationEnabled(boolean enabled) {
            settings.setGeolocationEnabled(enabled);
        }

        @Override
        @SuppressWarnings("deprecation")
        public void setGeolocationDatabasePath(String path) {
            settings.setGeolocationDatabasePath(path);
        }
    }
}
