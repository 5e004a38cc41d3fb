/*
 * Holds the messaging account and XMPP connection settings and moves them to and from Android
 * SharedPreferences. loadFromLocalStorage reads each setting under its key constant and uses the
 * built-in default when a key is absent. It then builds an instance through the full constructor.
 * saveToLocalStorage writes the same keys back and commits them synchronously. The key constants
 * are public so other code can address the same entries, while the defaults stay private. The
 * shorter constructor records the current time as the latest server access timestamp.
 */
package com.obririo.voip.xmpp;

import android.content.SharedPreferences;

public class MessagingConfiguration
{
    /**
     * Preference key for the latest server access time; loadFromLocalStorage reads it with 0 when
     * absent, and the shorter constructor fills it from System.currentTimeMillis.
     */
    public static final String LATEST_SERVER_ACCESS_TIMESTAMP = "com.firetalk.LATEST_SERVER_ACCESS_TIMESTAMP";

    public static final String MESSAGING_USER_ID = "MessagingUserId";
    public static final String MESSAGING_USER_NAME = "MessagingUserName";
    private static final String MESSAGING_USER_NAME_DEFAULT_VALUE = "";
    public static final String MESSAGING_PASSWORD = "MessagingPassword";
    private static final String MESSAGING_PASSWORD_DEFAULT_VALUE = "";
    public static final String MESSAGING_TYPE = "MessagingType";
    private static final String MESSAGING_TYPE_DEFAULT_VALUE = "";

    /**
     * Account defaults are empty strings, so a missing key loads as "" and not null. The XMPP
     * defaults below supply a host, domains, an auth method and the standard XMPP client port
     * 5222.
     */
    private static final String MESSAGING_USER_ID_DEFAULT_VALUE = "";
    private static final String XMPP_USER_DOMAIN_DEFAULT_VALUE = "chat.example";
    private static final String XMPP_AUTH_DOMAIN_DEFAULT_VALUE = "im1.messaging.example";
    private static final String XMPP_SERVER_DOMAIN_DEFAULT_VALUE = "chat.example";
    private static final String XMPP_IM_SERVER_DEFAULT_VALUE = "im1.messaging.example";
    private static final String XMPP_AUTH_METHOD_DEFAULT_VALUE = "SASL/DIGEST-MD5";
    private static final boolean XMPP_USE_COMPRESSION_DEFAULT_VALUE = false;
    private static final boolean XMPP_FIREWALL_AUTODETECT_DEFAULT_VALUE = false;
    private static final int XMPP_IM_PORT_DEFAULT_VALUE = 5222;

    /**
     * Keys for the XMPP settings, shared by loadFromLocalStorage and saveToLocalStorage so a save
     * followed by a load finds the same entries.
     */
    public static final String XMPP_IM_PORT = "XmppImPort";
    public static final String XMPP_IM_SERVER = "XmppImServer";
    public static final String XMPP_AUTH_METHOD = "XmppAuthMethod";
    public static final String XMPP_AUTH_DOMAIN = "XmppAuthDomain";
    public static final String XMPP_SERVER_DOMAIN = "XmppServerDomain";
    public static final String XMPP_USER_DOMAIN = "XmppUserDomain";
    public static final String XMPP_FIREWALL_AUTODETECT = "XmppFirewallAutodetect";
    public static final String XMPP_USE_COMPRESSION = "XmppUseCompression";
    /**
     * Key for the configuration hash; a missing entry loads as -1.
     */
    public static final String XMPP_HASH = "XmppHash";


    private String mType;
    private String mUserId;
    private String mUserName;
    private String mUserPassword;
    private String mXmppAuthMethods;
    private String mXmppImServer;
    /**
     * Boxed, so saveToLocalStorage unboxes it when it calls putInt; it must not be null at that
     * point.
     */
    private Integer mXmppImPort;
    private String mXmppAuthDomain;
    private String mXmppServerDomain;
    private String mXmppUserDomain;
    /**
     * Stored boxed, but the full constructor is the only place they are assigned, and it takes
     * primitive booleans, so these fields are never null.
     */
    private Boolean mXmppFirewallAutoDetect;
    private Boolean mXmppUseCompression;
    private long mLatestServerAccessTimestamp;

    /**
     * Unboxes both Boolean flags, so neither may be null. It stamps the current wall-clock time in
     * milliseconds as the latest server access timestamp, then delegates to the full constructor.
     */
    public MessagingConfiguration( String type, String userId, String userName, String userPassword,
                                   String xmppAuthMethods, String imServer, Integer imPort, String authDomain,
                                   String serverDomain, String userDomain, Boolean firewallAutoDetect, Boolean useCompression, long hash ) {
        this(type, userId, userName, userPassword, xmppAuthMethods, imServer, imPort, authDomain, serverDomain, userDomain,
                firewallAutoDetect.booleanValue(), useCompression.booleanValue(), System.currentTimeMillis(), hash );
    }

    /**
     * Copies every value as given, with no checks. loadFromLocalStorage calls it after defaults
     * have already replaced any absent preferences.
     */
    public MessagingConfiguration(
            String type, String messagingUserId, String userName, String password, String xmppAuthMethods,
            String xmppIMServer, Integer xmppIMPort, String xmppAuthDomain, String xmppServerDomain,
            String xmppUserDomain, boolean xmppFirewallAutoDetect, boolean xmppUseCompression, long latestServerAccessTimestamp, long hash)
    {
        mType = type;
        mUserId = messagingUserId;
        mUserName = userName;
        mUserPassword = password;
        mXmppAuthMethods = xmppAuthMethods;
        mXmppImServer = xmppIMServer;
        mXmppImPort = xmppIMPort;
        mXmppAuthDomain = xmppAuthDomain;
        mXmppServerDomain = xmppServerDomain;
        mXmppUserDomain = xmppUserDomain;
        mXmppFirewallAutoDetect = xmppFirewallAutoDetect;
        mXmppUseCompression = xmppUseCompression;
        mLatestServerAccessTimestamp = latestServerAccessTimestamp;
        mXmppHash = hash;
    }

    public String getType() {
        return mType;
    }

    public String getUserId() {
        return mUserId;
    }

    public String getUserName() {
        return mUserName;
    }

    public String getPassword() {
        return mUserPassword;
    }

    public String getXmppAuthMethods() {
        return mXmppAuthMethods;
    }

    public String getXmppIMServer() {
        return mXmppImServer;
    }

    public Integer getXmppIMPort() {
        return mXmppImPort;
    }

    public String getXmppAuthDomain() {
        return mXmppAuthDomain;
    }

    public String getXmppServerDomain() {
        return mXmppServerDomain;
    }

    public String getXmppUserDomain() {
        return mXmppUserDomain;
    }

    public Boolean getXmppFirewallAutoDetect() {
        // Returns the stored value when it is true and Boolean.FALSE otherwise; the field is never
        // null, so the result always equals the stored flag.
        return mXmppFirewallAutoDetect.booleanValue() ? mXmppFirewallAutoDetect : Boolean.FALSE;
    }

    public Boolean getXmppUseCompression() {
        // Same pattern as getXmppFirewallAutoDetect, never null.
        return mXmppUseCompression.booleanValue() ? mXmppUseCompression : Boolean.FALSE;
    }

    public long getLatestServerAccessTimestamp() {
        return mLatestServerAccessTimestamp;
    }

    /**
     * Reads each setting with its default, so an empty preferences file gives empty account
     * fields, the default XMPP host, domains and auth method, port 5222, timestamp 0 and hash -1.
     * For example, if only MessagingUserId is stored, the port still comes back as 5222 and the
     * auth method as SASL/DIGEST-MD5. Stored values are taken as they are, with no validation.
     */
    public static MessagingConfiguration loadFromLocalStorage(SharedPreferences messageConfigStorage) {
        final String type = messageConfigStorage.getString(MESSAGING_TYPE, MESSAGING_TYPE_DEFAULT_VALUE);

        final String messagingUserId = messageConfigStorage.getString(MESSAGING_USER_ID, MESSAGING_USER_ID_DEFAULT_VALUE);
        final String userName = messageConfigStorage.getString(MESSAGING_USER_NAME, MESSAGING_USER_NAME_DEFAULT_VALUE);
        final String password = messageConfigStorage.getString(MESSAGING_PASSWORD, MESSAGING_PASSWORD_DEFAULT_VALUE);


        final String xmppAuthMethods = messageConfigStorage.getString(XMPP_AUTH_METHOD, XMPP_AUTH_METHOD_DEFAULT_VALUE);

        final String xmppIMServer = messageConfigStorage.getString(XMPP_IM_SERVER, XMPP_IM_SERVER_DEFAULT_VALUE);

        // getInt returns a primitive, which is boxed into the Integer, so a loaded port is never
        // null.
        final Integer xmppIMPort = messageConfigStorage.getInt(XMPP_IM_PORT, XMPP_IM_PORT_DEFAULT_VALUE);
        final String xmppAuthDomain = messageConfigStorage.getString(XMPP_AUTH_DOMAIN, XMPP_AUTH_DOMAIN_DEFAULT_VALUE);
        final String xmppServerDomain = messageConfigStorage.getString(XMPP_SERVER_DOMAIN, XMPP_SERVER_DOMAIN_DEFAULT_VALUE);
        final String xmppUserDomain = messageConfigStorage.getString(XMPP_USER_DOMAIN, XMPP_USER_DOMAIN_DEFAULT_VALUE);
        final boolean xmppFirewallAutoDetect = messageConfigStorage.getBoolean(XMPP_FIREWALL_AUTODETECT, XMPP_FIREWALL_AUTODETECT_DEFAULT_VALUE);
        final boolean xmppUseCompression = messageConfigStorage.getBoolean(XMPP_USE_COMPRESSION, XMPP_USE_COMPRESSION_DEFAULT_VALUE);
        final long latestServerAccessTimestamp = messageConfigStorage.getLong(LATEST_SERVER_ACCESS_TIMESTAMP, 0L);
        final long hash = messageConfigStorage.getLong(XMPP_HASH, -1L);

        MessagingConfiguration conf = new MessagingConfiguration(type, messagingUserId, userName, password, xmppAuthMethods, xmppIMServer,
                xmppIMPort, xmppAuthDomain, xmppServerDomain, xmppUserDomain, xmppFirewallAutoDetect, xmppUseCompression,
                latestServerAccessTimestamp, hash );

        return conf;
    }

    /**
     * Writes every field under the same keys loadFromLocalStorage reads, so a save followed by a
     * load gives back the same settings. In SharedPreferences, putString with a null value removes
     * the key, so a later load returns that key's default.
     */
    public void saveToLocalStorage( SharedPreferences messageConfigStorage ) {
        SharedPreferences.Editor editor = messageConfigStorage.edit();
        editor.putString(MESSAGING_TYPE, mType);
        editor.putString(MESSAGING_USER_ID, mUserId);
        editor.putString(MESSAGING_USER_NAME, mUserName);
        editor.putString(MESSAGING_PASSWORD, mUserPassword);
        editor.putString(XMPP_AUTH_METHOD, mXmppAuthMethods);
        editor.putString(XMPP_IM_SERVER, mXmppImServer);
        // A null port throws NullPointerException here while unboxing, before anything is
        // committed.
        editor.putInt(XMPP_IM_PORT, mXmppImPort);
        editor.putString(XMPP_AUTH_DOMAIN, mXmppAuthDomain);
        editor.putString(XMPP_SERVER_DOMAIN, mXmppServerDomain);
        editor.putString(XMPP_USER_DOMAIN, mXmppUserDomain);
        editor.putBoolean(XMPP_FIREWALL_AUTODETECT, mXmppFirewallAutoDetect);
        editor.putBoolean(XMPP_USE_COMPRESSION, mXmppUseCompression);

        editor.putLong(LATEST_SERVER_ACCESS_TIMESTAMP, mLatestServerAccessTimestamp);

        editor.putLong(XMPP_HASH, mXmppHash);
        // commit writes synchronously on the calling thread and returns whether the write
        // succeeded.
        editor.commit();
    }

    /**
     * Shows the password as *** when it is set and as null when unset. It leaves out the user id,
     * timestamp and hash.
     */
    @Override
    public String toString() {
        return "MessagingConfiguration{" +
                "_type='" + mType + '\'' +
                ", userName='" + mUserName + '\'' +
                ", password='" + (mUserPassword == null ? null : "***") + '\'' +
                ", xmppAuthMethods='" + mXmppAuthMethods + '\'' +
                ", xmppImServer='" + mXmppImServer + '\'' +
                ", xmppImPort=" + mXmppImPort +
                ", xmppAuthDomain='" + mXmppAuthDomain + '\'' +
                ", xmppServerDomain='" + mXmppServerDomain + '\'' +
                ", xmppUserDomain='" + mXmppUserDomain + '\'' +
                ", xmppFirewallAutoDetect=" + mXmppFirewallAutoDetect +
                ", xmppUseCompression=" + mXmppUseCompression +
                '}';
    }

    /**
     * Set only by the full constructor and saved under XMPP_HASH; toString does not include it.
     */
    private long mXmppHash;
    public long getHash() {
        return mXmppHash;
    }


}
