package com.tencent.klevin;

/**
 * What the app lets the SDK use; an app overrides the methods whose answer differs.
 */
public class KlevinCustomController {
    /** Whether the SDK's web pages may ask for the device's location. */
    public boolean isCanUseLocation() {
        // Allowed by default; an app that must not share location overrides this to return false.
        return true;
    }
}
