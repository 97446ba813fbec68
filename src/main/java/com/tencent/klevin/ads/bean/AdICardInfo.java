/*
 * Copies the icon card's icon URL, title, description and button label out of the protocol message
 * once, at construction. Only the local icon path changes after that: AdInfo sets it when the icon
 * download succeeds or when it rebuilds itself from a parcel.
 */
package com.tencent.klevin.ads.bean;

import com.tencent.klevin.protocol.sspservice.nano.Sspservice;

/**
 * The icon card shown with an ad, and where its icon was saved once cached (null before).
 */
public class AdICardInfo {
    private final String iconUrl;
    private final String title;
    private final String desc;
    private final String btnLabel;
    /**
     * Stays null until the icon is saved, so callers must check it before using a local file.
     */
    private String localIconFilePath;

    AdICardInfo(Sspservice.ICard card) {
        this.iconUrl = card.iconUrl;
        this.title = card.title;
        this.desc = card.desc;
        this.btnLabel = card.btnLabel;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getTitle() {
        return title;
    }

    public String getDesc() {
        return desc;
    }

    public String getBtnLabel() {
        return btnLabel;
    }

    public String getLocalIconFilePath() {
        return localIconFilePath;
    }

    void setLocalIconFilePath(String localIconFilePath) {
        this.localIconFilePath = localIconFilePath;
    }
}
