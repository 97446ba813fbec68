package com.tencent.klevin.download.util;

import java.io.File;

/**
 * URL, HTTP and file facts for the engine.
 */
public final class FileUtils {
    private FileUtils() {
    }

    public static boolean isHttpUrl(String url) {
        return url != null && url.regionMatches(true, 0, "http://", 0, 7);
    }

    public static boolean isHttpsUrl(String url) {
        return url != null && url.regionMatches(true, 0, "https://", 0, 8);
    }

    /** 301, 302, 303, 307 and 308 send the request elsewhere. */
    public static boolean isRedirectCode(int httpCode) {
        return httpCode == 301 || httpCode == 302 || httpCode == 303 || httpCode == 307 || httpCode == 308;
    }

    /** A Content-Length header's value, or -1 when it is missing or no number. */
    public static long parseLength(String value) {
        try {
            // Surrounding spaces are trimmed, and a negative number is returned as it is. " 1024 "
            // gives 1024.
            return value == null ? -1L : Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return -1L;
        }
    }

    /** The file's state for an error message: whether it is there, its size, whether it can be written. */
    public static String getFileInfo(File file) {
        if (file == null) {
            return "null";
        }
        // A missing file shows length 0 and exists=false.
        return file.getPath() + "{exists=" + file.exists() + ", length=" + file.length() + ", canWrite="
                + file.canWrite() + "}";
    }
}
