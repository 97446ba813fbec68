/*
 * Stand-in for the mediation host that loads the adapter (the host program can't be had here): its constants.
 */
package com.bytedance.msdk.api.v2;

public class GMAdConstant {
    public enum AdIsReadyStatus {
        AD_IS_READY,
        AD_IS_NOT_READY
    }
}
