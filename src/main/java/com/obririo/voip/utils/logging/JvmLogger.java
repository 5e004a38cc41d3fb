/*
 * Sends every logging call to standard output, prefixing each line with the component name kept by
 * Logger, so logging works where the Android log is unavailable. Unlike Logger, no method here
 * checks the minimum level, so every message is printed at every level. The f variants format with
 * the JVM default locale.
 */
package com.obririo.voip.utils.logging;

import com.obririo.voip.utils.Strings;

// All logger calls are redirected to System.out
public class JvmLogger extends Logger {

    /**
     * Starts at the default DEBUG minimum, which the methods here never consult.
     */
    public JvmLogger(String name) {
        super(name);
    }

    @Override
    public void debug(String msg) {
        System.out.println(mComponentName + msg);
    }

    @Override
    public void debugf(String s, Object... objects) {
        System.out.println(mComponentName + String.format(s, objects));
    }

    /**
     * Appends the throwable's stack trace, as text from Strings.getStackTraceString, on the line
     * after the message.
     */
    @Override
    public void debug(String msg, Throwable ex) {
        System.out.println(mComponentName + msg + "\n" + Strings.getStackTraceString(ex));
    }

    /**
     * A throwable with no message yields a null localized message, which concatenation prints as
     * the word null before the trace.
     */
    @Override
    public void debug(Throwable e) {
        debug(e.getLocalizedMessage(), e);
    }

    @Override
    public void info(String msg) {
        System.out.println(mComponentName + msg);
    }

    @Override
    public void infof(String s, Object... objects) {
        System.out.println(mComponentName + String.format(s, objects));
    }

    @Override
    public void info(String msg, Throwable ex) {
        System.out.println(mComponentName + msg + "\n" + Strings.getStackTraceString(ex));
    }

    @Override
    public void info(Throwable e) {
        info(e.getLocalizedMessage(), e);
    }

    @Override
    public void warn(String msg) {
        System.out.println(mComponentName + msg);
    }

    @Override
    public void warnf(String s, Object... objects) {
        System.out.println(mComponentName + String.format(s, objects));
    }

    @Override
    public void warn(String msg, Throwable ex) {
        System.out.println(mComponentName + msg + "\n" + Strings.getStackTraceString(ex));
    }

    @Override
    public void warn(Throwable e) {
        warn(e.getLocalizedMessage(), e);
    }

    @Override
    public void error(String msg) {
        System.out.println(mComponentName + msg);
    }

    @Override
    public void errorf(String s, Object... objects) {
        System.out.println(mComponentName + String.format(s, objects));
    }

    @Override
    public void error(String msg, Throwable ex) {
        System.out.println(mComponentName + msg + "\n" + Strings.getStackTraceString(ex));
    }

    @Override
    public void error(Throwable e) {
        error(e.getLocalizedMessage(), e);
    }

    /**
     * Prints only the stack trace, without the component prefix.
     */
    @Override
    public void wtf(Throwable e) {
        System.out.println(Strings.getStackTraceString(e));
    }
}
