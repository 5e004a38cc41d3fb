/*
 * Result carrying only the code and message, for replies with nothing else.
 */
package com.obririo.voip.remote.results;

public class EmptyResult extends ApptalkResult {
	public EmptyResult(String resultCode, String resultMessage) {
		super(resultCode, resultMessage);
	}
}
