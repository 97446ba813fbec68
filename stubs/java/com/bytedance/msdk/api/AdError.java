/*
 * Stand-in for the mediation host that loads the adapter (the host program can't be had here): a load error.
 */
package com.bytedance.msdk.api;

public class AdError {
    private final String message;

    public AdError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "AdError(" + message + ")";
    }
}
