package com.tencent.klevin.download.manager;

/**
 * A failure of the engine's own with its code (-300xxx for the file).
 */
public class SdkException extends RuntimeException {
    private final int code;

    /**
     * The runner uses -300009 for a missing folder and -300010 for too little space.
     */
    public SdkException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
