/*
 * Immutable record that pairs a download status with at most one of an error or a cancel reason;
 * the constructor used decides which one, and the other stays null.
 */
package com.tencent.klevin.download.manager;

import com.tencent.klevin.download.CancelReason;
import com.tencent.klevin.download.DownloadError;
import com.tencent.klevin.download.DownloadStatus;

class StatusInfo {
    public final DownloadStatus status;
    public final DownloadError error;
    public final CancelReason cancelReason;

    public StatusInfo(DownloadStatus status, DownloadError error) {
        this.status = status;
        this.error = error;
        this.cancelReason = null;
    }

    public StatusInfo(DownloadStatus status, CancelReason cancelReason) {
        this.status = status;
        this.error = null;
        this.cancelReason = cancelReason;
    }

    public StatusInfo(DownloadStatus status) {
        this.status = status;
        this.error = null;
        this.cancelReason = null;
    }

    @Override
    public String toString() {
        // Prints all three fields, showing unset ones as null.
        return "status=" + status + ", error=" + error + ", cancelReason=" + cancelReason;
    }
}
