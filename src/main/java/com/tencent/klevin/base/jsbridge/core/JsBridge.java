package com.tencent.klevin.base.jsbridge.core;

import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.tencent.klevin.KlevinManager;
import com.tencent.klevin.base.jsbridge.handler.JsHandler;
import com.tencent.klevin.base.log.ARMLog;
import com.tencent.klevin.base.webview.WebViewHost;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The native side of the bridge between a page and the SDK. The page's script (klevin/WebViewJavascriptBridge.js)
 * posts each message as JSON to the interface object "klevinJsBridge": a call {handlerName, data, callbackId} runs
 * the registered handler, whose reply goes back as {responseId, responseData}; a reply {responseId, responseData}
 * answers a native callHandler. Native messages reach the page through
 * WebViewJavascriptBridge._handleMessageFromNative, and wait until the script says it is ready.
 */
public class JsBridge {
    /** The name the page's script finds the bridge under. */
    public static final String INTERFACE_NAME = "klevinJsBridge";
    private static final String TAG = "KLEVINSDK_jsBridge";

    /** Receives the reply to a call. */
    public interface Callback {
        void onResult(Object data);
    }

    private final WebViewHost host;
    private final WebView webView;
    /**
     * evaluateJavascript must run on the UI thread. Work from other threads is posted here.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Handlers may be registered from any thread while messages are read on the main thread.
     */
    private final Map<String, JsHandler> handlers = new ConcurrentHashMap<>();
    /**
     * An entry stays until its reply arrives. The reply removes it, so each callback runs at most
     * once.
     */
    private final Map<String, Callback> pendingReplies = new ConcurrentHashMap<>();
    /**
     * queued and loaded are only read and written inside runOnMain, so always on the main thread.
     */
    private final List<JSONObject> queued = new ArrayList<>();
    private boolean loaded;
    private int nextId;

    public JsBridge(WebViewHost host, WebView webView) {
        this.host = host;
        this.webView = webView;
    }

    public void registerHandler(String name, JsHandler handler) {
        handlers.put(name, handler);
    }

    public void unregisterHandler(String name) {
        handlers.remove(name);
    }

    public void clearHandlers() {
        handlers.clear();
    }

    /** Calls the page's handler of this name; its reply reaches the callback (none when it is null). */
    public void callHandler(String name, Object data, Callback callback) {
        JSONObject message = new JSONObject();
        try {
            message.put("handlerName", name);
            // org.json drops a key whose value is null, so a message without data, as from
            // sendEvent, carries no "data" key.
            message.put("data", data);
            if (callback != null) {
                // Ids run "native_1", "native_2", and so on, and are kept only when a reply is
                // wanted.
                String id = "native_" + (++nextId);
                pendingReplies.put(id, callback);
                message.put("callbackId", id);
            }
        } catch (JSONException e) {
            ARMLog.e(TAG, "callHandler " + name + " failed: " + e);
            // The message is not sent, and the callback is never called.
            return;
        }
        sendToPage(message);
    }

    /** Tells the page's handler of this name that the event happened; no reply is asked for. */
    public void sendEvent(String name) {
        callHandler(name, null, null);
    }

    /** Runs the script in the page. */
    public void loadScript(String script) {
        runOnMain(() -> webView.evaluateJavascript(script, null));
    }

    /** The bridge script is in the page: the messages kept until now go to it. */
    public void onBridgeLoaded() {
        // The queued messages go out in the order they were sent, before any sent later. A second
        // ready signal drains an empty list.
        runOnMain(() -> {
            loaded = true;
            for (JSONObject message : queued) {
                deliver(message);
            }
            queued.clear();
        });
    }

    private void sendToPage(JSONObject message) {
        runOnMain(() -> {
            if (loaded) {
                deliver(message);
            } else {
                queued.add(message);
            }
        });
    }

    private void deliver(JSONObject message) {
        // JSONObject's text is a valid JavaScript object literal, so it is passed to the script as
        // it is.
        webView.evaluateJavascript("WebViewJavascriptBridge._handleMessageFromNative(" + message + ");", null);
    }

    private void runOnMain(Runnable task) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            main.post(task);
        }
    }

    /** The page's script posts each message here, on the web view's own thread. */
    @JavascriptInterface
    public void postMessage(final String json) {
        // This moves the message to the main thread, where JsHandler says handlers run.
        runOnMain(() -> receive(json));
    }

    /** The page's script calls this once it is set up. */
    @JavascriptInterface
    public void onReady() {
        onBridgeLoaded();
    }

    private void receive(String json) {
        try {
            JSONObject message = new JSONObject(json);
            // Any message carrying responseId is a reply, never a call. An unknown id, or one
            // already answered, is dropped.
            String responseId = message.optString("responseId", null);
            if (responseId != null) {
                Callback callback = pendingReplies.remove(responseId);
                if (callback != null) {
                    callback.onResult(message.opt("responseData"));
                }
                return;
            }
            // A missing name reads as "", which finds no handler and is logged.
            String name = message.optString("handlerName");
            JsHandler handler = handlers.get(name);
            if (handler == null) {
                ARMLog.w(TAG, "no handler for " + name);
                return;
            }
            final String callbackId = message.optString("callbackId", null);
            // The reply is built even when the page wants none. Calling it then does nothing, so
            // handlers may always call it.
            Callback reply = data -> {
                if (callbackId == null) {
                    return;
                }
                JSONObject response = new JSONObject();
                try {
                    response.put("responseId", callbackId);
                    response.put("responseData", data);
                } catch (JSONException e) {
                    ARMLog.e(TAG, "reply to " + name + " failed: " + e);
                    return;
                }
                sendToPage(response);
            };
            handler.handle(this, new JsRequest(name, message.opt("data"), callbackId), host, reply);
        } catch (Throwable t) {
            KlevinManager.reportException(t);
        }
    }
}
