/*
 * Holds the app's SDK settings as final fields copied from a Builder when build() is called, and
 * the getters only read them back. A Builder starts with an empty app version and bundle,
 * personalisation on, the test environment off, a new KlevinCustomController, and a null server
 * URL and app id.
 */
package com.tencent.klevin;

/**
 * The app's settings for the SDK, made with its Builder.
 */
public class KlevinConfig {
    private final String appId;
    private final String appVersion;
    private final String appBundle;
    private final boolean personalizeEnabled;
    private final boolean testEnv;
    private final KlevinCustomController customController;
    private final String serverUrl;

    /**
     * Private, so Builder.build is the only way to make one; values are copied here, so later
     * builder calls leave a built config unchanged, though the controller object itself is shared.
     */
    private KlevinConfig(Builder builder) {
        this.appId = builder.appId;
        this.appVersion = builder.appVersion;
        this.appBundle = builder.appBundle;
        this.personalizeEnabled = builder.personalizeEnabled;
        this.testEnv = builder.testEnv;
        this.customController = builder.customController;
        this.serverUrl = builder.serverUrl;
    }

    public String getAppId() {
        return appId;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public String getAppBundle() {
        return appBundle;
    }

    public boolean isPersonalizeEnabled() {
        return personalizeEnabled;
    }

    public boolean isTestEnv() {
        return testEnv;
    }

    public KlevinCustomController getCustomController() {
        return customController;
    }

    /**
     * The ad and config server, such as "http://127.0.0.1:8080/", in place of the fixed production and test hosts;
     * null keeps those.
     */
    public String getServerUrl() {
        return serverUrl;
    }

    /**
     * Only the app id is needed; each setter returns this so calls can be chained.
     */
    public static final class Builder {
        private String appId;
        private String appVersion = "";
        private String appBundle = "";
        private boolean personalizeEnabled = true;
        private boolean testEnv;
        /**
         * Each Builder makes its own default controller, so configs from different builders share
         * one only when it is passed in.
         */
        private KlevinCustomController customController = new KlevinCustomController();
        private String serverUrl;

        public Builder appId(String appId) {
            this.appId = appId;
            return this;
        }

        public Builder appVersion(String appVersion) {
            this.appVersion = appVersion;
            return this;
        }

        public Builder appBundle(String appBundle) {
            this.appBundle = appBundle;
            return this;
        }

        public Builder personalizeEnabled(boolean personalizeEnabled) {
            this.personalizeEnabled = personalizeEnabled;
            return this;
        }

        public Builder testEnv(boolean testEnv) {
            this.testEnv = testEnv;
            return this;
        }

        public Builder customController(KlevinCustomController customController) {
            this.customController = customController;
            return this;
        }

        public Builder serverUrl(String serverUrl) {
            this.serverUrl = serverUrl;
            return this;
        }

        /**
         * Each call makes a new config from the builder's current values, so one builder can
         * produce several.
         */
        public KlevinConfig build() {
            return new KlevinConfig(this);
        }
    }
}
