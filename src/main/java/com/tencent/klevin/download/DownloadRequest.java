package com.tencent.klevin.download;

import java.util.HashMap;
import java.util.Map;

/**
 * What to download: the URL, the name the task is known by (with the URL), its type, priority, and extras such as
 * the ad's request id.
 */
public class DownloadRequest {
    public final String url;
    public final String name;
    public final DownloadType downloadType;
    public final TaskPriority priority;
    public final boolean autoStart;
    public final Map<String, String> extras;

    private DownloadRequest(Builder builder) {
        this.url = builder.url;
        this.name = builder.name;
        this.downloadType = builder.downloadType;
        this.priority = builder.priority;
        this.autoStart = builder.autoStart;
        // The builder's own map is taken, not copied, so a putExtra on the builder after build()
        // shows in this request too.
        this.extras = builder.extras;
    }

    @Override
    public String toString() {
        return "DownloadRequest(" + url + ", " + name + ", " + downloadType + ", " + priority + ", " + extras + ")";
    }

    /**
     * The URL is needed; the name defaults to none, the type to NORMAL and the priority to NORMAL.
     */
    public static final class Builder {
        private final String url;
        private String name;
        private DownloadType downloadType = DownloadType.NORMAL;
        private TaskPriority priority = TaskPriority.NORMAL;
        private boolean autoStart;
        private final Map<String, String> extras = new HashMap<>();

        /**
         * The URL is not checked here; a null URL passes through to the request.
         */
        public Builder(String url) {
            this.url = url;
        }

        public Builder setName(String name) {
            this.name = name;
            return this;
        }

        public Builder setDownloadType(DownloadType downloadType) {
            this.downloadType = downloadType;
            return this;
        }

        public Builder setPriority(TaskPriority priority) {
            this.priority = priority;
            return this;
        }

        public Builder setAutoStart(boolean autoStart) {
            this.autoStart = autoStart;
            return this;
        }

        public Builder putExtra(String key, String value) {
            // A key put twice keeps its last value.
            extras.put(key, value);
            return this;
        }

        /**
         * Requests built from one builder share a single extras map.
         */
        public DownloadRequest build() {
            return new DownloadRequest(this);
        }
    }
}
