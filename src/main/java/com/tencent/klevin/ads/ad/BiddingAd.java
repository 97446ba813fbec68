package com.tencent.klevin.ads.ad;

import com.tencent.klevin.ads.impl.BaseAd;

/**
 * What every loaded ad offers for bidding, answered by the ad's BaseAd.
 */
public abstract class BiddingAd {
    /**
     * Each loaded ad returns its BaseAd; every bidding call here goes through it.
     */
    protected abstract BaseAd getBaseAd();

    /** The ad's price (eCPM), or -1 when it carries none. */
    public int getECPM() {
        return getBaseAd().getECPM();
    }

    /** Tells the ad server the ad won at this price (-1 is sent for an ad without an eCPM). */
    public void reportWinPrice(int winPrice) {
        getBaseAd().reportWinPrice(winPrice);
    }

    /** Tells the ad server how the auction ended: the winning price, a win code and the winning network's id. */
    public void reportBidResult(int price, int winCode, String adnId) {
        getBaseAd().reportBidResult(price, winCode, adnId);
    }
}
