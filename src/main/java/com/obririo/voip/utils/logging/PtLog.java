/*
 * Static front for logging by tag: each call looks the tag up in one shared LoggerStorage, which
 * creates and caches a Logger on first use, then calls that logger's method of the same name.
 * Configuration calls go to the same storage or to Logger's static tag, so they affect all later
 * calls from every class.
 */
package com.obririo.voip.utils.logging;

public class PtLog {
    /**
     * Single storage for the whole process; every log call here passes through its synchronized
     * lookup.
     */
    private static LoggerStorage sLoggers = new LoggerStorage();

    /**
     * Set custom logger creator. It should be called before any logger creation
     *  to provide everywhere the same logger configuration
     */
    public static void setLoggerFactory(ILoggerFactory factory) {
        // Drops all cached loggers. The minimum level already set is kept and passed to the new
        // factory for each logger it builds.
        sLoggers.setLoggerFactory(factory);
    }

    /**
     * Log only messages whose level >= minLoggingLevel
     * By default min logging level is {@link android.util.Log#DEBUG}
     */
    public static void setMinLogLevel(int minLoggingLevel) {
        sLoggers.setMinLevel(minLoggingLevel);
    }

    /**
     * Override TAG for standard logcat
     */
    public static void setApplicationTag(String appTag) {
        // Takes effect immediately, because Logger reads its static tag on each write.
        Logger.setTag(appTag);
    }

    private static Logger get(String tag) {
        return sLoggers.getLogger(tag);
    }

    /**
     * The tag serves as both the cache key and the bracketed component prefix, so two classes
     * passing the same tag share one Logger.
     */
    public static void debug(String tag, String msg) {
        get(tag).debug(msg);
    }

    public static void debugf(String tag, String s, Object... objects) {
        get(tag).debugf(s, objects);
    }

    public static void debug(String tag, String msg, Throwable ex) {
        get(tag).debug(msg, ex);
    }

    public static void debug(String tag, Throwable e) {
        get(tag).debug(e);
    }

    public static void info(String tag, String msg) {
        get(tag).info(msg);
    }

    public static void infof(String tag, String s, Object... objects) {
        get(tag).infof(s, objects);
    }

    public static void info(String tag, String msg, Throwable ex) {
        get(tag).info(msg, ex);
    }

    public static void info(String tag, Throwable e) {
        get(tag).info(e);
    }

    public static void warn(String tag, String msg) {
        get(tag).warn(msg);
    }

    public static void warnf(String tag, String s, Object... objects) {
        get(tag).warnf(s, objects);
    }

    public static void warn(String tag, String msg, Throwable ex) {
        get(tag).warn(msg, ex);
    }

    public static void warn(String tag, Throwable e) {
        get(tag).warn(e);
    }

    public static void error(String tag, String msg) {
        get(tag).error(msg);
    }

    public static void errorf(String tag, String s, Object... objects) {
        get(tag).errorf(s, objects);
    }

    public static void error(String tag, String msg, Throwable ex) {
        get(tag).error(msg, ex);
    }

    public static void error(String tag, Throwable e) {
        get(tag).error(e);
    }

    public static void wtf(String tag, Throwable e) {
        get(tag).wtf(e);
    }
}
