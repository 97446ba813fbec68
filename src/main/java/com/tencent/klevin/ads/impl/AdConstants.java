/*
 * Enumerates the result codes used when ads are requested and shown, each pairing a numeric code
 * with a message and a display flag. Only the constants flagged display true can be found again by
 * number through fromCode. A code such as 5300 therefore maps back to its constant, while an
 * SDK-side code such as 13001 yields null. Other classes read code and message directly when they
 * report errors to listeners.
 */
package com.tencent.klevin.ads.impl;

public enum AdConstants {
    /**
     * Constants in this group carry display true; several share one message, for example 5300,
     * 5301 and 5302 all report no ad fill.
     */
    SSP_SUCCESS(0, "成功", true),
    SSP_APPID_EXCEPTION(1110, "应用ID异常", true),
    SSP_ADUNIT_EXCEPTION(1111, "资源位异常", true),
    SSP_CRM_EXCEPTION(1113, "资源位平台匹配异常", true),
    SSP_NOFILLD(1207, "流量异常无广告返回", true),
    SSP_NOFILLA(5300, "无广告填充", true),
    SSP_NOFILLB(5301, "无广告填充", true),
    SSP_NOFILLC(5302, "无广告填充", true),
    SSP_LIMITA(5400, "请求过于频繁", true),
    SSP_LIMITB(5402, "请求过于频繁", true),

    /**
     * From here on every constant carries display false, so fromCode never returns them even when
     * their code is passed in; the order of codes here has no effect on lookup.
     */
    SDK_INIT_ERROR(12001, "SDK初始化错误", false),
    SDK_INTERNAL_ERROR(12002, "SDK内部错误", false),
    SDK_INIT_UNINITIALIZED(12003, "SDK未初始化", false),
    OAID_INIT_UNINITIALIZED(12004, "oaid未初始化", false),
    SDK_INIT_EXCEPTION(14001, "初始化错误", false),
    SDK_INIT_CONFIG_ERROR(14002, "工程配置错误", false),
    SDK_NETWORK_EXCEPTION(13001, "网络异常", false),
    SDK_NETWORK_TIMEOUT(13002, "网络超时", false),
    SDK_NETWORK_NOTREACHABLE(13003, "网络不可用", false),

    AD_REQUEST_SPLASH_TIMEOUT(14003, "开屏广告拉取超时", false),
    AD_NULL_POSID_ERROR(14004, "资源位ID请求为空", false),
    AD_INVALID_ADCOUNT(14005, "广告数量错误", false),
    AD_MISMATCH_ORIENTATION(14006, "应用横竖方向参数与广告位支持方向不匹配", false),
    AD_INVALID_FUNCTION(14007, "功能不可用", false),
    AD_IMP_REPEAT(14008, "重复曝光", false),
    AD_EXPIRE_ERROR(14009, "广告已过期", false),
    AD_REQUEST_INVALID_RESPONSE(15001, "服务端数据错误", false),
    AD_VIDEO_DOWNLOAD_ERROR(15002, "视频素材下载错误", false),
    AD_VIDEO_PLAY_ERROR(15003, "视频素材播放错误", false),
    AD_REQUEST_PARSEDATA_FAIL(15004, "数据解析失败", false),
    AD_REQUEST_NOADRESPONSE(15005, "数据解析无Ad", false),
    AD_REQUEST_MISSDATA_ERROR(15006, "返回数据缺失必要字段", false),
    AD_INVALIDCACHE_ERROR(15007, "缓存数据解析失败", false),
    AD_IMAGE_DOWNLOAD_ERROR(15008, "图片下载错误", false),
    AD_NOTMAINTHREAD_ERROR(15009, "非主线程UI操作", false),
    AD_REQUEST_NULL_RESPONSE(15010, "服务端返回数据为空", false),
    AD_REQUEST_RESPONSE_PARSE_EXCEPTION(15011, "服务端数据解析异常", false),
    AD_REQUEST_FAILED(15012, "请求广告异常", false),
    AD_REQUEST_INTERRUPTED(15013, "请求广告中断", false),
    AD_IMG_SHOW_ERROR(15014, "图片展示错误", false),
    AD_FILE_NOT_EXIST(15015, "文件不存在", false),

    AD_WEB_LOAD_FAILED(40000, "广告渲染失败", false),
    AD_WEB_RENDER_TIMEOUT(40001, "广告渲染超时", false),
    AD_RESOURCE_URL_INVALID(40002, "URL不合法", false),
    AD_RESOURCE_DOWNLOAD_FAILED(40003, "资源下载失败", false),
    AD_RESOURCE_RESPONSE_ERROR(40004, "响应失败", false),
    AD_RESOURCE_RESPONSE_NOT_MATCH(40005, "响应数据不匹配", false),
    AD_CREATE_WEBVIEW_FAILED(40006, "创建WebView失败", false),
    AD_WEBVIEW_REPORT_ERROR(40007, "Web渲染出错", false);

    /**
     * Public and final so callers such as BaseAd pass code and message straight to listeners
     * without a getter.
     */
    public final int code;
    public final String message;
    /**
     * Read only by fromCode, where it limits which constants can be looked up by number.
     */
    private final boolean display;

    AdConstants(int code, String message, boolean display) {
        this.code = code;
        this.message = message;
        this.display = display;

    }

    /**
     * Scans values() in declaration order and returns the first constant with display true whose
     * code matches, otherwise null, so callers must check for null. Example: fromCode(1207) gives
     * SSP_NOFILLD, but fromCode(12003) gives null although SDK_INIT_UNINITIALIZED has that code.
     */
    public static AdConstants fromCode(int code) {
        for (AdConstants adConstants : values()) {
            if (adConstants.display && adConstants.code == code) {
                return adConstants;
            }
        }
        return null;
    }
}
