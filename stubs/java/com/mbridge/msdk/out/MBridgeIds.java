/*
 * Stand-in for the Mintegral ad SDK (an ad service that can't be had here): the ids of a request.
 */
package com.mbridge.msdk.out;

public class MBridgeIds {
    private final String placementId;
    private final String unitId;

    public MBridgeIds(String placementId, String unitId) {
        this.placementId = placementId;
        this.unitId = unitId;
    }

    @Override
    public String toString() {
        return "MBridgeIds(" + placementId + ", " + unitId + ")";
    }
}
