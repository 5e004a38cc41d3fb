/*
 * Parses call details text made of key=value pairs separated by semicolons into a CallDetails.
 * Only rate, balance, currency and freecall are read; other keys are skipped.
 */
package com.obririo.voip.pjsip;

public class PjsipUtils {
	private static final String PARAM_BALANCE = "balance";
	private static final String PARAM_RATE = "rate";
	private static final String PARAM_CURRENCY = "currency";
	private static final String PARAM_FREECALL = "freecall";

	public static CallDetails parseCallDetails(String callDetailsStr) {
		double rate = 0;
		double balance = Double.NaN;
		String currency = null;
		boolean isFreeCall = false;

		// Example: "rate=0.05;balance=12.5;freecall=yes" gives rate 0.05, balance 12.5 and
		// isFreeCall true. A pair that does not split into exactly two parts, such as "rate=" or
		// "a=b=c", gets value null. A null rate resets to 0 and a null balance resets to NaN. An
		// unparsable number keeps the earlier value, and later duplicate keys overwrite earlier
		// ones.
		for (String str : callDetailsStr.split(";")) {
			String[] values = str.split("=");
			String key = values[0];
			String value = values.length == 2 ? values[1] : null;

			if (PARAM_RATE.equals(key)) {
				if (value != null) {
					try {
						rate = Double.parseDouble(value);
					} catch (NumberFormatException e) {
						//ignore
					}
				} else
					rate = 0;
			} else if (PARAM_BALANCE.equals(key)) {
				if (value != null) {
					try {
						balance = Double.parseDouble(value);
					} catch (NumberFormatException e) {
						//ignore
					}
				} else
					balance = Double.NaN;
			} else if (PARAM_CURRENCY.equals(key)) {
				currency = value;
			} else if (PARAM_FREECALL.equals(key)) {
				// Only the exact lowercase value "yes" sets true; anything else, including null,
				// sets false.
				isFreeCall = "yes".equals(value);
			}
		}
		return new CallDetails(rate, balance, currency, isFreeCall);
	}
}
