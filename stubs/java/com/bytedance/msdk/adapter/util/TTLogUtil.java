/*
 * Stand-in for the mediation host that loads the adapter (the host program can't be had here): its log tags.
 */
package com.bytedance.msdk.adapter.util;

public class TTLogUtil {
    /** The tag that names an adapter's rit and slot id in a log line. */
    public static String getTagThirdLevelById(String adapterRit, String adSlotId) {
        return "[" + adapterRit + "|" + adSlotId + "] ";
    }
}
