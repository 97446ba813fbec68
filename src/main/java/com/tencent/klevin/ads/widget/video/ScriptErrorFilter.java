/*
 * Decides whether a JavaScript console error counts as a script error: any entry at ERROR level
 * does, and otherwise its message must contain one of a fixed set of keywords.
 */
package com.tencent.klevin.ads.widget.video;

import android.text.TextUtils;

import com.tencent.klevin.base.webview.JsError;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class ScriptErrorFilter {

    /**
     * Filled once in the static block and only read afterwards; matching is a case-sensitive
     * substring test.
     */
    private static Set<String> errorKeywords;

    static {
        errorKeywords = new HashSet<String>();
        errorKeywords.add("Uncaught SyntaxError");
        errorKeywords.add("Unexpected identifier");
        errorKeywords.add("Uncaught ReferenceError");
        errorKeywords.add("is not defined");
        errorKeywords.add("Uncaught");
    }

    public static boolean isScriptError(JsError jsError) {
        if (jsError == null) {
            return false;
        }

        String message = jsError.getMessage();
        // A null or empty message is never a script error, even at ERROR level, because this check
        // comes first.
        if (TextUtils.isEmpty(message)) {
            return false;
        }
        if (jsError.getLevel() == JsError.ErrorLevel.ERROR) {
            return true;
        }
        if (errorKeywords == null) {
            // should never happen
            return false;
        }
        Iterator<String> iterator = errorKeywords.iterator();
        while (iterator.hasNext()) {
            String keyword = iterator.next();
            if (message.contains(keyword)) {
                return true;
            }
        }
        return false;
    }
}
