/*
 * Requests ads from the ad server for one AdRequest and reports the result to an AdLoadListener,
 * while subclasses turn parsed AdInfo into concrete ad objects. load() checks SDK state and
 * network, builds a protobuf SspRequestComp and posts it with OkHttp. When a wait time is set, it
 * also schedules a main-thread timeout message tagged with adRequest; the response, failure and
 * exception paths all remove messages with that tag. Responses are handled on the OkHttp callback
 * thread through handleResponse, handleAds, then the subclass's onAdsLoaded. Every error goes
 * through notifyLoadErrorWithCause, which delivers to the listener on the main thread.
 */
package com.tencent.klevin.ads.loader;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.tencent.klevin.KlevinConfig;
import com.tencent.klevin.KlevinManager;
import com.tencent.klevin.KlevinSdk;
import com.tencent.klevin.ads.ad.AdRequest;
import com.tencent.klevin.ads.bean.AdInfo;
import com.tencent.klevin.ads.impl.AdConstants;
import com.tencent.klevin.ads.impl.AdTypeMapper;
import com.tencent.klevin.ads.web.WebTemplateManager;
import com.tencent.klevin.ads.widget.webview.WebViewManager;
import com.tencent.klevin.base.config.AdStrategyConfig;
import com.tencent.klevin.base.http.HttpClient;
import com.tencent.klevin.base.http.HttpHelper;
import com.tencent.klevin.base.log.ARMLog;
import com.google.protobuf.nano.MessageNano;
import com.tencent.klevin.base.report.EventReporter;
import com.tencent.klevin.listener.AdLoadListener;
import com.tencent.klevin.protocol.sspservice.nano.Sspservice;
import com.tencent.klevin.utils.EncodeUtils;
import com.tencent.klevin.utils.NetworkUtils;
import com.tencent.klevin.utils.RequestIdUtils;
import com.tencent.klevin.utils.SdkInfo;
import com.tencent.klevin.utils.StringUtils;
import com.tencent.klevin.utils.TicketEncoder;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public abstract class AdLoader {
    private static final String TAG = "KLEVINSDK_adLoad";

    /**
     * Both are read from KlevinSdk once in the constructor; config supplies the app id, server URL
     * and test flag for every request.
     */
    private final Context context;

    private final KlevinConfig config;

    protected AdRequest adRequest;

    protected AdLoadListener<?> listener;

    /**
     * Rebuilt on each load(); the error handlers and event reports read its requestId and
     * position[0], so they depend on buildSspRequest having returned non-null.
     */
    protected Sspservice.SspRequestComp sspRequest;

    /**
     * Bound to the main looper: listener callbacks and the timeout runnable run there, and the
     * pending timeout is the message tagged with adRequest.
     */
    protected Handler handler;

    /**
     * Set just before enqueueing; together with requestDuration it gives the elapsed time for
     * reports and the start/end stamps on each parsed ad.
     */
    private long requestStartTime;

    /**
     * Milliseconds from enqueue to response or failure, cast to int; it is written on the OkHttp
     * callback thread before any handler that reads it runs.
     */
    private int requestDuration;

    /**
     * Timeout in milliseconds; zero or a negative value schedules no timeout message.
     */
    private long loadWaitTime = 0;

    public AdLoader(AdRequest adRequest, AdLoadListener<?> listener) {
        this.adRequest = adRequest;
        this.listener = listener;
        this.context = KlevinSdk.getInstance().getContext();
        this.config = KlevinSdk.getInstance().getConfig();
        this.handler = new Handler(Looper.getMainLooper());
    }

    /**
     * Only a later load() sees the new value, because load() reads it right after enqueueing the
     * call.
     */
    public void setLoadWaitTime(long loadWaitTime) {
        this.loadWaitTime = loadWaitTime;
    }

    /**
     * Every error path posts through notifyLoadError, so the listener is never called
     * synchronously from inside load().
     */
    public void load() {
        ARMLog.v(TAG, "call load ad");
        if (!KlevinSdk.getInstance().isInitialized()) {
            notifyLoadError(AdConstants.SDK_INIT_UNINITIALIZED.code,
                    AdConstants.SDK_INIT_UNINITIALIZED.message);
            return;
        }
        if (!NetworkUtils.isNetworkAvailable(context)) {
            notifyLoadError(AdConstants.SDK_NETWORK_NOTREACHABLE.code,
                    AdConstants.SDK_NETWORK_NOTREACHABLE.message);
            return;
        }
        // Returns null if building threw; a null request skips the next check, then fails at
        // sspRequest.toString() inside the try and ends as SDK_INTERNAL_ERROR.
        sspRequest = buildSspRequest(context, adRequest);
        // A device block exists only when no ticket is stored; if it carries neither dc15 nor
        // dc16, nothing is sent and OAID_INIT_UNINITIALIZED is reported.
        if (sspRequest != null && sspRequest.device != null && TextUtils.isEmpty(sspRequest.device.dc15) && TextUtils.isEmpty(sspRequest.device.dc16)) {
            // No timeout has been posted in this call yet, so this only clears messages tagged
            // with the same adRequest that an earlier load() left behind.
            handler.removeCallbacksAndMessages(adRequest);
            notifyLoadError(AdConstants.OAID_INIT_UNINITIALIZED.code,
                    AdConstants.OAID_INIT_UNINITIALIZED.message);
            return;
        }
        try {
            ARMLog.v(TAG, "load ad " + adRequest.getAdType() + " sspRequest->\n" + sspRequest.toString());
            ARMLog.s(TAG, "开始请求广告：appid=" + config.getAppId() + ", requestId=" + sspRequest.requestId);
            // position[0] is valid here because buildSspRequest always builds exactly one
            // position.
            EventReporter.report(AdTypeMapper.getAdTypeName(adRequest.getAdType()), sspRequest.requestId,
                    "ssp_request", 0, "", "", 0, "", "start", sspRequest.position[0], 0);
            // A configured server URL takes priority over the test/production choice; the API path
            // is appended directly, so that URL must end with a slash.
            String sspUrl = config.getServerUrl() != null ? config.getServerUrl()
                    : config.isTestEnv() ? "https://test.api.adserver.example/" : "https://api.adserver.example/";
            sspUrl = sspUrl + "v2/ssp/get_ads_comp";
            // The POST body is the binary protobuf encoding of sspRequest.
            Request httpRequest = new Request.Builder()
                    .url(sspUrl)
                    .post(RequestBody.create(MediaType.parse("application/x-protobuf"), MessageNano.toByteArray(sspRequest)))
                    .build();
            HttpHelper.setRetry(httpRequest, 5);

            final Call call = HttpClient.newCall(httpRequest);
            // Shared by the OkHttp callback thread and the main-thread timeout runnable; it is set
            // as soon as any result arrives, so a late timeout neither cancels nor reports.
            final AtomicBoolean answered = new AtomicBoolean(false);
            requestStartTime = System.currentTimeMillis();
            call.enqueue(new Callback() {
                @Override
                public void onResponse(Call call, Response response) {
                    // Taken before the body is read, so it covers the time until the response
                    // arrives, not the body download or parsing.
                    requestDuration = (int) (System.currentTimeMillis() - requestStartTime);
                    answered.set(true);
                    try {
                        ARMLog.s(TAG, "接收到广告请求，code=" + response.code());
                        byte[] responseBytes = null;
                        if (response.body() != null) {
                            responseBytes = response.body().bytes();
                        }
                        // A missing body produces the null-response error instead of a parse
                        // attempt.
                        if (responseBytes == null) {
                            handleNullResponse();
                        } else {
                            Sspservice.SspResponseComp sspResponseComp = Sspservice.SspResponseComp.parseFrom(responseBytes);
                            // A non-empty ticket goes into the static SdkInfo.ticket; after that,
                            // buildSspRequest sends an encoded ticket in place of the device
                            // block.
                            if (sspResponseComp != null && !TextUtils.isEmpty(sspResponseComp.ticket)) {
                                SdkInfo.ticket = sspResponseComp.ticket;
                            }
                            // handleResponse and the subclass's onAdsLoaded run here on the OkHttp
                            // thread, so any exception they throw is caught below and reported as
                            // a parse exception.
                            handleResponse(sspResponseComp);
                        }
                    } catch (InterruptedIOException e) {
                        handleInterrupted(e);
                    } catch (Exception e) {
                        handleParseException(e);
                    } finally {
                        // Runs on every outcome, so a pending timeout message is dropped once the
                        // result has been handled.
                        handler.removeCallbacksAndMessages(adRequest);
                    }
                }

                @Override
                public void onFailure(Call call, IOException e) {
                    requestDuration = (int) (System.currentTimeMillis() - requestStartTime);
                    answered.set(true);
                    // Clears the pending timeout before reporting; a call cancelled by the timeout
                    // normally arrives here as well and is reported as AD_REQUEST_FAILED.
                    handler.removeCallbacksAndMessages(adRequest);
                    handleRequestFailure(e);
                }
            });
            // A timeout is scheduled only for a positive wait time.
            if (loadWaitTime > 0 && handler != null) {
                ARMLog.v(TAG, "load ad waitTime: " + loadWaitTime);
                Message message = Message.obtain(handler, new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The call is cancelled only if it was executed and no response or
                            // failure has arrived yet, even one that came before this message was
                            // posted.
                            if (call.isExecuted() && !answered.get()) {
                                call.cancel();
                                onLoadTimeout();
                            }
                        } catch (Throwable t) {
                            KlevinManager.reportException(t);
                        }
                    }
                });
                // Tagging the message with adRequest lets removeCallbacksAndMessages(adRequest)
                // remove it; Message.obtain with a Runnable makes the message run that runnable on
                // delivery.
                message.obj = adRequest;
                handler.sendMessageDelayed(message, loadWaitTime);
            }
        } catch (Exception e) {
            // Catches failures while building or sending, for example a null sspRequest; it clears
            // any tagged timeout before reporting an internal error.
            handler.removeCallbacksAndMessages(adRequest);
            notifyLoadErrorWithCause(AdConstants.SDK_INTERNAL_ERROR.code,
                    AdConstants.SDK_INTERNAL_ERROR.message, e);
        }
    }

    /**
     * A null response gives the invalid-response error, a non-zero top-level code is mapped
     * through AdConstants.fromCode when known and passed through raw otherwise, and only code 0
     * goes on to handleAds.
     */
    private void handleResponse(Sspservice.SspResponseComp adResponse) {
        if (adResponse == null) {
            notifyLoadError(AdConstants.AD_REQUEST_INVALID_RESPONSE.code,
                    AdConstants.AD_REQUEST_INVALID_RESPONSE.message);
            EventReporter.report(AdTypeMapper.getAdTypeName(adRequest.getAdType()), sspRequest.requestId,
                    "ssp_fail", AdConstants.AD_REQUEST_INVALID_RESPONSE.code,
                    AdConstants.AD_REQUEST_INVALID_RESPONSE.message, "", 0, "", "error", sspRequest.position[0], requestDuration);
        } else if (adResponse.code != 0) {
            ARMLog.s(TAG, "loadAD failed adResponse.code: " + adResponse.code);
            AdConstants errorCode = AdConstants.fromCode(adResponse.code);
            if (errorCode != null) {
                notifyLoadError(errorCode.code, errorCode.message);
            } else {
                notifyLoadError(adResponse.code, "其他错误");
            }
            // The event carries the server's raw code and errMsg, not the message the listener
            // received.
            EventReporter.report(AdTypeMapper.getAdTypeName(adRequest.getAdType()), sspRequest.requestId,
                    "ssp_fail", adResponse.code, adResponse.errMsg, "", 0, "", "error", sspRequest.position[0], requestDuration);
        } else {
            handleAds(adResponse);
        }
    }

    private void handleInterrupted(Exception e) {
        ARMLog.s(TAG, "timeout interrupted " + e.getMessage());
        notifyLoadErrorWithCause(AdConstants.AD_REQUEST_INTERRUPTED.code, AdConstants.AD_REQUEST_INTERRUPTED.message, e);
        // The event text is the exception's toString(), not the constant's message.
        EventReporter.report(AdTypeMapper.getAdTypeName(adRequest.getAdType()), sspRequest.requestId, "ssp_fail",
                AdConstants.AD_REQUEST_INTERRUPTED.code,  e.toString(), "", 0, "", "error", sspRequest.position[0], requestDuration);
    }

    private void handleParseException(Exception e) {
        notifyLoadErrorWithCause(AdConstants.AD_REQUEST_RESPONSE_PARSE_EXCEPTION.code,
                AdConstants.AD_REQUEST_RESPONSE_PARSE_EXCEPTION.message, e);
        EventReporter.report(AdTypeMapper.getAdTypeName(adRequest.getAdType()), sspRequest.requestId,
                "ssp_fail", AdConstants.AD_REQUEST_RESPONSE_PARSE_EXCEPTION.code,  e.toString(), "", 0, "", "error", sspRequest.position[0], requestDuration);
    }

    /**
     * Reached only from onFailure, which has already set requestDuration.
     */
    private void handleRequestFailure(Exception e) {
        notifyLoadErrorWithCause(AdConstants.AD_REQUEST_FAILED.code,AdConstants.AD_REQUEST_FAILED.message, e);
        EventReporter.report(AdTypeMapper.getAdTypeName(adRequest.getAdType()), sspRequest.requestId, "ssp_fail",
                AdConstants.AD_REQUEST_FAILED.code, e.toString(), "", 0, "", "error", sspRequest.position[0], requestDuration);
    }

    private void handleNullResponse() {
        notifyLoadError(AdConstants.AD_REQUEST_NULL_RESPONSE.code,
                AdConstants.AD_REQUEST_NULL_RESPONSE.message);
        EventReporter.report(AdTypeMapper.getAdTypeName(adRequest.getAdType()), sspRequest.requestId,
                "ssp_fail", AdConstants.AD_REQUEST_NULL_RESPONSE.code,
                AdConstants.AD_REQUEST_NULL_RESPONSE.message, "", 0, "", "error", sspRequest.position[0], requestDuration);
    }

    /**
     * A non-success position or an unparsable ad each sends its own error to the listener.
     * onAdsLoaded still runs if at least one ad parsed, so the listener can get both errors and a
     * success. An empty posAd, or positions without ads, send the no-ad error.
     */
    private void handleAds(Sspservice.SspResponseComp sspResponseComp) {
        // Records whether an error was already sent, so the final no-ad error fires only when
        // nothing else was reported. Example: one position with code 0 holding ad A (parses) and
        // ad B (fails), plus one position with a non-zero code, gives a parse error, a no-ad
        // error, then onAdsLoaded with [A].
        boolean notified = false;
        if (null != sspResponseComp && null != sspResponseComp.posAd && sspResponseComp.posAd.length > 0) {
            List<AdInfo> ads = new ArrayList<>();
            for (Sspservice.PosAd posAd : sspResponseComp.posAd) {
                if (posAd != null && 0 == posAd.code) {
                    // posAd.ad is iterated without a null check; a null array throws here, and the
                    // caller reports it as a parse exception.
                    for (Sspservice.Ad ad : posAd.ad) {
                        if (ad != null) {
                            // Each AdInfo records the response's requestId and its own position's
                            // posId.
                            AdInfo adInfo = new AdInfo(sspResponseComp.requestId, posAd.posId, ad);
                            if (adInfo.parse()) {
                                ads.add(adInfo);
                                // Only parsed ads get stamps: a start of 1,000 ms and a duration
                                // of 250 give an end of 1,250 ms.
                                adInfo.getAdStat().setStartTime(requestStartTime);
                                adInfo.getAdStat().setEndTime(requestStartTime + requestDuration);
                            } else {
                                notified = true;
                                notifyLoadError(AdConstants.AD_REQUEST_PARSEDATA_FAIL.code,
                                        AdConstants.AD_REQUEST_PARSEDATA_FAIL.message);
                            }
                        }
                    }
                } else {
                    notified = true;
                    notifyLoadError(AdConstants.AD_REQUEST_NOADRESPONSE.code,
                            AdConstants.AD_REQUEST_NOADRESPONSE.message);
                }
            }
            if (ads.size() > 0) {
                // Success is reported once per response, with position[0] and the total duration,
                // however many ads parsed.
                EventReporter.report(AdTypeMapper.getAdTypeName(adRequest.getAdType()), sspRequest.requestId,
                        "ssp_success", 0, "", "", 0, "", "success", sspRequest.position[0], requestDuration);
                onAdsLoaded(ads);
                // Returning here skips the fallback no-ad error.
                return;
            }
        }
        if (!notified) {
            notifyLoadError(AdConstants.AD_REQUEST_NOADRESPONSE.code, AdConstants.AD_REQUEST_NOADRESPONSE.message);
        }
    }

    /**
     * Any exception, for example Long.parseLong failing on a non-numeric app id, is logged and
     * null is returned; load() then reports it as an internal error.
     */
    private Sspservice.SspRequestComp buildSspRequest(Context context, AdRequest request) {
        Sspservice.SspRequestComp requestComp = new Sspservice.SspRequestComp();
        try {
            final String requestId = RequestIdUtils.generate(context);
            // App
            Sspservice.App app = new Sspservice.App();
            app.appId = Long.parseLong(config.getAppId());
            app.appVer = config.getAppVersion();
            app.appPkg = config.getAppBundle();
            app.sdkVer = SdkInfo.getSdkVersion();
            // 1 when personalization is enabled, 2 when it is not.
            app.personalRecommendSwitch = config.isPersonalizeEnabled() ? 1 : 2;
            // Milliseconds times 1000 as a decimal string, so 1,234 ms becomes 1234000; the same
            // value is the request timestamp and an input to the ticket encoding.
            final String timeStamp = String.valueOf(System.currentTimeMillis() * 1000);
            // With no stored ticket the full device block is sent; with a ticket only the encoded
            // ticket is sent and device stays null, which also skips the dc15/dc16 check in
            // load().
            if (TextUtils.isEmpty(SdkInfo.ticket)) {
                // 设备信息
                Sspservice.DeviceComp device = new Sspservice.DeviceComp();
                device.dc1 = SdkInfo.getDc1(context, true);
                device.dc2 = SdkInfo.getDc2();
                device.dc3 = SdkInfo.getDc3(context);
                device.dc4 = SdkInfo.getDc4(context);
                device.dc5 = SdkInfo.getDc5(context);
                device.dc6 = SdkInfo.getDc6();
                device.dc7 = SdkInfo.getDc7(context);
                device.dc8 = SdkInfo.getDc8(context);
                device.dc9 = SdkInfo.getDc9(context);
                device.dc10 = SdkInfo.getDc10(context);
                device.dc11 = NetworkUtils.getNetworkType(context);
                device.dc12 = NetworkUtils.getOperator(context);
                device.dc13 = SdkInfo.getDc13(context);
                String oaid = KlevinSdk.getInstance().getOaid();
                // An oaid of six or more characters goes to dc16; otherwise dc15 gets the encoded
                // device id if one exists. If neither is set, load() refuses to send.
                if (oaid.length() >= 6) {
                    device.dc16 = oaid;
                } else {
                    String deviceId = SdkInfo.getDeviceId(context);
                    if (StringUtils.isNotEmpty(deviceId)) {
                        device.dc15 = EncodeUtils.encode(deviceId);
                    }
                }
                requestComp.device = device;
            } else {
                // The ticket is encoded together with this request's timestamp.
                requestComp.sdkTicket = TicketEncoder.encode(SdkInfo.ticket, timeStamp);
            }
            List<Sspservice.Position> positionList = new ArrayList<>();
            Sspservice.Position position = new Sspservice.Position();
            // posId and adCount come straight from the AdRequest, and this single position is the
            // only one requested.
            position.posId = request.getPosId();
            position.adCount = request.getAdCount();
            positionList.add(position);

            requestComp.app = app;
            requestComp.position = positionList.toArray(new Sspservice.Position[positionList.size()]);
            requestComp.requestId = requestId;
            requestComp.timestamp = timeStamp;
            return requestComp;
        } catch (Exception e) {
            ARMLog.e(TAG, "buildSspRequest exception: " + e.getMessage());
        }
        return null;
    }

    /**
     * Hook run on the main thread after the timeout has already cancelled the call; the base
     * version only logs.
     */
    void onLoadTimeout() {
        ARMLog.s(TAG, "ad load timeout: " + adRequest.getAdType());
    }

    /**
     * AdLoader itself never calls this; subclasses use it as their own delivery step.
     */
    abstract void onAdLoaded(AdInfo adInfo);

    /**
     * Called on the OkHttp callback thread with at least one parsed ad; the subclasses shown post
     * to handler before touching the listener.
     */
    abstract void onAdsLoaded(List<AdInfo> adInfos);

    /**
     * Always posts, even from the main thread, so the listener sees errors in posting order; a
     * listener that throws is passed to KlevinManager.reportException instead of escaping on the
     * main looper.
     */
    void notifyLoadErrorWithCause(final int code, final String message, final Exception e) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    ARMLog.s(TAG, message + " " + (e != null ? e.getMessage() : ""));
                    if (listener != null) {
                        listener.onAdLoadError(code, message);
                    }
                } catch (Throwable t) {
                    KlevinManager.reportException(t);
                }
            }
        });
    }

    void notifyLoadError(int code, String message) {
        notifyLoadErrorWithCause(code, message, null);
    }

    /**
     * Initializes the WebViewManager singleton with the SDK context; subclasses call this before
     * creating the ad object.
     */
    protected void registerAdReceiver() {
        WebViewManager.getInstance().init(context);
    }

    /**
     * The template URL for the ad's template id is stored on the ad even when empty, and an empty
     * URL stops here. Download success sets the template; on failure, the content
     * getTemplateContent returns for that URL is used if it is non-empty.
     */
    protected void cacheWebTemplate(final AdInfo adInfo) {
        if (null == adInfo) {
            return;
        }
        long template = adInfo.getTemplate();
        final String templateUrl = AdStrategyConfig.getInstance().getTemplateUrl(template);
        adInfo.setWebTemplateUrl(templateUrl);
        if (TextUtils.isEmpty(templateUrl)) {
            return;
        }
        WebTemplateManager.getInstance().downloadTemplate(templateUrl, adInfo.getRequestId(), adInfo.getPosition(), new WebTemplateManager.TemplateLoadListener() {
            @Override
            public void onSuccess(String template) {
                ARMLog.d(TAG, "onGetTemplateSuccess");
                if (null != adInfo) {
                    adInfo.setWebTemplate(template);
                }
            }

            @Override
            public void onFailure() {
                ARMLog.d(TAG, "onGetTemplateFailed");
                String temp = WebTemplateManager.getInstance().getTemplateContent(templateUrl);
                if (!TextUtils.isEmpty(temp) && null != adInfo) {
                    adInfo.setWebTemplate(temp);
                }
            }
        });
    }

    /**
     * Groups ads by template URL so each distinct URL is downloaded once. Ads whose URLs are U1,
     * U1, U2 give two downloads, and the U1 callback sets the template on both of its ads. HashMap
     * iteration means downloads start in no fixed order.
     */
    protected void cacheWebTemplates(String requestId, List<AdInfo> ads, Sspservice.Position position) {
        if (null == ads || ads.size() <= 0) {
            return;
        }
        Map<String, List<AdInfo>> templateMap = new HashMap<>(ads.size());
        for (AdInfo adInfo : ads) {
            if (adInfo == null) {
                continue;
            }
            long template = adInfo.getTemplate();
            String templateUrl = AdStrategyConfig.getInstance().getTemplateUrl(template);
            adInfo.setWebTemplateUrl(templateUrl);
            if (TextUtils.isEmpty(templateUrl)) {
                continue;
            }
            if (!templateMap.containsKey(templateUrl)) {
                List<AdInfo> adInfos = new ArrayList<>();
                adInfos.add(adInfo);
                templateMap.put(templateUrl, adInfos);
            } else {
                templateMap.get(templateUrl).add(adInfo);
            }
        }
        for (String templateUrl : templateMap.keySet()) {
            List<AdInfo> advertisements = templateMap.get(templateUrl);
            TemplateCallback callback = new TemplateCallback(templateUrl, advertisements);
            ARMLog.d(TAG, "cacheWebTemplatesAsync templateUrl: " + templateUrl);
            WebTemplateManager.getInstance().downloadTemplate(templateUrl, requestId, position, callback);
        }
    }

    /**
     * Static, so it holds no reference to the loader; it keeps one URL and the ads that share it,
     * and gives all of them the same template.
     */
    private static class TemplateCallback implements WebTemplateManager.TemplateLoadListener {
        private String templateUrl;

        private List<AdInfo> ads;

        private TemplateCallback(String templateUrl, List<AdInfo> adInfos) {
            this.templateUrl = templateUrl;
            this.ads = adInfos;
        }

        @Override
        public void onSuccess(String template) {
            ARMLog.d(TAG, "onGetTemplateSuccess");
            applyTemplate(template);
        }

        @Override
        public void onFailure() {
            ARMLog.d(TAG, "onGetTemplateFailed");
            // Falls back to getTemplateContent for this URL; an empty result leaves the ads
            // unchanged.
            String template = WebTemplateManager.getInstance().getTemplateContent(templateUrl);
            if (!TextUtils.isEmpty(template)) {
                applyTemplate(template);
            }
        }

        private void applyTemplate(String template) {
            if (null != ads) {
                for (AdInfo advertisement : ads) {
                    if (advertisement != null) {
                        advertisement.setWebTemplate(template);
                    }
                }
            }
        }
    }
}
