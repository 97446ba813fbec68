package com.tencent.klevin;

/**
 * The facts of an advertised app that the compliance rules ask an app download ad to show.
 */
public interface ComplianceInfo {
    /**
     * Every value is a String, dates and versions included, so no format is checked here.
     */
    String getDeveloperName();

    String getAppVersion();

    String getLastUpdateTime();

    String getPrivacyUrl();

    String getPermissionUrl();
}
