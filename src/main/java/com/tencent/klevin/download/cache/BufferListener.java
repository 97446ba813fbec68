/*
 * Host hook for a boolean check per id and total, and for string event messages.
 */
package com.tencent.klevin.download.cache;

public interface BufferListener {
    boolean onCheck(String id, long total);

    void onEvent(String msg);
}
