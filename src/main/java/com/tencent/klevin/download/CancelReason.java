package com.tencent.klevin.download;

/**
 * Why a download stopped before its end: by the user, for lack of network, for mobile data, or to be removed or
 * restarted.
 */
public enum CancelReason {
    NONE, MANUAL, NO_NETWORK, AUTO_PAUSE, REMOVE, RESTART
}
