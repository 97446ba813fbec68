/*
 * WebViewJavascriptBridge: the page's side of the SDK's JS bridge.
 * WebViewJavascriptBridge.callHandler(name, data, responseCallback) calls the SDK's handler of that name;
 * WebViewJavascriptBridge.registerHandler(name, handler) lets the SDK call the page: handler(data, responseCallback).
 * Messages to the SDK go as JSON to window.klevinJsBridge.postMessage; the SDK answers and calls through
 * WebViewJavascriptBridge._handleMessageFromNative(message).
 */
(function () {
    if (window.WebViewJavascriptBridge) {
        return;
    }
    var handlers = {};
    var responseCallbacks = {};
    var uniqueId = 1;

    function send(message) {
        window.klevinJsBridge.postMessage(JSON.stringify(message));
    }

    function callHandler(handlerName, data, responseCallback) {
        var message = {handlerName: handlerName, data: data};
        if (responseCallback) {
            var callbackId = 'cb_' + (uniqueId++) + '_' + new Date().getTime();
            responseCallbacks[callbackId] = responseCallback;
            message.callbackId = callbackId;
        }
        send(message);
    }

    function registerHandler(handlerName, handler) {
        handlers[handlerName] = handler;
    }

    function _handleMessageFromNative(message) {
        if (message.responseId) {
            var callback = responseCallbacks[message.responseId];
            if (callback) {
                delete responseCallbacks[message.responseId];
                callback(message.responseData);
            }
            return;
        }
        var handler = handlers[message.handlerName];
        if (!handler) {
            return;
        }
        handler(message.data, function (responseData) {
            if (message.callbackId) {
                send({responseId: message.callbackId, responseData: responseData});
            }
        });
    }

    window.WebViewJavascriptBridge = {
        callHandler: callHandler,
        registerHandler: registerHandler,
        _handleMessageFromNative: _handleMessageFromNative
    };
    var ready = document.createEvent('Events');
    ready.initEvent('WebViewJavascriptBridgeReady');
    document.dispatchEvent(ready);
    window.klevinJsBridge.onReady();
})();
