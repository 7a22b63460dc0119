/*
 * Stand-in for the DPLogger logging library, which is not served by any registry. It writes each
 * line to android.util.Log under the logger's tag.
 */
package com.amazon.dp.logger;

import android.util.Log;

public class DPLogger {
    private final String mTag;

    public DPLogger(final String tag) {
        mTag = tag;
    }

    public void debug(final String method, final String message, final Object... details) {
        log(Log.DEBUG, method, message, details);
    }

    public void info(final String method, final String message, final Object... details) {
        log(Log.INFO, method, message, details);
    }

    public void warn(final String method, final String message, final Object... details) {
        log(Log.WARN, method, message, details);
    }

    public void error(final String method, final String message, final Object... details) {
        log(Log.ERROR, method, message, details);
    }

    /**
     * The details follow the message; a trailing Throwable goes to Log as the throwable.
     */
    private void log(final int priority, final String method, final String message, final Object... details) {
        final StringBuilder line = new StringBuilder(method).append(": ").append(message);
        Throwable throwable = null;
        for (int i = 0; i < details.length; i++) {
            if (i == details.length - 1 && details[i] instanceof Throwable) {
                throwable = (Throwable) details[i];
            } else {
                line.append(' ').append(details[i]);
            }
        }
        if (throwable != null) {
            line.append('\n').append(Log.getStackTraceString(throwable));
        }
        Log.println(priority, mTag, line.toString());
    }
}
