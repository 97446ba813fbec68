/*
 * Data holder for a cached web template: its url, content, etag and content size, with an id
 * required by DbEntry. The shorter constructors chain down to the five-argument one. A template
 * built from url, content and etag alone therefore starts with id -1 and contentSize 0.
 * WebTemplateDao builds its objects with the five-argument form when it reads a row.
 */
package com.tencent.klevin.ads.db;

import com.tencent.klevin.base.db.DbEntry;

public class WebTemplate implements DbEntry {

    private int id;
    private String url;
    private String content;
    private String etag;
    private long contentSize;

    /**
     * Gives id -1 and, through the next constructor, contentSize 0.
     */
    public WebTemplate(String url, String content, String etag) {
        this(-1, url, content, etag);
    }

    public WebTemplate(int id, String url, String content, String etag) {
        this(id, url, content, etag, 0);
    }

    public WebTemplate(int id, String url, String content, String etag, long contentSize) {
        this.id = id;
        this.url = url;
        this.content = content;
        this.etag = etag;
        this.contentSize = contentSize;
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public void setId(int id) {
        this.id = id;
    }

    public String getUrl() {
        return url;
    }

    public String getContent() {
        return content;
    }

    public String getEtag() {
        return etag;
    }

    public long getContentSize() {
        return contentSize;
    }

    /**
     * Besides id, contentSize is the only field that can change after construction; url, content
     * and etag are fixed by the constructor.
     */
    public void setContentSize(long contentSize) {
        this.contentSize = contentSize;
    }
}
