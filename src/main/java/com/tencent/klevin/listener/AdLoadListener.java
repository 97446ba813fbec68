package com.tencent.klevin.listener;

/**
 * The base of a load listener for ads of type T: the load failed.
 */
public interface AdLoadListener<T> {
    /**
     * T is not used here; this interface declares only the failure.
     */
    void onAdLoadError(int code, String message);
}
