/*
 * Holds a balance reply's amount and currency as the unparsed strings read from the response, next
 * to the inherited code and message; fields are final.
 */
package com.obririo.voip.remote.results;

public class GetBalanceResult extends ApptalkResult {
	private final String balance_;
	private final String currency_;

	public GetBalanceResult(String balance, String currency, String resultCode, String resultMessage) {
		super(resultCode, resultMessage);
		
		balance_ = balance;
		currency_ = currency;
	}
	
	public String getBalance() {
		return balance_;
	}
	
	public String getCurrency() {
		return currency_;
	}
}
