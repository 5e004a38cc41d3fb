/*
 * Writes component-prefixed messages to the Android log under one shared tag. Any debug, info,
 * warn or error message below the instance's minimum level is dropped. Each level has a plain, a
 * formatted and a throwable-carrying method, and the throwable-only forms reuse the
 * message-plus-throwable ones. wtf bypasses the level check.
 */
package com.obririo.voip.utils.logging;

import android.util.Log;

import java.util.Locale;

public class Logger {

    /**
     * Static and read on every call, so setTag renames the tag for every Logger at once, including
     * ones already created.
     */
    public static String TAG = "PTS.App";

    protected final String mComponentName;

    private int mMinLevel;

    public static void setTag(String newTag) {
        TAG = newTag;
    }

    public Logger(String name) {
        this(name, Log.DEBUG);
    }

    public Logger(String name, int minLevel) {
        // Brackets the name once here, so each message starts with, for example, "[Net] ".
        mComponentName = "[" + name + "] ";
        mMinLevel = minLevel;
    }

    public void setMinLevel(int newLevel) {
        mMinLevel = newLevel;
    }

    public void debug(String msg) {
        if (shouldWriteToLog(Log.DEBUG))
            Log.d(TAG, mComponentName + msg);
    }

    /**
     * Formatting happens only after the level check passes, so suppressed calls never build the
     * string. Locale.US keeps %.1f of 1.5 as 1.5 on every device.
     */
    public void debugf(String s, Object... objects) {
        if (shouldWriteToLog(Log.DEBUG))
            Log.d(TAG, mComponentName + String.format(Locale.US, s, objects));
    }

    public void debug(String msg, Throwable ex) {
        if (shouldWriteToLog(Log.DEBUG))
            Log.d(TAG, mComponentName + msg, ex);
    }

    public void debug(Throwable e) {
        debug(e.getLocalizedMessage(), e);
    }

    public void info(String msg) {
        if (shouldWriteToLog(Log.INFO))
            Log.i(TAG, mComponentName + msg);
    }

    public void infof(String s, Object... objects) {
        if (shouldWriteToLog(Log.INFO))
            Log.i(TAG, mComponentName + String.format(Locale.US, s, objects));
    }

    public void info(String msg, Throwable ex) {
        if (shouldWriteToLog(Log.INFO))
            Log.i(TAG, mComponentName + msg, ex);
    }

    public void info(Throwable e) {
        info(e.getLocalizedMessage(), e);
    }

    public void warn(String msg) {
        if (shouldWriteToLog(Log.WARN))
            Log.w(TAG, mComponentName + msg);
    }

    public void warnf(String s, Object... objects) {
        if (shouldWriteToLog(Log.WARN))
            Log.w(TAG, mComponentName + String.format(Locale.US, s, objects));
    }

    public void warn(String msg, Throwable ex) {
        if (shouldWriteToLog(Log.WARN))
            Log.w(TAG, mComponentName + msg, ex);
    }

    public void warn(Throwable e) {
        warn(e.getLocalizedMessage(), e);
    }

    public void error(String msg) {
        if (shouldWriteToLog(Log.ERROR))
            Log.e(TAG, mComponentName + msg);
    }

    public void errorf(String s, Object... objects) {
        if (shouldWriteToLog(Log.ERROR))
            Log.e(TAG, mComponentName + String.format(Locale.US, s, objects));
    }

    public void error(String msg, Throwable ex) {
        if (shouldWriteToLog(Log.ERROR))
            Log.e(TAG, mComponentName + msg, ex);
    }

    public void error(Throwable e) {
        error(e.getLocalizedMessage(), e);
    }

    public void wtf(Throwable e) {
        Log.wtf(TAG, e);
    }

    /**
     * Compares Android level constants, which rise from VERBOSE to ERROR. With the minimum at
     * WARN, info gives 4 >= 5, which is false, so the message is dropped, while error (6) is kept.
     */
    public boolean shouldWriteToLog(int messageLevel) {
        return messageLevel >= mMinLevel;
    }
}
