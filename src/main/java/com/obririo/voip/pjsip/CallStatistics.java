package com.obririo.voip.pjsip;

/**
 * Statistics of one call, filled in by the native pjsipGetCallStatistics.
 */
public class CallStatistics {
	/**
	 * Time since the call was confirmed, 0 while it is not.
	 */
	public long durationMillis;
}
