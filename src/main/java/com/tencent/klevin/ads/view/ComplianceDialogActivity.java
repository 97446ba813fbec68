/*
 * Shows a consent screen before an ad's app is downloaded. The launching intent supplies a
 * download URL, a parcelled AdInfo, a scene type and a landing-page flag. updateFromIntent copies
 * these into fields and fills the four text views from AdInfo. Two links open the ad's
 * permission-description and privacy-policy URLs in an external viewer. The confirm button passes
 * the saved fields to ReportUtils.downloadApk and closes the screen, and the close button only
 * finishes. Show and destroy are each reported through ReportUtils, and each callback sends any
 * Throwable to KlevinManager.reportException instead of letting it escape.
 */
package com.tencent.klevin.ads.view;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.klevin.KlevinManager;
import com.tencent.klevin.KlevinSdk;
import com.tencent.klevin.R;
import com.tencent.klevin.ads.bean.AdInfo;
import com.tencent.klevin.base.log.ARMLog;
import com.tencent.klevin.utils.NetworkUtils;
import com.tencent.klevin.utils.ReportUtils;

public class ComplianceDialogActivity extends Activity {
    private static final String TAG = ComplianceDialogActivity.class.getSimpleName();
    private TextView appNameView;
    private TextView developerView;
    private TextView versionView;
    private TextView updateTimeView;

    /**
     * Download arguments read from the intent; every updateFromIntent call overwrites them, so the
     * confirm button always uses the values of the latest intent.
     */
    private String url;
    private AdInfo adInfo;
    private String downloadSceneType;
    private boolean landPage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.klevin_activity_compliance);

            appNameView = (TextView) findViewById(R.id.tv_app_name);
            developerView = (TextView) findViewById(R.id.tv_app_developer);
            versionView = (TextView) findViewById(R.id.tv_app_version);
            updateTimeView = (TextView) findViewById(R.id.tv_app_updatetime);
            // The four views must be looked up before this call, because updateFromIntent writes
            // straight into them.
            updateFromIntent(getIntent());

            // The Wi-Fi tip is only made visible when the device is not on Wi-Fi; otherwise it
            // stays as the layout defines it.
            if (!NetworkUtils.isWifiConnected(this)) {
                findViewById(R.id.tv_wifi_tips).setVisibility(View.VISIBLE);
            }

            findViewById(R.id.tv_permission_desc).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // If starting the viewer fails, for example when no app can handle the
                        // URL, the inner catch shows a toast. Anything thrown while building the
                        // intent, such as from adInfo, falls to the outer catch and is reported.
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(adInfo.getPermissionDescUrl()));
                        try {
                            startActivity(intent);
                        } catch (Exception e) {
                            Toast.makeText(KlevinSdk.getInstance().getContext(), "链接地址错误，打开失败", Toast.LENGTH_SHORT).show();
                        }
                    } catch (Throwable t) {
                        KlevinManager.reportException(t);
                    }
                }
            });
            findViewById(R.id.tv_privacy_policy).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(adInfo.getPrivacyPolicyUrl()));
                        try {
                            startActivity(intent);
                        } catch (Exception e) {
                            Toast.makeText(KlevinSdk.getInstance().getContext(), "链接地址错误，打开失败", Toast.LENGTH_SHORT).show();
                        }
                    } catch (Throwable t) {
                        KlevinManager.reportException(t);
                    }
                }
            });

            findViewById(R.id.btn_single).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // The download is started before the toast and finish, so if downloadApk
                        // throws, the screen stays open and the error is reported.
                        ReportUtils.downloadApk(url, adInfo, downloadSceneType, landPage);
                        Toast.makeText(KlevinSdk.getInstance().getContext(), "已开始下载，可在通知栏查看", Toast.LENGTH_SHORT).show();
                        ARMLog.i(TAG, "User agreed download apk in compliance dialog");
                        finish();
                    } catch (Throwable t) {
                        KlevinManager.reportException(t);
                    }
                }
            });
            findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        finish();
                    } catch (Throwable t) {
                        KlevinManager.reportException(t);
                    }
                }
            });
            // The show event is reported only after every listener is wired; if any earlier step
            // throws, the outer catch skips this report.
            ReportUtils.onComplianceDialogShow();
        } catch (Throwable t) {
            KlevinManager.reportException(t);
        }
    }

    @Override
    protected void onDestroy() {
        try {
            super.onDestroy();
            // The destroy event is reported whether or not onCreate got as far as reporting the
            // show event.
            ReportUtils.onComplianceDialogDestroy();
        } catch (Throwable t) {
            KlevinManager.reportException(t);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // For a reused instance, the new intent replaces the download fields and the shown text.
        // getIntent() still returns the first intent, because setIntent is not called here.
        updateFromIntent(intent);
    }

    public void updateFromIntent(Intent intent) {
        // A missing extra leaves url and downloadSceneType null and landPage false. adInfo is read
        // right away below, so the launching intent has to carry it.
        url = intent.getStringExtra("url");
        adInfo = intent.getParcelableExtra("adInfo");
        downloadSceneType = intent.getStringExtra("downloadSceneType");
        landPage = intent.getBooleanExtra("isLandPage", false);

        appNameView.setText(adInfo.getAppName());
        developerView.setText(adInfo.getDeveloper());
        versionView.setText(adInfo.getAppVersion());
        updateTimeView.setText(adInfo.getAppUpdateTime());
    }
}
