/*
 * Wraps one protocol Ad with the request id and position it came for. parse() builds the image,
 * video and icon-card beans, and getCreativeUrl and the cache methods depend on them, so parse()
 * must run first. The tracking and bid-result calls pick URLs from the ad's tracking list by type,
 * fill in their macros and send them asynchronously through HttpClient. The cache methods map a
 * URL to a file named by its MD5 and extension under the storage dir's creative folder, and
 * download writes that file through a temporary one. For a parcel, the Ad travels as its
 * serialized bytes and the receiving side runs parse() again.
 */
package com.tencent.klevin.ads.bean;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.google.protobuf.nano.MessageNano;
import com.tencent.klevin.KlevinSdk;
import com.tencent.klevin.ads.impl.AdType;
import com.tencent.klevin.ads.impl.AdTypeMapper;
import com.tencent.klevin.ads.macro.MacroUtils;
import com.tencent.klevin.ads.timing.AdTiming;
import com.tencent.klevin.base.http.HttpClient;
import com.tencent.klevin.base.log.ARMLog;
import com.tencent.klevin.protocol.sspservice.nano.Sspservice;
import com.tencent.klevin.utils.Md5Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

/**
 * One ad as the SDK holds it: the protocol's Ad with the request id and position it came for, the beans parse()
 * makes of it, and its state (shown, templates, cached files, load time, timing). It is Parcelable, so an activity
 * gets it whole.
 */
public class AdInfo implements Parcelable {
    private static final String TAG = "KLEVINSDK_adInfo";

    private final String requestId;
    private final long posId;
    private final Sspservice.Ad ad;
    private final long loadTime;
    /**
     * Starts as a fresh AdTiming and is replaced by the parcelled one when the ad crosses to
     * another component.
     */
    private AdTiming adStat;
    private AdImageInfo imageInfo;
    private AdVideoInfo videoInfo;
    private AdICardInfo iCardInfo;
    /**
     * Set by setPresent and never cleared.
     */
    private boolean present;
    private int winPrice;
    private String webTemplateUrl;
    private String webTemplate;
    private String endcardTemplateUrl;
    private String endcardTemplate;
    /**
     * Set only when cacheAd or checkAdCache finds or saves the file, so it stays null after a
     * failed download.
     */
    private String creativeLocalFile;

    /** Called once a creative is in the storage dir, or when it can't be had. */
    public interface ICachedCallback {
        void onCached(AdInfo adInfo);

        void onFailed();
    }

    /** Called once the icon card's icon is in the storage dir, or when it can't be had. */
    public interface ICacheMaterialCallback {
        void onCached();

        void onFailed();
    }

    /**
     * A null ad becomes an empty Ad, so the getters never dereference null. The constructor does
     * not call parse(), so the beans stay null until the caller does.
     */
    public AdInfo(String requestId, long posId, Sspservice.Ad ad) {
        this.requestId = requestId;
        this.posId = posId;
        this.ad = ad == null ? new Sspservice.Ad() : ad;
        this.loadTime = System.currentTimeMillis();
        this.adStat = new AdTiming();
    }

    /**
     * Makes the beans of the ad; false when the ad can't be shown: its template is unknown or it has no creative (an
     * image or a video with a URL).
     */
    public boolean parse() {
        // An image or video without a URL counts as absent, which the creative check below relies
        // on.
        imageInfo = ad.image != null && !TextUtils.isEmpty(ad.image.url) ? new AdImageInfo(ad.image) : null;
        videoInfo = ad.video != null && !TextUtils.isEmpty(ad.video.url) ? new AdVideoInfo(ad.video) : null;
        // The icon card bean is made even with an empty icon URL; cacheICardMaterial checks the
        // URL itself.
        iCardInfo = ad.icard != null ? new AdICardInfo(ad.icard) : null;
        // The template is checked before the creative, so an ad that fails both is logged as
        // having an unknown template. The beans are already set when false is returned.
        if (AdTypeMapper.fromTemplate(ad.template) == AdType.NONE_AD) {
            ARMLog.e(TAG, "unknown template " + ad.template + ", request " + requestId);
            return false;
        }
        if (imageInfo == null && videoInfo == null) {
            ARMLog.e(TAG, "no creative for template " + ad.template + ", request " + requestId);
            return false;
        }
        return true;
    }

    public String getRequestId() {
        return requestId;
    }

    public long getPosId() {
        return posId;
    }

    /** The position the ad came for, as the event log records it. */
    public Sspservice.Position getPosition() {
        // A new Position is built on each call, with the count fixed at 1 whatever the original
        // request asked for.
        Sspservice.Position position = new Sspservice.Position();
        position.posId = posId;
        position.adCount = 1;
        return position;
    }

    public long getTemplate() {
        return ad.template;
    }

    public long getLoadTime() {
        return loadTime;
    }

    public AdTiming getAdStat() {
        return adStat;
    }

    public AdImageInfo getImageInfo() {
        return imageInfo;
    }

    public AdVideoInfo getVideoInfo() {
        return videoInfo;
    }

    public AdICardInfo getICardInfo() {
        return iCardInfo;
    }

    /**
     * A missing appInfo gives an empty message, so the app getters return that message's field
     * values instead of throwing.
     */
    private Sspservice.AppInfo app() {
        return ad.appInfo == null ? new Sspservice.AppInfo() : ad.appInfo;
    }

    public String getAppName() {
        return app().appName;
    }

    public String getAppPackageName() {
        return app().packageName;
    }

    public String getAppVersion() {
        return app().appVersion;
    }

    public String getAppUpdateTime() {
        return app().updateTime;
    }

    public String getDeveloper() {
        return app().developer;
    }

    public String getPrivacyPolicyUrl() {
        return app().privacyPolicyUrl;
    }

    public String getPermissionDescUrl() {
        return app().permissionDescUrl;
    }

    public String getAppIconUrl() {
        return app().iconUrl;
    }

    public String getLandingPage() {
        return ad.landingPage;
    }

    public String getDownloadUrl() {
        return ad.downloadUrl;
    }

    /** The video's URL for a video ad, else the image's; empty before parse(). */
    public String getCreativeUrl() {
        // The video wins when both creatives exist, so a video ad with a cover image still caches
        // its video.
        if (videoInfo != null) {
            return videoInfo.getUrl();
        }
        return imageInfo != null ? imageInfo.getUrl() : "";
    }

    public String getNurl() {
        return ad.nurl;
    }

    /** The ad's price (eCPM), or -1 when it carries none. */
    public int getECPM() {
        // A price of 150 gives 150, while a price of 0 or below gives -1.
        return ad.price > 0 ? ad.price : -1;
    }

    public int getWinPrice() {
        return winPrice;
    }

    public void setWinPrice(int winPrice) {
        this.winPrice = winPrice;
    }

    public boolean isPresent() {
        return present;
    }

    public void setPresent() {
        present = true;
    }

    public String getWebTemplateUrl() {
        return webTemplateUrl;
    }

    public void setWebTemplateUrl(String webTemplateUrl) {
        this.webTemplateUrl = webTemplateUrl;
    }

    public String getWebTemplate() {
        return webTemplate;
    }

    public void setWebTemplate(String webTemplate) {
        this.webTemplate = webTemplate;
    }

    public String getEndcardTemplateUrl() {
        return endcardTemplateUrl;
    }

    public void setEndcardTemplateUrl(String endcardTemplateUrl) {
        this.endcardTemplateUrl = endcardTemplateUrl;
    }

    public String getEndcardTemplate() {
        return endcardTemplate;
    }

    public void setEndcardTemplate(String endcardTemplate) {
        this.endcardTemplate = endcardTemplate;
    }

    /** Where the creative was saved by cacheAd or found by checkAdCache; null before. */
    public String getCreativeLocalFile() {
        return creativeLocalFile;
    }

    public boolean isCreativeFileExists() {
        // This is false when the path is set but the file has since been deleted.
        return creativeLocalFile != null && new File(creativeLocalFile).isFile();
    }

    /**
     * Requests the ad's tracking URLs of this event type (1 impression, 2 click, 5 and 6 video, 7 interaction), with
     * each macro key in them replaced by its value, URL-encoded.
     */
    public void trackingEvent(int type, Map<String, Object> macros) {
        sendUrls(trackingUrls(type), macros);
    }

    /**
     * Requests the URLs of a bidding result: for a win (9), the win notice URL and the tracking URLs of type 9; for
     * a bid result (10), those of type 10. The args fill the macros as trackingEvent's do.
     */
    public void sendBidResult(int type, Map<String, Object> args) {
        List<String> urls = new ArrayList<>();
        // The win notice URL goes first, and only for type 9 when it is non-empty; every other
        // type sends just its tracking URLs.
        if (type == 9 && !TextUtils.isEmpty(ad.nurl)) {
            urls.add(ad.nurl);
        }
        urls.addAll(trackingUrls(type));
        sendUrls(urls, args);
    }

    private List<String> trackingUrls(int type) {
        List<String> urls = new ArrayList<>();
        // Entries of the same type are joined in list order, duplicates included; null entries are
        // skipped.
        for (Sspservice.Tracking tracking : ad.tracking) {
            if (tracking != null && tracking.type == type) {
                Collections.addAll(urls, tracking.urls);
            }
        }
        return urls;
    }

    private void sendUrls(List<String> urls, Map<String, Object> macros) {
        Map<String, String> values = new HashMap<>();
        if (macros != null) {
            for (Map.Entry<String, Object> macro : macros.entrySet()) {
                // Each value is turned into a string and URL-encoded: a null value becomes "null",
                // and "a b" becomes "a%20b".
                values.put(macro.getKey(), Uri.encode(String.valueOf(macro.getValue())));
            }
        }
        for (String url : urls) {
            // a macro the caller did not fill stays in the URL, its braces escaped as a URL needs them
            final String filled = MacroUtils.replacePlaceholders(url, values).replace("{", "%7B").replace("}", "%7D");
            try {
                // Each URL is its own asynchronous request. A failure is only logged, with no
                // retry, and the method returns before any answer arrives.
                HttpClient.newCall(new Request.Builder().url(filled).get().build()).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        ARMLog.w(TAG, "tracking failed: " + filled + ", " + e);
                    }

                    @Override
                    public void onResponse(Call call, Response response) {
                        ARMLog.d(TAG, "tracking " + response.code() + ": " + filled);
                        // The body is never read; closing the response frees its connection.
                        response.close();
                    }
                });
            } catch (IllegalArgumentException e) {
                ARMLog.e(TAG, "bad tracking url: " + filled);
            }
        }
    }

    private static File cacheFile(String url) {
        String name = Uri.parse(url).getLastPathSegment();
        int dot = name == null ? -1 : name.lastIndexOf('.');
        return new File(new File(KlevinSdk.getInstance().getStorageDir(), "creative"),
                Md5Utils.md5(url) + (dot >= 0 ? name.substring(dot) : ""));
    }

    /** Downloads the creative into the storage dir, unless it is there already. */
    public void cacheAd(final ICachedCallback callback) {
        // This is empty before parse(), and that ends in onFailed.
        String url = getCreativeUrl();
        if (TextUtils.isEmpty(url)) {
            callback.onFailed();
            return;
        }
        final File file = cacheFile(url);
        // When the file is already cached, the callback runs at once on the caller's thread;
        // otherwise it runs later from the download's callback.
        if (file.isFile()) {
            creativeLocalFile = file.getPath();
            callback.onCached(this);
            return;
        }
        download(url, file, new ICacheMaterialCallback() {
            @Override
            public void onCached() {
                creativeLocalFile = file.getPath();
                callback.onCached(AdInfo.this);
            }

            @Override
            public void onFailed() {
                callback.onFailed();
            }
        });
    }

    /** Finds a creative an earlier cacheAd saved, without downloading. */
    public void checkAdCache(ICachedCallback callback) {
        String url = getCreativeUrl();
        // Nothing is downloaded here; an empty URL or a missing file both end in onFailed.
        File file = TextUtils.isEmpty(url) ? null : cacheFile(url);
        if (file != null && file.isFile()) {
            creativeLocalFile = file.getPath();
            callback.onCached(this);
        } else {
            callback.onFailed();
        }
    }

    /** Downloads the icon card's icon into the storage dir. */
    public void cacheICardMaterial(final ICacheMaterialCallback callback) {
        // iCardInfo is made by parse(), so before parse() this always fails.
        if (iCardInfo == null || TextUtils.isEmpty(iCardInfo.getIconUrl())) {
            callback.onFailed();
            return;
        }
        // Unlike cacheAd, there is no check for an existing file, so every call starts a download.
        final File file = cacheFile(iCardInfo.getIconUrl());
        download(iCardInfo.getIconUrl(), file, new ICacheMaterialCallback() {
            @Override
            public void onCached() {
                // The path is kept on the bean, and writeToParcel carries it from there.
                iCardInfo.setLocalIconFilePath(file.getPath());
                callback.onCached();
            }

            @Override
            public void onFailed() {
                callback.onFailed();
            }
        });
    }

    /** Saves the body of a successful answer as the file, through a temporary file so no half file is left. */
    private void download(final String url, final File file, final ICacheMaterialCallback callback) {
        Request request;
        try {
            // A malformed URL fails at once, synchronously, and nothing is enqueued.
            request = new Request.Builder().url(url).get().build();
        } catch (IllegalArgumentException e) {
            ARMLog.e(TAG, "bad material url: " + url);
            callback.onFailed();
            return;
        }
        HttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                ARMLog.w(TAG, "download failed: " + url + ", " + e);
                callback.onFailed();
            }

            @Override
            public void onResponse(Call call, Response response) {
                // The temporary file sits next to the target with a ".tmp" suffix, so the rename
                // stays within one folder.
                File temp = new File(file.getPath() + ".tmp");
                boolean saved = false;
                try {
                    // mkdirs returns false when the folder already exists, so isDirectory covers
                    // that case. A non-success status or a missing body is logged and ends in
                    // failure.
                    if (response.isSuccessful() && response.body() != null
                            && (file.getParentFile().mkdirs() || file.getParentFile().isDirectory())) {
                        try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(temp)) {
                            byte[] buffer = new byte[8192];
                            int read;
                            while ((read = in.read(buffer)) != -1) {
                                out.write(buffer, 0, read);
                            }
                        }
                        // The rename result alone decides success, so a copy that finished but
                        // could not be renamed still fails.
                        saved = temp.renameTo(file);
                    } else {
                        ARMLog.w(TAG, "download " + response.code() + ": " + url);
                    }
                } catch (IOException e) {
                    ARMLog.w(TAG, "download failed: " + url + ", " + e);
                } finally {
                    response.close();
                    // After a successful rename the temporary file is already gone, so this
                    // removes only what is left after a failed or broken copy.
                    temp.delete();
                }
                // The callback runs only after the response is closed and the temporary file
                // removed.
                if (saved) {
                    callback.onCached();
                } else {
                    callback.onFailed();
                }
            }
        });
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The parcel constructor reads these values in exactly this order, so any field added here
        // must be added there at the same place.
        dest.writeString(requestId);
        dest.writeLong(posId);
        // The Ad goes as its protobuf bytes, and the beans are rebuilt from them on the other side
        // instead of being written.
        dest.writeByteArray(MessageNano.toByteArray(ad));
        dest.writeLong(loadTime);
        dest.writeInt(present ? 1 : 0);
        dest.writeInt(winPrice);
        dest.writeString(webTemplateUrl);
        dest.writeString(webTemplate);
        dest.writeString(endcardTemplateUrl);
        dest.writeString(endcardTemplate);
        dest.writeString(creativeLocalFile);
        // The icon path is written on its own, because the icon card bean itself is not parcelled.
        dest.writeString(iCardInfo == null ? null : iCardInfo.getLocalIconFilePath());
        dest.writeParcelable(adStat, flags);
    }

    protected AdInfo(Parcel in) {
        requestId = in.readString();
        posId = in.readLong();
        Sspservice.Ad parsed;
        try {
            // Bytes that fail to parse give an empty Ad instead of an exception.
            parsed = Sspservice.Ad.parseFrom(in.createByteArray());
        } catch (InvalidProtocolBufferNanoException e) {
            parsed = new Sspservice.Ad();
        }
        ad = parsed;
        loadTime = in.readLong();
        present = in.readInt() == 1;
        winPrice = in.readInt();
        webTemplateUrl = in.readString();
        webTemplate = in.readString();
        endcardTemplateUrl = in.readString();
        endcardTemplate = in.readString();
        creativeLocalFile = in.readString();
        String localIcon = in.readString();
        adStat = in.readParcelable(AdTiming.class.getClassLoader());
        // parse() rebuilds the beans from the restored Ad. The icon path is applied afterwards
        // because parse() makes a new AdICardInfo, which would drop a path set earlier.
        parse();
        if (iCardInfo != null) {
            iCardInfo.setLocalIconFilePath(localIcon);
        }
    }

    /**
     * Android's Parcelable contract needs this CREATOR to rebuild AdInfo objects and arrays from a
     * parcel.
     */
    public static final Creator<AdInfo> CREATOR = new Creator<AdInfo>() {
        @Override
        public AdInfo createFromParcel(Parcel source) {
            return new AdInfo(source);
        }

        @Override
        public AdInfo[] newArray(int size) {
            return new AdInfo[size];
        }
    };
}
