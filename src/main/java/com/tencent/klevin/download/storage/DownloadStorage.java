package com.tencent.klevin.download.storage;

import java.io.File;

/**
 * Whether a folder has room for a download.
 */
public interface DownloadStorage {
    /**
     * A size of zero or less means the size is unknown, and the implementation then answers yes.
     */
    boolean hasSpace(File directory, long bytes);
}
