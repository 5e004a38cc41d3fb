/*
 * Result of registering a private number: it keeps the returned record as an unparsed string next
 * to the result code and message, exposed by getPrivateNumberRecord.
 */
package com.cynenia.phone.remote.results;

import com.obririo.voip.remote.results.ApptalkResult;

public class RegisterPrivateNumberResult extends ApptalkResult {

    private String mPrivateNumberRecord;

    public RegisterPrivateNumberResult(String privateNumberRecord, String resultCode, String resultMessage) {
        super(resultCode, resultMessage);
        mPrivateNumberRecord = privateNumberRecord;
    }

    public String getPrivateNumberRecord() {
        return mPrivateNumberRecord;
    }
}
