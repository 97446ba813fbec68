/*
 * Holds the ad data and request shared by the ad implementations, plus the checks and reports they
 * all use. Show paths call validateRequest first, which stops at the first failing check and
 * reports it through notifyError. After display they call markPresent, so later validateRequest
 * and isShowable calls treat the ad as already shown. The two bid report methods build their
 * argument maps inside tasks on the task executor, so they return before anything is sent.
 */
package com.tencent.klevin.ads.impl;

import android.content.Context;
import android.text.TextUtils;

import com.tencent.klevin.KlevinManager;
import com.tencent.klevin.KlevinSdk;
import com.tencent.klevin.ads.ad.AdRequest;
import com.tencent.klevin.ads.bean.AdInfo;
import com.tencent.klevin.base.config.AdStrategyConfig;
import com.tencent.klevin.base.log.ARMLog;
import com.tencent.klevin.listener.AdListener;
import com.tencent.klevin.utils.HandlerUtils;
import com.tencent.klevin.utils.NetworkUtils;
import com.tencent.klevin.utils.PriceUtils;
import com.tencent.klevin.utils.TaskExecutor;

import java.util.HashMap;

public class BaseAd {
    protected AdInfo adInfo;
    protected AdRequest request;

    /**
     * Neither argument is checked here; validateRequest dereferences both, while isShowable,
     * isExpired, getECPM and the report methods tolerate a null adInfo.
     */
    public BaseAd(AdRequest request, AdInfo adInfo) {
        this.request = request;
        this.adInfo = adInfo;
    }

    /**
     * Checks run in a fixed order and only the first failure is reported before returning false:
     * not initialized, no network, template type differs from the request type, expired, already
     * shown. Example: template 102 shown through a request of type INTERSTITIAL_AD maps to
     * REWARD_AD, fails the third check and reports code 15004.
     */
    protected boolean validateRequest(Context context, final AdListener listener) {
        // 检查SDK是否初始化
        if (!KlevinSdk.getInstance().isInitialized()) {
            ARMLog.s("KLEVINSDK_baseAd", "SDK未初始化");
            notifyError(listener, AdConstants.SDK_INIT_UNINITIALIZED.code, AdConstants.SDK_INIT_UNINITIALIZED.message);
            return false;
        }

        // 检查网络是否正常
        if (!NetworkUtils.isNetworkAvailable(context)) {
            ARMLog.s("KLEVINSDK_baseAd", "当前网络不可用");
            notifyError(listener, AdConstants.SDK_NETWORK_NOTREACHABLE.code, AdConstants.SDK_NETWORK_NOTREACHABLE.message);
            return false;
        }

        // 检查拉取和展示的广告类型是否匹配
        if (AdTypeMapper.fromTemplate(adInfo.getTemplate()) != request.getAdType()) {
            ARMLog.s("KLEVINSDK_baseAd", "加载的广告类型与将要开启的广告不符合");
            notifyError(listener, AdConstants.AD_REQUEST_PARSEDATA_FAIL.code, AdConstants.AD_REQUEST_PARSEDATA_FAIL.message);
            return false;
        }

        if (isExpired()) {
            ARMLog.s("KLEVINSDK_baseAd", "广告已过期，请重新拉取");
            notifyError(listener, AdConstants.AD_EXPIRE_ERROR.code, AdConstants.AD_EXPIRE_ERROR.message);
            return false;
        }


        if (adInfo.isPresent()) {
            ARMLog.s("KLEVINSDK_baseAd", "广告已曝光，请重新拉取");
            notifyError(listener, AdConstants.AD_IMP_REPEAT.code, AdConstants.AD_IMP_REPEAT.message);
            return false;
        }
        return true;
    }

    /**
     * The listener call is posted through HandlerUtils rather than made inline; a null listener is
     * skipped, and anything the listener throws goes to reportException instead of reaching the
     * caller.
     */
    protected void notifyError(final AdListener listener, final int errorCode, final String errorMessage) {
        HandlerUtils.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (listener != null) {
                        listener.onAdError(errorCode, errorMessage);
                    }
                } catch (Throwable e) {
                    KlevinManager.reportException(e);
                }
            }
        });

    }

    /**
     * Repeats only the expiry and already-shown checks of validateRequest, with no initialization,
     * network or type check and no listener notified; a null adInfo counts as not showable.
     */
    protected boolean isShowable() {
        if (adInfo == null) {
            return false;
        }

        if (isExpired()) {
            ARMLog.s("KLEVINSDK_baseAd", "广告已过期");
            return false;
        }
        if (adInfo.isPresent()) {
            ARMLog.s("KLEVINSDK_baseAd", "广告已曝光");
            return false;
        }
        return true;
    }

    /**
     * Integer division truncates elapsed milliseconds to whole seconds before comparing. With an
     * expire time of 1800, an ad loaded 1799999 ms ago gives 1799 and stays valid; at 1800000 ms
     * it gives 1800 and is expired. A null adInfo is never expired.
     */
    protected boolean isExpired() {
        return adInfo != null && (System.currentTimeMillis() - adInfo.getLoadTime()) / 1000 >= AdStrategyConfig.getInstance().getAdExpireTime();
    }

    protected void markPresent() {
        if (null != adInfo) {
            adInfo.setPresent();
        }
    }

    /**
     * Returns -1 when there is no adInfo; reportWinPrice treats a -1 result as having no eCPM.
     */
    public int getECPM() {
        if (null != adInfo) {
            return adInfo.getECPM();
        }
        return -1;
    }

    /**
     * Does nothing without adInfo or with an empty nurl. When getECPM is -1 the caller's price is
     * replaced by -1. The price is stored on adInfo right away, while the encoded report with win
     * code 1 and event 9 is sent later on the task executor.
     */
    public void reportWinPrice(final int winPrice) {
        if (null == adInfo || TextUtils.isEmpty(adInfo.getNurl())) {
            return;
        }
        int needReportWinPrice = winPrice;
        if (getECPM() == -1) {
            // 没有eCPM时上报-1
            needReportWinPrice = -1;
        }
        adInfo.setWinPrice(needReportWinPrice);
        // A final copy is needed because the anonymous Runnable can only capture final locals.
        final int reportedWinPrice = needReportWinPrice;
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    HashMap<String, Object> args = new HashMap<>(2);
                    args.put("_WIN_CODE_", 1);
                    args.put("_WINNER_BID_PRICE_", PriceUtils.encodePrice(reportedWinPrice, adInfo.getRequestId()));
                    adInfo.sendBidResult(9, args);
                } catch (Throwable e) {
                    KlevinManager.reportException(e);
                }
            }
        });
    }

    /**
     * Unlike reportWinPrice, needs no nurl and sends the caller's price unchanged, with the
     * caller's win code and adn id under event 10.
     */
    public void reportBidResult(final int price, final int winCode, final String adnId) {
        if (null == adInfo) {
            return;
        }
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    HashMap<String, Object> args = new HashMap<>(3);
                    args.put("_WINNER_BID_PRICE_", PriceUtils.encodePrice(price, adInfo.getRequestId()));
                    args.put("_WIN_CODE_", winCode);
                    args.put("_ADN_ID_", adnId);
                    adInfo.sendBidResult(10, args);
                } catch (Throwable e) {
                    KlevinManager.reportException(e);
                }
            }
        });
    }
}
