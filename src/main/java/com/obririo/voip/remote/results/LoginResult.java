/*
 * Holds a login reply: the token, its timestamp string and the actions parsed from the parameters
 * list, keyed by function name, with lookup helpers over that map.
 */
package com.obririo.voip.remote.results;

import com.obririo.voip.remote.LoginAction;

import java.util.Map;

public class LoginResult extends ApptalkResult {
	private String token;
	private String timestamp;
	private Map<String, LoginAction> actions;

	public LoginResult(String token, String resultCode, String resultMessage, String timestamp,  Map<String, LoginAction> actions) {
		super(resultCode, resultMessage);

		this.token = token;
		this.timestamp = timestamp;
		this.actions = actions;
	}

	public String getToken() {
		return token;
	}

	public String getTimestamp() {
		return timestamp;
	}

	public Map<String, LoginAction> getActions() {
		return actions;
	}

	public boolean containsAction(String function) {
		return actions.containsKey(function);
	}
	
	/**
	 * When no action is stored under function, get returns null and this call throws
	 * NullPointerException, so check containsAction first.
	 */
	public String getActionValue(String function) {
		return actions.get(function).getValue();
	}
}
