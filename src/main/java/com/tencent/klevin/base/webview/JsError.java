package com.tencent.klevin.base.webview;

import android.webkit.ConsoleMessage;

/**
 * A message that a page's script wrote to the console: its level, text, script and line.
 */
public class JsError {
    private final ConsoleMessage.MessageLevel level;
    private final String message;
    private final String sourceId;
    private final int lineNumber;

    public JsError(ConsoleMessage.MessageLevel level, String message, String sourceId, int lineNumber) {
        this.level = level;
        this.message = message;
        this.sourceId = sourceId;
        this.lineNumber = lineNumber;
    }

    public ConsoleMessage.MessageLevel getLevel() {
        return level;
    }

    public String getMessage() {
        return message;
    }

    public String getSourceId() {
        return sourceId;
    }

    public int getLineNumber() {
        return lineNumber;
    }
}
