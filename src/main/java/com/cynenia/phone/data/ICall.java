/*
 * Read-only view of one call: contact id, start time, duration, user name and both numbers.
 */
package com.cynenia.phone.data;

public interface ICall {
    long getContactId();
    long getStartTime();
    long getDuration();
    String getUserName();
    String getRemoteNumber();
    String getLocalNumber();

}
