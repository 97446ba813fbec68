/*
 * Loads the ad strategy settings into the AdStrategyConfig singleton and reports the outcome
 * through a LoadCallback. loadConfig runs synchronously on the caller's thread. It tries the
 * cached cloud copy first, then a default copy taken from the app assets into the cache directory.
 * fetchCloudConfig downloads a new configuration asynchronously, writes it to the same cloud cache
 * file that loadConfig reads first, and parses it at once. The two paths share only the cache
 * directory files and the parser singleton.
 */
package com.tencent.klevin.base.config;

import android.content.Context;

import com.tencent.klevin.KlevinSdk;
import com.tencent.klevin.base.http.HttpClient;
import com.tencent.klevin.base.http.HttpHelper;
import com.tencent.klevin.base.log.ARMLog;
import com.tencent.klevin.utils.FileUtils;
import com.tencent.klevin.utils.StringUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;
import org.json.JSONException;
import org.json.JSONObject;

public class AdConfigLoader {
    /**
     * Volatile so that the double-checked locking in getInstance publishes a fully built instance
     * to other threads.
     */
    private static volatile AdConfigLoader instance = null;

    private AdConfigLoader() {
    }

    public static AdConfigLoader getInstance() {
        if (instance == null) {
            synchronized (AdConfigLoader.class) {
                if (instance == null) {
                    instance = new AdConfigLoader();
                }
            }
        }
        return instance;
    }

    /**
     * A null callback is accepted everywhere in this class, because the notify helpers skip it.
     */
    public interface LoadCallback {
        void onSuccess();

        void onFailure();
    }

    /**
     * Returns after the first source that parses. A readable cloud cache therefore wins over the
     * default asset, and the asset copy is not touched in that case.
     */
    public void loadConfig(Context context, LoadCallback loadCallback) {
        // 优先使用云端下发并缓存的配置
        if (parseConfigFile(new File(KlevinSdk.getInstance().getCacheDir(), ".AdConfigCloud"))) {
            notifySuccess(loadCallback);
            return;
        }
        File file = new File(KlevinSdk.getInstance().getCacheDir(), "AdConfig");
        // The asset is copied only once. A copy that threw deletes its partial file, so a later
        // start copies it again.
        if (!file.exists()) {
            copyDefaultConfig(context, file);
        }
        // An empty read makes parseConfigFile return false, which is reported here as onFailure.
        if (parseConfigFile(file)) {
            notifySuccess(loadCallback);
        } else {
            notifyFailure(loadCallback);
        }
    }

    public void fetchCloudConfig(Context context, final LoadCallback loadCallback) {
        String serverUrl = KlevinSdk.getInstance().getConfig().getServerUrl();
        // The server URL is used as a plain prefix, so it needs a trailing slash for the appended
        // path to join. Without a server URL, the test flag picks the host.
        String url = (serverUrl != null ? serverUrl : KlevinSdk.getInstance().getConfig().isTestEnv() ? "https://test.api.adsdk.example/"
                : "https://api.adsdk.example/") + "api/ad_conf/read?os=android&sdk_ver=2.7.2.10&media_app_id="
                + KlevinSdk.getInstance().getConfig().getAppId();
        ARMLog.v("KLEVINSDK_DefaultConfig", "cloudCtrlUrl:" + url);
        Request request = new Request.Builder().url(url).get().build();
        HttpHelper.setRetry(request, -5);
        // enqueue returns at once, so the callback below runs later on the HTTP client's thread,
        // not on the caller's thread.
        HttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) {
                String content = null;
                try {
                    if (response != null && response.body() != null) {
                        content = response.body().string();
                    }
                    ARMLog.v("KLEVINSDK_DefaultConfig", "config: " + content);
                    if (content != null) {
                        JSONObject rootJson = new JSONObject(content);
                        int code = rootJson.optInt("code", -1);
                        if (code == 0) {
                            JSONObject dataJson = rootJson.optJSONObject("data");
                            if (dataJson != null) {
                                // getString throws JSONException when match_rule, confName or conf
                                // is absent. That lands in the catch below and reports failure.
                                ARMLog.s("KLEVINSDK_DefaultConfig",
                                        "match_rule: " + dataJson.getString("match_rule") + ", confName: "
                                        + dataJson.getString("confName"));
                                String conf = dataJson.getString("conf");
                                // 缓存云端配置，下次启动时优先读取
                                File file = new File(KlevinSdk.getInstance().getCacheDir(), ".AdConfigCloud");
                                // The raw conf is cached before it is parsed. A conf that then
                                // fails to parse is still stored, and the next loadConfig tries it
                                // first before falling back to the asset copy.
                                FileUtils.writeFile(conf.getBytes("UTF-8"), file, false);
                                if (AdStrategyConfig.getInstance().parseConfig(conf)) {
                                    notifySuccess(loadCallback);
                                    // Returning here keeps the shared notifyFailure below from
                                    // firing after a success. Each other outcome of the response,
                                    // including a nonzero code or missing data, reaches it.
                                    return;
                                }
                            }
                        } else {
                            ARMLog.e("KLEVINSDK_DefaultConfig", "code=" + code + ", msg=" + rootJson.optString("msg"));
                        }
                    }
                } catch (JSONException ex) {
                    ex.printStackTrace();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
                notifyFailure(loadCallback);
            }

            @Override
            public void onFailure(Call call, IOException ex) {
                ex.printStackTrace();
                notifyFailure(loadCallback);
            }
        });
    }

    // 从assets中拷贝默认配置到缓存目录
    private void copyDefaultConfig(Context context, File file) {
        FileOutputStream outputStream = null;
        InputStream inputStream = null;
        try {
            inputStream = context.getResources().getAssets().open("klevin/AdConfig");
            // If the target file cannot be created, nothing is written, and the later parse of
            // that path decides the callback.
            if (FileUtils.createFile(file)) {
                outputStream = new FileOutputStream(file);
                byte[] buffer = new byte[1024];
                int read;
                // Copies in 1024-byte chunks until read returns -1 at end of stream.
                while ((read = inputStream.read(buffer)) > 0) {
                    outputStream.write(buffer, 0, read);
                }
                outputStream.flush();
            }
        } catch (IOException ex) {
            // 拷贝失败时删除残留文件，由后续解析结果决定回调
            file.delete();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ex) {
                }
            }
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException ex) {
                }
            }
        }
    }

    /**
     * Returns false without calling the parser when the file reads as empty, so the caller can
     * move on to its next source.
     */
    private boolean parseConfigFile(File file) {
        String content = FileUtils.readFile(file);
        if (StringUtils.isEmpty(content)) {
            return false;
        }
        return AdStrategyConfig.getInstance().parseConfig(content);
    }

    private static void notifySuccess(LoadCallback loadCallback) {
        if (loadCallback != null) {
            loadCallback.onSuccess();
        }
    }

    private static void notifyFailure(LoadCallback loadCallback) {
        if (loadCallback != null) {
            loadCallback.onFailure();
        }
    }

}
