package com.tencent.klevin.base.webview;

/**
 * A message that a page's script wrote to the console: its level, text, script and line.
 */
public class JsError {
    /** The console levels of the platform's ConsoleMessage. */
    public enum ErrorLevel {
        /**
         * The names match the platform ConsoleMessage levels and are looked up by name. Renaming
         * one makes valueOf throw for that level.
         */
        TIP, LOG, WARNING, ERROR, DEBUG
    }

    private final ErrorLevel level;
    private final String message;
    private final String sourceId;
    private final int lineNumber;

    public JsError(ErrorLevel level, String message, String sourceId, int lineNumber) {
        this.level = level;
        this.message = message;
        this.sourceId = sourceId;
        this.lineNumber = lineNumber;
    }

    public ErrorLevel getLevel() {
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
