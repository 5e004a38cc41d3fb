/*
 * Holds a purchase validation's status and message as unparsed strings, alongside the inherited
 * code and message. ResponseParser passes the ValidateMessage value as both validationMessage and
 * resultMessage.
 */
package com.obririo.voip.remote.results;

public class ValidatePurchaseResult extends ApptalkResult {
	private final String validationStatus_;
	private final String validationMessage_;

	public ValidatePurchaseResult(String validationStatus, String validationMessage, String resultCode, String resultMessage) {
		super(resultCode, resultMessage);
		
		validationStatus_ = validationStatus;
		validationMessage_ = validationMessage;
	}

	public String getValidationStatus() {
		return validationStatus_;
	}

	public String getValidationMessage() {
		return validationMessage_;
	}
}
