/*
 * Singleton crash-log store. It tells the email activity whether a saved force-close log exists,
 * names the file that log is kept in, and supplies logcat text through LoggerManager.
 */
package com.cynenia.phone.diagnostics;

import android.content.Context;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.obririo.voip.diagnostics.IUncaughtExceptionManager;
import com.cynenia.phone.CyneniaApp;
import com.cynenia.phone.utils.LoggerManager;

import java.io.IOException;

@Singleton
public class UncaughtExceptionManager extends IUncaughtExceptionManager {
    protected static final String EXCEPTIONS_STORAGE_FILE_NAME = "force-close-exceptions.txt";

    /**
     * Static field filled by injection, so code outside injection can reach the singleton through
     * getInstance; it is null until that injection has run.
     */
    @Inject
    static UncaughtExceptionManager mInstance;

    public static UncaughtExceptionManager getInstance(){
        return mInstance;
    }

    @Inject
    private LoggerManager mLoggerManager;

    @Inject
    public UncaughtExceptionManager(final Thread.UncaughtExceptionHandler defaultExceptionHandler, final Context context) {
        super(defaultExceptionHandler, context);
    }

    @Override
    public boolean hasLog() {
        boolean res;
        // In non-debug builds any saved crash log is deleted and reported as absent, so
        // EmailUncaughtLogsActivity falls back to logcat output.
        if (!CyneniaApp.isDebug()) {
            removeLog();
            res = false;
        } else {
            res = super.hasLog();
        }
        
        return res;
    }

    @Override
    public String getLogcatContentsForEmail() throws IOException {
        // The leading newline separates the logcat text from whatever comes before it.
        return "\n" + mLoggerManager.getLogcatContentsForEmail();
    }

    @Override
    public String getExceptionStorageFileName() {
        return EXCEPTIONS_STORAGE_FILE_NAME;
    }


}
