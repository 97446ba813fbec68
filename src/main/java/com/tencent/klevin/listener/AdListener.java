package com.tencent.klevin.listener;

/**
 * The base of a shown ad's listener: an error while showing it.
 */
public interface AdListener {
    void onAdError(int code, String message);
}
