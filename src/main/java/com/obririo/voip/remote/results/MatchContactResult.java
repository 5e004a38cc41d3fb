/*
 * Holds the contact list as JSON text, where the parser substitutes an empty contacts array when
 * none came back, plus the reply's timestamp string.
 */
package com.obririo.voip.remote.results;

public class MatchContactResult extends ApptalkResult {
	private String contactList;
	private String timestamp;

	public MatchContactResult(String contactList, String timestamp, String resultCode, String resultMessage) {
		super(resultCode, resultMessage);
		
		this.contactList = contactList;
		this.timestamp = timestamp;
	}

	public String getContactList() {
		return contactList;
	}

	public String getTimestamp() {
		return timestamp;
	}    
}
