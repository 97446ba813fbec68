/*
 * A plain DbEntry data holder for a resource's package name, app name, image url, tracking url
 * lists and timestamp. Both constructors leave id at 0 until setId is called. The timestamp can be
 * set only through the six-argument constructor. The getters and setters read and write the fields
 * directly, with no checks.
 */
package com.tencent.klevin.ads.db;

import com.tencent.klevin.base.db.DbEntry;

import java.util.List;

/**
 * Database entry with a package name, app name, image url, download and install tracking url lists
 * and a timestamp; id defaults to 0 until set.
 */
public class ResourceEntry implements DbEntry {

    private int id;
    private String packageName;
    private String appName;
    /**
     * The list references are stored as given, not copied, so later changes the caller makes to a
     * list show through these getters.
     */
    private List<String> downloadTrackUrls;
    private List<String> installTrackUrls;
    private String imageUrl;
    private long timestamp;

    /**
     * Leaves every reference field null, id 0 and timestamp 0, for filling through the setters.
     */
    public ResourceEntry() {

    }

    public ResourceEntry(String packageName, String appName, List<String> downloadTrackUrls,
                         List<String> installTrackUrls, String imageUrl, long timestamp) {
        this.packageName = packageName;
        this.appName = appName;
        this.downloadTrackUrls = downloadTrackUrls;
        this.installTrackUrls = installTrackUrls;
        this.imageUrl = imageUrl;
        this.timestamp = timestamp;
    }

    public String getPackageName() {
        return packageName;
    }

    public List<String> getDownloadTrackUrls() {
        return downloadTrackUrls;
    }

    public List<String> getInstallTrackUrls() {
        return installTrackUrls;
    }

    public String getAppName() {
        return appName;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setDownloadTrackUrls(List<String> downloadTrackUrls) {
        this.downloadTrackUrls = downloadTrackUrls;
    }

    public void setInstallTrackUrls(List<String> installTrackUrls) {
        this.installTrackUrls = installTrackUrls;
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public void setId(int id) {
        this.id = id;
    }
}
