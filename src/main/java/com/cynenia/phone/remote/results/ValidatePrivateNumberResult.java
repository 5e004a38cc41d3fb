/*
 * Result of validating a private number: it holds the validation identifier string alongside the
 * result code and message, and getValidationIdentifier returns it unchanged.
 */
package com.cynenia.phone.remote.results;

import com.obririo.voip.remote.results.ApptalkResult;

public class ValidatePrivateNumberResult extends ApptalkResult {

    private final String mValidationIdentifier;

    public ValidatePrivateNumberResult(String validationIdentifier, String resultCode, String resultMessage) {
        super(resultCode, resultMessage);
        mValidationIdentifier = validationIdentifier;
    }

    public String getValidationIdentifier() {
        return mValidationIdentifier;
    }
}
