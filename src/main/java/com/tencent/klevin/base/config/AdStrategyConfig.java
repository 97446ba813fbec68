/*
 * Holds the parsed ad configuration as one process-wide instance and answers switch and
 * per-template queries from it. parseConfig fills three groups of state in place from a JSON
 * string: global settings, per ad type site switches, and a list of strategies keyed by template
 * IDs. Apart from configVersion, the constructor defaults equal the fallbacks parseConfig passes
 * for missing keys. Values read before any parse therefore match those of a config that omits the
 * keys. Each per-ID getter takes the first strategy whose ID list holds the ID and normalizes its
 * field, falling back to a fixed value when none matches.
 */
package com.tencent.klevin.base.config;

import com.tencent.klevin.ads.impl.AdType;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdStrategyConfig {
    private GlobalSettings globalSettings;
    private SiteStatus siteStatus;
    private List<AdStrategy> strategies;
    /**
     * Set from request_interval on every parse that gets past the JSON constructor, even when
     * every section below is absent.
     */
    private long requestInterval;

    private static volatile AdStrategyConfig instance;

    public static AdStrategyConfig getInstance() {
        if (instance == null) {
            synchronized (AdStrategyConfig.class) {
                if (instance == null) {
                    instance = new AdStrategyConfig();
                }
            }
        }

        return instance;
    }

    /**
     * Starts with defaults so that getters return usable values before any config has been parsed.
     */
    private AdStrategyConfig() {
        requestInterval = 86400L;
        globalSettings = new GlobalSettings();
        siteStatus = new SiteStatus();
        strategies = new ArrayList<>();
    }

    /**
     * 全局设置。
     */
    private static class GlobalSettings {
        private String configVersion;                   // 配置版本号
        private int totalAdStatus;                      // 广告总开关 0:关闭所有广告 1:打开所有广告
        private long adExpireTime;                      // 广告过期时间
        private int fileLogLevel;                       // 文件日志级别
        private int allowedX5;                          // 是否允许使用X5 0:关闭 1:开启
        private int interactiveVibrateTime;             // 交互震动时间
        private int interactiveVibrateIntervalTime;     // 交互间隔震动时间
        private int adImpEndCountdown;                  // 广告曝光结束倒计时
        private int allowedWebp;                        // 是否可以使用webp图片 0:关闭 1:开启
        private int sspReportInterval;                  // SSP上报间隔
        private int disablePrivacyReport;               // 是否禁用隐私上报 1:禁用
        private int enableInterstitialWebview;          // 插屏是否使用web 0:关闭
        private String jsBridgeUrl;
        private int useWebviewPool;
        private int enableEndCardWeb;

        private GlobalSettings() {
            this.totalAdStatus = 1;
            // 86400 / 8 evaluates to 10800, the same value parseConfig uses when ad_expire_time is
            // missing.
            this.adExpireTime = 86400L / 8;
            this.fileLogLevel = 4;
            this.allowedX5 = 1;
            this.interactiveVibrateTime = 500;
            this.interactiveVibrateIntervalTime = 500;
            this.adImpEndCountdown = 5000;
            this.allowedWebp = 1;
            this.sspReportInterval = 30;
            this.disablePrivacyReport = 0;
            this.enableInterstitialWebview = 0;
            this.jsBridgeUrl="https://static.adsdk.example/bridge-h5/latest/dist/js-bridge-h5.umd.js";
            this.useWebviewPool = 0;
            this.enableEndCardWeb = 0;
        }
    }

    /**
     * 广告位开启状态。
     */
    private static class SiteStatus {
        private int enableReward;                       // 激励视频广告 0:关闭
        private int enableInterstitial;                 // 插屏广告 0:关闭
        private int enableNative;                       // 信息流广告 0:关闭
        private int adDownloadDialogEnable;             // 是否启用网络下载弹窗 1:打开
        private int enableNativeTemplate;               // 模版广告开关 0:关闭
        private int enableSplash;                       // 开屏广告开关 0:关闭

        private SiteStatus() {
            this.enableReward = 1;
            this.enableInterstitial = 1;
            this.enableNative = 1;
            this.adDownloadDialogEnable = 0;
            this.enableNativeTemplate = 1;
            this.enableSplash = 1;
        }
    }

    /**
     * 广告业务数据。
     */
    private static class AdStrategy {
        /**
         * Filled from the teamplate array. findStrategy matches against it with contains, which is
         * a linear scan per strategy.
         */
        private List<Long> tidList;                     // 适用的ID列表
        private int skipShowTime;                       // 跳过按钮多久后显示
        private int autoClick;                          // 自动点击
        private int clickArea;                          // 点击区域策略 0可点击,1不可点击
        private int clickAreaEndCard;                   // 结束页点击区域策略
        private String adInfoText;                      // 跳转按钮文字
        private int disableStreamVideo;                 // 是否禁用流式视频 1:禁用
        private int adDownloadDialog;                   // 是否打开网络下载弹窗 0:禁用
        private int interactiveAutoPlay;                // 交互自动播放
        private int autoDownload;                       // 自动下载 1:开启
        /**
         * Keyed by template_id from template_list. getTemplateUrl looks up the same ID it searched
         * strategies by, so an entry is reachable only when its template_id also appears in
         * tidList.
         */
        private Map<Long, String> templateUrl;
        private Map<Long,String> templateUrlEndCard;
        private int splashSkipShowTime;


        private AdStrategy() {
            this.tidList = new ArrayList<>();
            this.skipShowTime = 0;

            this.autoClick = 0;

            // 点击区域策略默认0可点击
            this.clickArea = 0;
            this.clickAreaEndCard=0;

            this.autoDownload = 0;

            this.adInfoText = "点击跳转至详情页";

            this.disableStreamVideo = 0;

            this.adDownloadDialog = 0;

            this.interactiveAutoPlay = 0;

            this.templateUrl=new LinkedHashMap<>();
            this.templateUrlEndCard=new LinkedHashMap<>();

            this.splashSkipShowTime=5;// 开屏跳过时间默认值
        }
    }

    /**
     * Returns false on any exception. Fields assigned before the failure keep their new values,
     * and strategies holds only the entries built up to that point.
     */
    public boolean parseConfig(String configContent) {
        boolean configParseSuccess = true;

        try {
            // A malformed string throws here, before any field changes, and yields false.
            JSONObject rootJson = new JSONObject(configContent);
            requestInterval = rootJson.optLong("request_interval", 86400L);

            JSONObject klevinJson = rootJson.optJSONObject("klevinsdk");
            // When a section is absent, its previous values are kept rather than reset. When it is
            // present, each missing key inside it falls back to the constructor default.
            if (null != klevinJson) {
                // optString without a fallback gives an empty string for a missing key, not the
                // null the constructor leaves.
                globalSettings.configVersion = klevinJson.optString("config_ver");
                globalSettings.totalAdStatus = klevinJson.optInt("ad_total_status", 1);
                globalSettings.adExpireTime = klevinJson.optLong("ad_expire_time", 86400L / 8);
                globalSettings.fileLogLevel = klevinJson.optInt("file_log_level", 4);
                globalSettings.allowedX5 = klevinJson.optInt("x5_enable", 1);
                globalSettings.interactiveVibrateTime = klevinJson.optInt("interactive_vibrate_time", 500);
                globalSettings.interactiveVibrateIntervalTime = klevinJson.optInt("interactive_vibrate_interval_time", 500);
                globalSettings.adImpEndCountdown = klevinJson.optInt("ad_imp_end_countdown", 5000);
                globalSettings.allowedWebp = klevinJson.optInt("webp_status", 1);
                globalSettings.sspReportInterval = klevinJson.optInt("ssp_report_interval", 30);
                globalSettings.disablePrivacyReport = klevinJson.optInt("disable_report_privacy", 0);
                globalSettings.enableInterstitialWebview = klevinJson.optInt("interstitial_web_enable", 0);
                globalSettings.jsBridgeUrl = klevinJson.optString("jsbridge_url", "https://static.adsdk.example/bridge-h5/latest/dist/js-bridge-h5.umd.js");
                globalSettings.useWebviewPool = klevinJson.optInt("webview_pool", 0);
                globalSettings.enableEndCardWeb = klevinJson.optInt("endCard_web_enable",0);
            }

            JSONObject adSiteStatusJson = rootJson.optJSONObject("ad_site_status");
            if (null != adSiteStatusJson) {
                siteStatus.enableReward = adSiteStatusJson.optInt("ad_reward", 1);
                siteStatus.enableInterstitial = adSiteStatusJson.optInt("ad_interstial", 1);
                siteStatus.enableNative = adSiteStatusJson.optInt("ad_native", 1);
                siteStatus.adDownloadDialogEnable = adSiteStatusJson.optInt("ad_download_diog", 0);
                siteStatus.enableNativeTemplate = adSiteStatusJson.optInt("ad_template", 1);
                siteStatus.enableSplash = adSiteStatusJson.optInt("ad_newSplash", 1);
            }

            JSONArray adStrategyArray = rootJson.optJSONArray("ad_strategy");
            // Cleared before the array is checked. A config without ad_strategy therefore leaves
            // no strategies, and each per-ID getter returns its fallback.
            strategies.clear();
            if (null != adStrategyArray && adStrategyArray.length() > 0) {
                for (int i = 0; i < adStrategyArray.length(); ++i) {
                    JSONObject json = adStrategyArray.optJSONObject(i);
                    // Entries that are not objects are skipped rather than failing the parse.
                    if (null == json) {
                        continue;
                    }

                    AdStrategy strategy = new AdStrategy();

                    JSONArray tidArray = json.optJSONArray("teamplate");
                    if (tidArray != null && tidArray.length() > 0) {
                        for (int j = 0; j < tidArray.length(); ++j) {
                            // getLong throws on a non-numeric entry. That fails the whole parse
                            // and leaves strategies holding only the earlier entries.
                            long tid = tidArray.getLong(j);
                            strategy.tidList.add(tid);
                        }
                    }

                    strategy.skipShowTime = json.optInt("skip_show_time", 0);
                    strategy.adInfoText = json.optString("ad_info_text", "点击跳转至详情页");
                    strategy.autoClick = json.optInt("auto_click", 0);
                    strategy.clickArea = json.optInt("click_area", 0);
                    strategy.clickAreaEndCard=json.optInt("click_area_endcard",0);
                    strategy.disableStreamVideo = json.optInt("disable_stream_video", 0);
                    strategy.adDownloadDialog = json.optInt("ad_download_diog", 0);
                    strategy.interactiveAutoPlay = json.optInt("interactive_auto_play", 0);
                    strategy.autoDownload = json.optInt("auto_download", 0);
                    strategy.splashSkipShowTime=json.optInt("splash_skip_time",5);

                    JSONArray templateArray = json.optJSONArray("template_list");
                    if (templateArray != null && templateArray.length()>0){
                        for (int j = 0; j < templateArray.length(); j++) {
                            // getJSONObject throws when an element is not an object, unlike the
                            // skipped entries of the outer array.
                            JSONObject templateJson = templateArray.getJSONObject(j);
                            // A missing template_id becomes 0.
                            long templateId = templateJson.optLong("template_id");
                            String templateUrl = templateJson.optString("template_url", null);
                            String endCardTemplateUrl=templateJson.optString("template_url_endCard",null);
                            // Only URLs actually present produce a map entry, so a missing URL
                            // later reads as an empty string rather than null.
                            if (templateUrl != null) {
                                strategy.templateUrl.put(templateId, templateUrl);
                            }
                            if (endCardTemplateUrl!=null){
                                strategy.templateUrlEndCard.put(templateId,endCardTemplateUrl);
                            }
                        }
                    }

                    strategies.add(strategy);
                }
            }

        } catch (JSONException e) {
            configParseSuccess = false;
            e.printStackTrace();
        } catch (Exception e) {
            configParseSuccess = false;
            e.printStackTrace();
        }

        return configParseSuccess;
    }

    /**
     * 广告总开关是否开启。
     *
     * @return true 开启;false 关闭
     */
    public boolean isAdTotalEnabled() {
        // Any nonzero value, not only 1, counts as on.
        return globalSettings.totalAdStatus != 0;
    }

    /**
     * 广告类型是否开启。
     *
     * @param adType 广告类型
     * @return true 开启;false 关闭
     */
    public boolean isAdTypeEnabled(AdType adType) {
        if (!isAdTotalEnabled()) {
            return false;
        }

        boolean isEnabled = true;
        // Types without a case stay enabled whenever the total switch is on.
        switch (adType) {
            case REWARD_AD:
                isEnabled = siteStatus.enableReward != 0;
                break;
            case INTERSTITIAL_AD:
                isEnabled = siteStatus.enableInterstitial != 0;
                break;
            case SPLASH_AD:
                isEnabled = siteStatus.enableSplash != 0;
                break;
            case NATIVE_AD:
                isEnabled = siteStatus.enableNative != 0;
                break;
            default:
                break;
        }

        return isEnabled;
    }

    /**
     * 模板广告是否开启。
     *
     * @return true 开启;false 关闭
     */
    public boolean isNativeTemplateEnabled() {
        // All three switches must be nonzero. Setting ad_native to 0 disables templates even when
        // ad_template is 1.
        return isAdTotalEnabled() && isAdTypeEnabled(AdType.NATIVE_AD) && siteStatus.enableNativeTemplate != 0;
    }

    /**
     * 是否启用网络下载弹窗。
     *
     * @return true 启用;false 未启用
     */
    public boolean isDownloadDialogEnabled() {
        // Only the exact value 1 counts here, so a configured 2 reads as disabled, and the total
        // switch must also be on. This differs from the per-ID isAdDownloadDialogEnabled.
        return isAdTotalEnabled() && siteStatus.adDownloadDialogEnable == 1;
    }

    private AdStrategy findStrategy(long tid) {

        // Iterates in config order and returns the first match, so an ID listed in two strategies
        // takes the earlier one.
        for (AdStrategy strategy : strategies) {
            // The long argument is boxed to Long, and Long.equals compares by value.
            if (strategy.tidList.contains(tid)) {
                return strategy;
            }
        }

        return null;
    }

    /**
     * 获取广告点击区域配置
     *
     * @param tid 广告ID
     * @return clickArea 0:可点击区域, 1:不可点击区域, 0/1 其它默认0
     */
    public int getClickArea(long tid) {
        AdStrategy strategy = findStrategy(tid);
        // Values outside 0..1 collapse to 0. For example, a configured 2 returns 0, as does an
        // unknown ID.
        return strategy == null || strategy.clickArea < 0 || strategy.clickArea > 1 ? 0 : strategy.clickArea;
    }


    /**
     * 获取开屏的跳过时间
     * @param tid
     * @return > 0 返回开屏配置的跳过时间
     */
    public int getSplashSkipTime(long tid){
        AdStrategy strategy=findStrategy(tid);
        // Zero, negative values and unknown IDs all yield 5.
        return (strategy==null||strategy.splashSkipShowTime<=0)?5:strategy.splashSkipShowTime;
    }

    /**
     * 获取跳过按钮的显示时间
     * @param tid
     * @return 未配置或小于0时返回0
     */
    public int getSkipShowTime(long tid) {
        AdStrategy strategy = findStrategy(tid);
        // Negative values become 0, and positive ones pass through unchanged.
        return strategy == null || strategy.skipShowTime < 0 ? 0 : strategy.skipShowTime;
    }

    /**
     * 是否禁用流式视频
     *
     * @param tid 广告ID
     * @return true 禁用;false 未禁用
     */
    public boolean isStreamVideoDisabled(long tid) {
        AdStrategy strategy = findStrategy(tid);
        // Only exactly 1 disables streaming. An unknown ID reads as 0 and so as not disabled.
        return (null == strategy ? 0 : strategy.disableStreamVideo) == 1;
    }

    public boolean isAdDownloadDialogEnabled(long tid) {
        AdStrategy strategy = findStrategy(tid);
        // Any nonzero value enables the dialog for that ID, and the global switches are not
        // consulted.
        return (null == strategy ? 0 : strategy.adDownloadDialog) != 0;
    }

    public boolean isInteractiveAutoPlayDisabled(long tid) {
        AdStrategy strategy = findStrategy(tid);
        // The sense is inverted: true when interactive_auto_play is 0 or the ID has no strategy,
        // false for any nonzero value.
        return (null == strategy ? 0 : strategy.interactiveAutoPlay) == 0;
    }

    public boolean isAutoDownload(long tid) {
        AdStrategy strategy = findStrategy(tid);
        // Only exactly 1 turns auto download on, so 2 or an unknown ID reads as off.
        return (null == strategy ? 0 : strategy.autoDownload) == 1;
    }

    public long getRequestInterval() {
        return requestInterval;
    }

    public long getAdExpireTime(){
        return globalSettings.adExpireTime;
    }

    public int getFileLogLevel() {
        return globalSettings.fileLogLevel;
    }

    public boolean isX5Enabled() {
        return globalSettings.allowedX5 != 0;
    }

    public int getInteractiveVibrateTime() {
        return globalSettings.interactiveVibrateTime;
    }

    public int getInteractiveVibrateInterval() {
        return globalSettings.interactiveVibrateIntervalTime;
    }

    public int getAdImpEndCountdown() {
        return globalSettings.adImpEndCountdown;
    }

    public boolean isWebpEnabled() {
        // Requires exactly 1, whereas isX5Enabled accepts any nonzero value.
        return globalSettings.allowedWebp == 1;
    }

    public int getSspReportInterval() {
        return globalSettings.sspReportInterval;
    }

    public boolean isPrivacyReportDisabled() {
        // Only exactly 1 disables the report, so 2 leaves it enabled.
        return globalSettings.disablePrivacyReport == 1;
    }

    public boolean isInterstitialWebEnabled() {
        return globalSettings.enableInterstitialWebview != 0;
    }

    public String getJsBridgeUrl() {
        return globalSettings.jsBridgeUrl;
    }

    public String getTemplateUrl(long tid) {
        AdStrategy strategy = findStrategy(tid);
        // Example: a strategy with teamplate [7] and template_list [{template_id 7, template_url
        // u}] returns u for 7. An ID with no strategy or no map entry returns an empty string,
        // never null.
        return strategy != null && strategy.templateUrl != null && strategy.templateUrl.containsKey(tid) ? strategy.templateUrl.get(tid) : "";
    }

    public String getEndCardTemplateUrl(long tid){
        AdStrategy strategy = findStrategy(tid);
        // Same lookup against the end-card map, which holds only the template_url_endCard values
        // that were present.
        return strategy != null && strategy.templateUrlEndCard != null && strategy.templateUrlEndCard.containsKey(tid) ? strategy.templateUrlEndCard.get(tid) : "";
    }

    public boolean isWebViewPoolEnabled() {
        return globalSettings.useWebviewPool != 0;
    }

    public boolean isEndCardWebEnabled() {
        return globalSettings.enableEndCardWeb != 0;
    }


}
