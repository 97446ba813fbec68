package com.tencent.klevin.download.manager;

/**
 * The built-in RetryPolicy2: a task starts again from the first byte once, when the server refused its range.
 */
public final class RetryPolicy2Factory {
    private RetryPolicy2Factory() {
    }

    public static RetryPolicy2 create() {
        return (error, restarts) -> error.code == -100005 && restarts < 1;
    }
}
