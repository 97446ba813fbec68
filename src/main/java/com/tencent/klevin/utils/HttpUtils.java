package com.tencent.klevin.utils;

import okhttp3.Response;

/**
 * Reading OkHttp responses.
 */
public final class HttpUtils {
    private HttpUtils() {
    }

    /** The header's value, matched without regard to case; null when absent. */
    public static String getHeader(Response response, String name) {
        return response == null ? null : response.header(name);
    }

    /** The Content-Length header's value, or 0 when it is missing or no number. */
    public static long getContentLength(Response response) {
        try {
            String length = getHeader(response, "Content-Length");
            return length == null ? 0 : Long.parseLong(length.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static void closeResponse(Response response) {
        if (response != null) {
            response.close();
        }
    }
}
