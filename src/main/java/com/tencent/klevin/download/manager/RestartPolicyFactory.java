package com.tencent.klevin.download.manager;

/**
 * The built-in RestartPolicy: a task starts again from the first byte once, when the server refused its range.
 */
public final class RestartPolicyFactory {
    private RestartPolicyFactory() {
    }

    public static RestartPolicy create() {
        // Only code -100005 restarts, and only while restarts is 0, so there is at most one
        // start-over.
        return (error, restarts) -> error.code == -100005 && restarts < 1;
    }
}
