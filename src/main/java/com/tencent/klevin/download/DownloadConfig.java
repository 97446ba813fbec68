/*
 * Holds the download engine's settings, fixed once built: the Builder collects values, and build
 * copies them into a new DownloadConfig whose fields are final. A builder changed or used again
 * later does not alter configs it has already built.
 */
package com.tencent.klevin.download;

import com.tencent.klevin.download.cache.BufferListener;
import com.tencent.klevin.download.manager.RestartPolicy;
import com.tencent.klevin.download.network.StorageHelper;
import com.tencent.klevin.download.storage.DownloadStorage;
import com.tencent.klevin.download.util.Logger2;

/**
 * The engine's settings: how many downloads run at once, how many redirects a request follows, and the parts that
 * replace the built-in ones (null keeps those).
 */
public class DownloadConfig {
    /**
     * Read directly by the engine as public final fields; there are no getters.
     */
    public final int maxRunning;
    public final int maxRetry;
    public final Logger2.Logger logger;
    public final RestartPolicy restartPolicy;
    public final StorageHelper httpFactory;
    public final DownloadStorage storage;
    public final BufferListener listener;

    private DownloadConfig(Builder builder) {
        this.maxRunning = builder.maxRunning;
        this.maxRetry = builder.maxRetry;
        this.logger = builder.logger;
        this.restartPolicy = builder.restartPolicy;
        this.httpFactory = builder.httpFactory;
        this.storage = builder.storage;
        this.listener = builder.listener;
    }

    /**
     * By default 3 downloads run at once and a request follows 5 redirects.
     */
    public static final class Builder {
        private int maxRunning = 3;
        private int maxRetry = 5;
        private Logger2.Logger logger;
        private RestartPolicy restartPolicy;
        private StorageHelper httpFactory;
        private DownloadStorage storage;
        private BufferListener listener;

        /**
         * Setters store values as given with no range check, so 0 or a negative count reaches the
         * engine unchanged.
         */
        public Builder maxRunning(int maxRunning) {
            this.maxRunning = maxRunning;
            return this;
        }

        public Builder maxRetry(int maxRetry) {
            this.maxRetry = maxRetry;
            return this;
        }

        public Builder logger(Logger2.Logger logger) {
            this.logger = logger;
            return this;
        }

        public Builder storage(DownloadStorage storage) {
            this.storage = storage;
            return this;
        }

        /**
         * Each call returns a new config, so one builder can produce several, with values changed
         * between calls.
         */
        public DownloadConfig build() {
            return new DownloadConfig(this);
        }
    }
}
