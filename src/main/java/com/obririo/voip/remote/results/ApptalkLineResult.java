/*
 * Holds a lines reply: the remaining top-level settings, each line's values keyed by alias, and
 * the raw body's hash. Both maps are stored as given, and the getters return those same instances.
 */
package com.obririo.voip.remote.results;

import java.util.Map;

public class ApptalkLineResult extends ApptalkResult {
	private Map<String, String> parameters;
	private Map<String, Map<String, String>> lines;
	private long hash;
	
	public ApptalkLineResult(String resultCode, String resultMessage, Map<String, String> parameters, Map<String, Map<String, String>> lines, long hash) {
		super(resultCode, resultMessage);
		
		this.parameters = parameters;
		this.lines = lines;
		this.hash = hash;
	}

	public Map<String, String> getParameters() {
		return parameters;
	}

	public Map<String, Map<String, String>> getLines() {
		return lines;
	}

	public long getHash() {
		return hash;
	}    
}
