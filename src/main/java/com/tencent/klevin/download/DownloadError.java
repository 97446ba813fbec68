package com.tencent.klevin.download;

/**
 * Why a download failed: an HTTP status, or one of the engine's negative codes, with a message.
 */
public class DownloadError {
    /**
     * Positive codes are HTTP statuses, and negative ones are the engine's own.
     */
    public final int code;
    public final String message;

    public DownloadError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    @Override
    public String toString() {
        return "DownloadError(" + code + ", " + message + ")";
    }
}
