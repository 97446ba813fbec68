package com.tencent.klevin.listener;

/**
 * The base of a load listener: the load failed.
 */
public interface AdLoadListener {
    void onAdLoadError(int code, String message);
}
