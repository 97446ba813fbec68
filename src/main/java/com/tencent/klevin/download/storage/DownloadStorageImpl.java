/*
 * Checks whether a folder's usable space covers a byte count, and when it does not, logs a warning
 * that includes the monitor's current network type.
 */
package com.tencent.klevin.download.storage;

import com.tencent.klevin.download.network.NetworkMonitor;
import com.tencent.klevin.download.util.Logger2;

import java.io.File;

/**
 * Checks the folder's usable space; a refusal is logged with the network the download would have used.
 */
public class DownloadStorageImpl implements DownloadStorage {
    private final NetworkMonitor networkMonitor;

    public DownloadStorageImpl(NetworkMonitor networkMonitor) {
        this.networkMonitor = networkMonitor;
    }

    @Override
    public boolean hasSpace(File directory, long bytes) {
        long usable = directory.getUsableSpace();
        // A size of zero or less always passes. For example, asking for 500 bytes with 400 usable
        // fails and logs, and asking for 0 bytes passes without reading the result.
        boolean enough = bytes <= 0 || usable >= bytes;
        if (!enough) {
            Logger2.w("KLEVINSDK_DOWNLOAD::Storage", "no space for " + bytes + " bytes in " + directory + " (usable "
                    + usable + ", network " + networkMonitor.getNetworkType() + ")");
        }
        return enough;
    }
}
