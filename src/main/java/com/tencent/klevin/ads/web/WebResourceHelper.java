/*
 * Builds WebResourceResponse objects with status 200 "OK" for a WebView, either streaming a local
 * file or wrapping an in-memory string, and returns null when there is nothing to serve.
 */
package com.tencent.klevin.ads.web;

import android.text.TextUtils;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceResponse;

import com.tencent.klevin.utils.FileUtils;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

public class WebResourceHelper {

    public static WebResourceResponse createFileResponse(String path) {
        // A missing file returns null; a file that disappears before it is opened also ends in
        // null through the catch below.
        if (!FileUtils.exists(path)) {
            return null;
        }
        String mimeType = getMimeType(path);
        WebResourceResponse response = null;
        try {
            FileInputStream inputStream = new FileInputStream(path);
            // The open stream is handed to the response, which reads it later, so it is not closed
            // here.
            response = new WebResourceResponse(mimeType, "utf-8", inputStream);
            response.setStatusCodeAndReasonPhrase(200, "OK");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return response;
    }

    public static String getMimeType(String url) {
        // For "/data/t/page.html" the suffix is "html", giving "text/html"; an unknown or absent
        // extension gives null.
        String suffix = MimeTypeMap.getFileExtensionFromUrl(url);
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(suffix);
    }

    public static WebResourceResponse createStringResponse(String content, String mimeType,
            String encoding) {
        // Any empty argument returns null rather than a response with no body, type or encoding.
        if (TextUtils.isEmpty(content) || TextUtils.isEmpty(mimeType)
                || TextUtils.isEmpty(encoding)) {
            return null;
        }
        ByteArrayInputStream inputStream = new ByteArrayInputStream(content.getBytes());
        WebResourceResponse response = new WebResourceResponse(mimeType, encoding, inputStream);
        response.setStatusCodeAndReasonPhrase(200, "OK");
        return response;
    }

    public static WebResourceResponse createScriptResponse(String content, String encoding) {
        return createStringResponse(content, "text/javascript", encoding);
    }
}
