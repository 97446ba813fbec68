package com.tencent.klevin.download.util;

import com.tencent.klevin.download.manager.SdkException;

import java.io.IOException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLException;

/**
 * The engine's codes for what a request threw. The worker retries -100100 (no connection), -100002 (timeout),
 * -400002 (broken stream) and -400003 (TLS), and -100500 (anything else); an SdkException keeps its own code.
 */
public final class ErrorUtils {
    private ErrorUtils() {
    }

    public static int getErrorCode(Throwable e) {
        if (e instanceof SdkException) {
            return ((SdkException) e).getCode();
        }
        // Checked before IOException, which all of these extend. Testing IOException first would
        // turn every one of them into -400002.
        if (e instanceof SocketTimeoutException) {
            return -100002;
        }
        if (e instanceof ConnectException || e instanceof UnknownHostException || e instanceof NoRouteToHostException) {
            return -100100;
        }
        if (e instanceof SSLException) {
            return -400003;
        }
        if (e instanceof IOException) {
            return -400002;
        }
        return -100500;
    }

    public static String getErrorMessage(Throwable e) {
        // A null message shows as "null", for example "SocketTimeoutException: null".
        return e.getClass().getSimpleName() + ": " + e.getMessage();
    }
}
