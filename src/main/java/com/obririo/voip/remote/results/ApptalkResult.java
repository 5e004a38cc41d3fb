package com.obririo.voip.remote.results;

/**
 * Result code and message every backend reply carries. Only the exact code "SUCCESS" counts
 * as success.
 */
public abstract class ApptalkResult {
	public static final String SUCCESS = "SUCCESS";

	private final String resultCode;
	private final String resultMessage;

	public ApptalkResult(String resultCode, String resultMessage) {
		this.resultCode = resultCode;
		this.resultMessage = resultMessage;
	}

	public String getResultCode() {
		return resultCode;
	}

	public String getResultMessage() {
		return resultMessage;
	}

	public boolean isSuccess() {
		return SUCCESS.equals(resultCode);
	}
}
