package com.obririo.voip.pjsip;

/**
 * Pricing of one call as the SIP server reports it, see PjsipUtils.parseCallDetails. balance is
 * NaN when the details carried none.
 */
public class CallDetails {
	public final double rate;
	public final double balance;
	public final String currency;
	public final boolean isFreeCall;

	public CallDetails(double rate, double balance, String currency, boolean isFreeCall) {
		this.rate = rate;
		this.balance = balance;
		this.currency = currency;
		this.isFreeCall = isFreeCall;
	}
}
