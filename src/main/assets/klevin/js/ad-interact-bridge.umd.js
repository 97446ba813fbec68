/*
 * ad-interact-bridge (UMD): what an ad page calls to reach the SDK. AdInteractBridge.call(name, data, callback) calls
 * the SDK's handler of that name; AdInteractBridge.on(name, handler) lets the SDK call the page. Both go through
 * window.WebViewJavascriptBridge, and wait for its WebViewJavascriptBridgeReady event when it is not there yet.
 */
(function (root, factory) {
    if (typeof define === 'function' && define.amd) {
        define([], factory);
    } else if (typeof module === 'object' && module.exports) {
        module.exports = factory();
    } else {
        root.AdInteractBridge = factory();
    }
}(typeof self !== 'undefined' ? self : this, function () {
    function ready(use) {
        if (window.WebViewJavascriptBridge) {
            use(window.WebViewJavascriptBridge);
        } else {
            document.addEventListener('WebViewJavascriptBridgeReady', function () {
                use(window.WebViewJavascriptBridge);
            }, false);
        }
    }

    return {
        call: function (name, data, callback) {
            ready(function (bridge) {
                bridge.callHandler(name, data, callback);
            });
        },
        on: function (name, handler) {
            ready(function (bridge) {
                bridge.registerHandler(name, handler);
            });
        }
    };
}));
