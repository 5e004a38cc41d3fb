/*
 * A Guice singleton that turns the injected Logcat's data into a size-limited body for email.
 */
package com.cynenia.phone.utils;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.IOException;

@Singleton
public class LoggerManager {
    @Inject private Logcat mLogcat;

    private static final int LOG_MAX_BODY_SIZE = 40000;

    // Keeps the most recent lines that fit into LOG_MAX_BODY_SIZE characters
    public String getLogcatContentsForEmail() throws IOException {
        String data = "";
        String[] lines = mLogcat.getLogData().split("\n");
        // Walks backward from the newest line and stops at the first line that does not fit, so
        // older lines are dropped even if they would fit.
        for (int i = lines.length - 1; i >= 0; i--) {
            if (data.length() + lines[i].length() <= LOG_MAX_BODY_SIZE) {
                data = lines[i] + "\n" + data;
            } else {
                break;
            }
        }
        return data;
    }
}
