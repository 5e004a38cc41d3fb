package com.cynenia.stub.sip;

// Part of the SIP stand-ins (see SipStacks): JAIN-SIP's stack logger. It prints only fatal errors:
// a peer that goes away makes the stack log I/O errors, which the SIP layers above report already.

import gov.nist.core.StackLogger;

import java.util.Properties;

public class SipStackLog implements StackLogger {
    public void logStackTrace() { }
    public void logStackTrace(int traceLevel) { }
    public int getLineCount() { return 0; }
    public void logException(Throwable ex) { }
    public void logDebug(String message) { }
    public void logDebug(String message, Exception ex) { }
    public void logTrace(String message) { }
    public void logFatalError(String message) { System.err.println("SIP stack: " + message); }
    public void logError(String message) { }
    public boolean isLoggingEnabled() { return false; }
    public boolean isLoggingEnabled(int logLevel) { return logLevel <= TRACE_FATAL; }
    public void logError(String message, Exception ex) { }
    public void logWarning(String message) { }
    public void logInfo(String message) { }
    public void disableLogging() { }
    public void enableLogging() { }
    public void setBuildTimeStamp(String buildTimeStamp) { }
    public void setStackProperties(Properties stackProperties) { }
    public String getLoggerName() { return "sip"; }
}
