/*
 * Holds one fetched text resource with its URL, ETag and size, plus when it was cached and when it
 * stops being fresh. ResourceLoader keeps these in its in-memory map, and JsBridgeLoader converts
 * them to and from its persisted record.
 */
package com.tencent.klevin.ads.web;

import android.text.TextUtils;

public class CacheEntry {

    private String url;
    private String content;
    private long cachedTime;
    private long expireTime;
    private long size;
    private String etag;

    public CacheEntry(String url, String content, String etag, long size) {
        this.url = url;
        this.content = content;
        this.etag = etag;
        this.size = size;
    }

    public String getContent() {
        return content;
    }

    public String getUrl() {
        return url;
    }

    public String getEtag() {
        return etag;
    }

    public long getSize() {
        return size;
    }

    public void setCachedTime(long cachedTime) {
        this.cachedTime = cachedTime;
    }

    public void setExpireTime(long expireTime) {
        this.expireTime = expireTime;
    }

    public boolean hasContent() {
        return !TextUtils.isEmpty(content);
    }

    /**
     * Fresh only until the wall clock passes expireTime; an entry whose expire time was never set
     * keeps 0 and so counts as expired.
     */
    public boolean isExpired() {
        return System.currentTimeMillis() > expireTime;
    }
}
