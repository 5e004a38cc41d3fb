/*
 * Result of a subscription validation: the validation status and message are public final strings
 * set once in the constructor, kept separate from the result code and message given to
 * ApptalkResult.
 */
package com.cynenia.phone.remote.results;

import com.obririo.voip.remote.results.ApptalkResult;

public class ValidateSubscriptionResult extends ApptalkResult {

    public final String validationStatus;
    public final String validationMessage;

    public ValidateSubscriptionResult(String validationStatus,
                                      String validationMessage,
                                      String resultCode,
                                      String resultMessage) {
        super(resultCode, resultMessage);
        this.validationStatus = validationStatus;
        this.validationMessage = validationMessage;
    }
}
