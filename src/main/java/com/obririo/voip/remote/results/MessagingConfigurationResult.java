/*
 * Holds the messaging (XMPP) connection settings from a configuration reply, converting the port
 * to an int and the two flag strings to booleans. Two constructors fill the same fields. One takes
 * each value as a separate string and parses the port strictly. The other looks values up by key
 * in a map, as built by ResponseParser, and falls back on a default port. Fields are set only in
 * the constructors and exposed through getters.
 */
package com.obririo.voip.remote.results;

import java.util.Map;

public class MessagingConfigurationResult extends ApptalkResult {
	/**
	 * Keys looked up in the params map; they must match the response element names exactly, case
	 * included, or the field stays null or false.
	 */
	private static final String TYPE = "type";
	private static final String FIRETALK_ID = "firetalkID";
	private static final String USER_NAME = "userName";
	private static final String PASSWORD = "password";
	private static final String XMPP_AUTH_METHOD = "xmpp_authMethods";
	private static final String XMPP_IM_SERVER = "xmpp_IMServer";
	private static final String XMPP_IM_PORT = "xmpp_IMPort";
	private static final String XMPP_AUTH_DOMAIN = "xmpp_authDomain";
	private static final String XMPP_SERVER_DOMAIN = "xmpp_serverDomain";
	private static final String XMPP_USER_DOMAIN = "xmpp_userDomain";
	private static final String XMPP_FIREWALL_DETECT = "xmpp_firewallAutoDetect";
	private static final String XMPP_USE_COMPRESSION = "xmpp_useCompression";

	private String type;
	private String firetalkId;
	private String username;
	private String password;
	private String xmppAuthMethods;
	private String xmppImServer;
	private int xmppImPort;
	private String xmppAuthDomain;
	private String xmppServerDomain;
	private String xmppUserDomain;
	private boolean xmppFirewallAutoDetect;
	private boolean xmppUseCompression;
	private long hash;

	/**
	 * Strict form: hash stays 0, and a port that is null or not a decimal integer makes
	 * Integer.parseInt throw NumberFormatException out of the constructor.
	 */
	public MessagingConfigurationResult(String resultCode, String resultMessage, 
			String type, String firetalkID, String userName, String password,
			String authMethods, String xmppServer, String xmppPort, String xmppAuthDomain,
			String xmppServerDomain, String xmppUserDomain, String xmppFirewallAutoDetect,
			String xmppUseCompression) {
		super(resultCode, resultMessage);
		
		this.type = type;
		this.firetalkId = firetalkID;
		this.username = userName;
		this.password = password;
		this.xmppAuthMethods = authMethods;
		this.xmppImServer = xmppServer;
		this.xmppImPort = Integer.parseInt(xmppPort);
		this.xmppAuthDomain = xmppAuthDomain;
		this.xmppServerDomain = xmppServerDomain;
		this.xmppUserDomain = xmppUserDomain;
		// Boolean.parseBoolean gives true only for "true" in any letter case: "TRUE" gives true,
		// while "yes", "1" or null give false.
		this.xmppFirewallAutoDetect = Boolean.parseBoolean(xmppFirewallAutoDetect);
		this.xmppUseCompression = Boolean.parseBoolean(xmppUseCompression);
	}

	/**
	 * Map form used by ResponseParser; a key absent from params leaves its string field null
	 * rather than failing.
	 */
	public MessagingConfigurationResult(String resultCode, String resultMessage, Map<String, String> params, long hash) {
		super(resultCode, resultMessage);
		
		this.hash = hash;
		this.type = params.get(TYPE);
		this.firetalkId = params.get(FIRETALK_ID);
		this.username = params.get(USER_NAME);
		this.password = params.get(PASSWORD);
		this.xmppAuthMethods = params.get(XMPP_AUTH_METHOD);
		this.xmppImServer = params.get(XMPP_IM_SERVER);
		
		try {
			// Integer.parseInt(null) also throws NumberFormatException, so a missing port key
			// lands in the catch just as a value such as "abc" does.
			this.xmppImPort = Integer.parseInt(params.get(XMPP_IM_PORT));
		} catch (NumberFormatException e) {
			// Fallback port; for example, "5223" parses to 5223, while "" or "port" end up as
			// 5222.
			this.xmppImPort = 5222;
		}
		
		this.xmppAuthDomain = params.get(XMPP_AUTH_DOMAIN);
		this.xmppServerDomain = params.get(XMPP_SERVER_DOMAIN);
		this.xmppUserDomain = params.get(XMPP_USER_DOMAIN);
		// Missing flag keys parse as false, so both settings default to off.
		this.xmppFirewallAutoDetect = Boolean.parseBoolean(params.get(XMPP_FIREWALL_DETECT));
		this.xmppUseCompression = Boolean.parseBoolean(params.get(XMPP_USE_COMPRESSION));
	}

	public String getType() {
		return type;
	}

	public String getFiretalkID() {
		return firetalkId;
	}

	public String getUserName() {
		return username;
	}

	public String getPassword() {
		return password;
	}

	public String getXmppAuthMethods() {
		return xmppAuthMethods;
	}

	public String getXmppIMServer() {
		return xmppImServer;
	}

	public int getXmppIMPort() {
		return xmppImPort;
	}

	public String getXmppAuthDomain() {
		return xmppAuthDomain;
	}

	public String getXmppServerDomain() {
		return xmppServerDomain;
	}

	public String getXmppUserDomain() {
		return xmppUserDomain;
	}

	public boolean getXmppFirewallAutoDetect() {
		return xmppFirewallAutoDetect;
	}

	public boolean getXmppUseCompression() {
		return xmppUseCompression;
	}

	public long getHash() {
		return hash;
	}
}
