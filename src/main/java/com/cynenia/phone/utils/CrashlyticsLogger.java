/*
 * A Logger subclass that routes every level to Crashlytics. Each level method first asks the base
 * class's shouldWriteToLog with the matching android.util.Log priority. It then sends a breadcrumb
 * through Crashlytics.log under TAG, with the component name prefixed to the message. Overloads
 * that take a Throwable also pass it to Crashlytics.logException, and the Throwable-only overloads
 * record just the exception. wtf bypasses the level check altogether.
 */
package com.cynenia.phone.utils;

import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.obririo.voip.utils.logging.Logger;

public class CrashlyticsLogger extends Logger {

    public CrashlyticsLogger(String componentName, int logLevel) {
        // The component name and the level threshold are held by the Logger base class, which also
        // supplies mComponentName, TAG and shouldWriteToLog.
        super(componentName, logLevel);
    }

    @Override
    public void debug(String msg) {
        if (shouldWriteToLog(Log.DEBUG)) {
            // The prefix is joined with no separator, so any spacing must already be part of
            // componentName.
            Crashlytics.log(Log.DEBUG, TAG, mComponentName + msg);
        }
    }

    @Override
    public void debugf(String msg, Object... params) {
        if (shouldWriteToLog(Log.DEBUG)) {
            // The component name becomes part of the format string, so a '%' in it would be read
            // as a format specifier by String.format.
            Crashlytics.log(Log.DEBUG, TAG, String.format(mComponentName + msg, params));
        }
    }

    @Override
    public void debug(String msg, Throwable ex) {
        if (shouldWriteToLog(Log.DEBUG)) {
            Crashlytics.log(Log.DEBUG, TAG, mComponentName + msg);
            // The message breadcrumb is written first and the exception is recorded after it; the
            // two are related only by this order.
            Crashlytics.logException(ex);
        }
    }

    @Override
    public void debug(Throwable e) {
        if (shouldWriteToLog(Log.DEBUG)) {
            // Records only the exception, with no accompanying message line.
            Crashlytics.logException(e);
        }
    }

    @Override
    public void info(String msg) {
        if (shouldWriteToLog(Log.INFO)) {
            Crashlytics.log(Log.INFO, TAG, mComponentName + msg);
        }
    }

    @Override
    public void infof(String msg, Object... params) {
        if (shouldWriteToLog(Log.INFO)) {
            Crashlytics.log(Log.INFO, TAG, String.format(mComponentName + msg, params));
        }
    }

    @Override
    public void info(String msg, Throwable ex) {
        if (shouldWriteToLog(Log.INFO)) {
            Crashlytics.log(Log.INFO, TAG, mComponentName + msg);
            Crashlytics.logException(ex);
        }
    }

    @Override
    public void info(Throwable e) {
        if (shouldWriteToLog(Log.INFO)) {
            Crashlytics.logException(e);
        }
    }

    @Override
    public void warn(String msg) {
        if (shouldWriteToLog(Log.WARN)) {
            Crashlytics.log(Log.WARN, TAG, mComponentName + msg);
        }
    }

    @Override
    public void warnf(String msg, Object... params) {
        if (shouldWriteToLog(Log.WARN)) {
            Crashlytics.log(Log.WARN, TAG, String.format(mComponentName + msg, params));
        }
    }

    @Override
    public void warn(String msg, Throwable ex) {
        if (shouldWriteToLog(Log.WARN)) {
            Crashlytics.log(Log.WARN, TAG, mComponentName + msg);
            Crashlytics.logException(ex);
        }
    }

    @Override
    public void warn(Throwable e) {
        if (shouldWriteToLog(Log.WARN)) {
            Crashlytics.logException(e);
        }
    }

    @Override
    public void error(String msg) {
        if (shouldWriteToLog(Log.ERROR)) {
            Crashlytics.log(Log.ERROR, TAG, mComponentName + msg);
        }
    }

    @Override
    public void errorf(String msg, Object... params) {
        if (shouldWriteToLog(Log.ERROR)) {
            Crashlytics.log(Log.ERROR, TAG, String.format(mComponentName + msg, params));
        }
    }

    @Override
    public void error(String msg, Throwable ex) {
        if (shouldWriteToLog(Log.ERROR)) {
            Crashlytics.log(Log.ERROR, TAG, mComponentName + msg);
            Crashlytics.logException(ex);
        }
    }

    @Override
    public void error(Throwable e) {
        if (shouldWriteToLog(Log.ERROR)) {
            Crashlytics.logException(e);
        }
    }

    @Override
    public void wtf(Throwable e) {
        // No level check is made here, so these throwables reach Crashlytics whatever level was
        // configured.
        Crashlytics.logException(e);
    }
}
