package com.tencent.klevin.download.manager;

import com.tencent.klevin.download.network.HttpFactory;
import com.tencent.klevin.download.slice.Slice;

/**
 * Decides, from the first answer of a download, the slice to write (null: the whole body, however long).
 */
public interface SliceListener {
    /**
     * Called on the detect answer; the returned slice bounds what the worker writes.
     */
    Slice onDetectResponse(Worker worker, HttpFactory.HttpResponse response, String url);
}
