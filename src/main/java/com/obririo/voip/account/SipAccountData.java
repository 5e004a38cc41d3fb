/*
 * Turns a flat string map of account settings and a map of per-line string maps into typed values.
 * The constructor derives the SIP host, the DTMF order and both codec orders once. Most other
 * getters read the map on each call and pass a default when a key is absent, and the STUN address
 * is built on first request and then cached. Lines keep the order of the incoming map and are
 * exposed read-only, and the hash is stored as given so that loads can be compared.
 */
package com.obririo.voip.account;

import com.obririo.voip.utils.Numbers;
import com.obririo.voip.utils.Strings;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class SipAccountData
{
    /**
     * Keys into values; the provider stores these same keys, so renaming one stops saved data from
     * being read under it.
     */
    private static final String PASSWORD = "password";
    private static final String USERNAME = "username";
    private static final String HOST = "host";
    private static final String PORT = "port";
    private static final String USER_CALLER_ID = "userCallerId";
    private static final String TITLE = "title";
    private static final String EXPIRES = "expires";
    private static final String TRANSPORT = "transport";
    private static final String RTP_PORT_RANGE_START = "rtpPortRangeStart";
    private static final String RTP_PORT_RANGE_END = "rtpPortRangeEnd";
    private static final String DTMF_ORDER = "dtmfOrder";
    private static final String CODEC_ORDER = "codecOrder";
    private static final String CODEC_ORDER_3G = "codecOrder3G";
    private static final String PTIME = "ptime";
    private static final String PTIME_3G = "ptime3G";
    private static final String STUN = "STUN";
    private static final String STUN_PORT = "STUNPort";

    private static final String LINE_ALIAS = "alias";
    private static final String LINE_CALLER_ID_NAME = "CallerIdName";
    private static final String LINE_CALLER_ID_NUMBER = "CallerIdNumber";

    /**
     * Name-to-code table for DTMF methods, filled once by the static block and only read
     * afterwards.
     */
    private static final Map<String, Integer> DTMF_METHOD_CODES = new HashMap<String, Integer>();

    static
    {
        DTMF_METHOD_CODES.put("info", 0);
        DTMF_METHOD_CODES.put("rfc2833", 1);
        DTMF_METHOD_CODES.put("audio", 2);
    }


    /**
     * Held by reference, not copied, so later changes to the caller's map show through the getters
     * that read it.
     */
    protected Map<String, String> values;
    protected SipHost host;
    protected int[] dtmfMethodsOrder;
    protected int[] codecOrder;
    protected int[] codecOrder3G;
    protected Map<String, Line> lines;
    protected String stunServer;
    protected long hash;


    /**
     * values must be assigned first, since every parse step below reads through getString. A
     * missing port passes 5060 as the default, and a missing or unknown transport becomes TCP.
     */
    public SipAccountData(Map<String, String> values,
                          Map<String, Map<String, String>> lines,
                          long hash)
    {
        this.values = values;
        String transport = getString(TRANSPORT);
        this.host = new SipHost(getString(HOST),
                                getShort(PORT, (short) 5060),
                                SipHost.Transport.fromString(transport));
        parseDtmfMethods();

        codecOrder = Numbers.parseIntArray(getString(CODEC_ORDER, null));
        codecOrder3G = Numbers.parseIntArray(getString(CODEC_ORDER_3G, null));

        Map<String, Line> linesMap = new LinkedHashMap<String, Line>();
        for (Map.Entry<String, Map<String, String>> entry : lines.entrySet())
        {
            linesMap.put(entry.getKey(), new Line(entry.getValue()));
        }
        this.lines = Collections.unmodifiableMap(linesMap);
        this.hash = hash;
    }


    /**
     * Splits on commas and looks each piece up by exact match, with no trimming or case folding.
     * The array gets one slot per piece, and a piece not in the table leaves its slot at 0, the
     * code used for info. Example: an absent key gives "rfc2833" and so [1]; "audio,rfc2833" gives
     * [2, 1]; "audio, rfc2833" gives [2, 0], because " rfc2833" with its space does not match.
     */
    private void parseDtmfMethods()
    {
        String dtmfMethodStr = getString(DTMF_ORDER,
                                         "rfc2833");
        String[] orders = dtmfMethodStr.split(",");
        dtmfMethodsOrder = new int[orders.length];
        for (int i = 0; i < orders.length; i++)
        {
            String order = orders[i];
            Integer orderCode = DTMF_METHOD_CODES.get(order);
            if (orderCode != null)
            {
                dtmfMethodsOrder[i] = orderCode;
            }
        }
    }


    public String getUsername()
    {
        return getString(USERNAME);
    }


    public String getPassword()
    {
        return getString(PASSWORD);
    }


    public String getCallerId()
    {
        return getString(USER_CALLER_ID);
    }


    public String getTitle()
    {
        return getString(TITLE);
    }


    public int getExpires()
    {
        return getInt(EXPIRES, -1);
    }


    /**
     * Uses userCallerId as the user part; when that key is absent, string concatenation puts the
     * text "null" there.
     */
    public String getAccountUri()
    {
        return getHost().getAccountUri(getCallerId());
    }


    public String getAccountUri(String targetNumber)
    {
        return getHost().getAccountUri(targetNumber);
    }


    public SipHost getHost()
    {
        return host;
    }


    public int getRtpPortRangeStart()
    {
        return getInt(RTP_PORT_RANGE_START, -1);
    }


    public int getRtpPortRangeEnd()
    {
        return getInt(RTP_PORT_RANGE_END, -1);
    }


    public Map<String, String> getValues()
    {
        return Collections.unmodifiableMap(values);
    }


    /**
     * Returns the internal array itself, so writes by a caller change this object's order.
     */
    public int[] getDtmfMethodsOrder()
    {
        return dtmfMethodsOrder;
    }


    public int[] getCodecOrder()
    {
        return codecOrder;
    }


    public int[] getCodecOrder3G()
    {
        return codecOrder3G;
    }


    public int getPtime()
    {
        return getInt(PTIME, 0);
    }


    public int getPtime3G()
    {
        return getInt(PTIME_3G, 0);
    }


    /**
     * Built once and cached, including an empty result, so later changes to values are not seen.
     * Example: STUN " a " and STUNPort "3478" give "a:3478"; a blank port gives "a"; a blank host
     * gives "" whatever the port.
     */
    public String getStunServer()
    {
        if (stunServer == null)
        {
            String host = getString(STUN, "").trim();
            String port = getString(STUN_PORT, "").trim();
            if (Strings.isEmpty(host))
            {
                stunServer = "";
            }
            else
            {
                if (Strings.isEmpty(port))
                {
                    stunServer = host;
                }
                else
                {
                    stunServer = host + ":" + port;
                }
            }
        }
        return stunServer;
    }


    public Map<String, Line> getLines()
    {
        return Collections.unmodifiableMap(lines);
    }


    /**
     * Returns the default only when the key is missing or mapped to null; an empty string is
     * returned as is.
     */
    protected String getString(String key,
                               String defaultValue)
    {
        String result = values.get(key);
        return result != null ? result : defaultValue;
    }


    protected String getString(String key)
    {
        return values.get(key);
    }


    protected int getInt(String key,
                         int defaultValue)
    {
        return Numbers.parseInt(getString(key),
                                defaultValue);
    }


    protected short getShort(String key,
                             short defaultValue)
    {
        return Numbers.parseShort(getString(key),
                                  defaultValue);
    }


    protected long getHash()
    {
        return hash;
    }

    /**
     * Its constructor is private, so only SipAccountData creates lines; the map is held without
     * copying.
     */
    public static class Line
    {
        private Map<String, String> values;


        private Line(Map<String, String> values)
        {
            this.values = values;
        }


        public String getCallerIdName()
        {
            return values.get(LINE_CALLER_ID_NAME);
        }


        public String getCallerIdNumber()
        {
            return values.get(LINE_CALLER_ID_NUMBER);
        }


        public String getAlias()
        {
            return values.get(LINE_ALIAS);
        }


        public String getValue(String key)
        {
            return values.get(key);
        }


        /**
         * Uses containsKey, so a key present with a null value returns null rather than the
         * default, unlike getString in the outer class.
         */
        public String getValue(String key,
                               String defaultValue)
        {
            return values.containsKey(key) ? values.get(key) : defaultValue;
        }


        public Map<String, String> getValues()
        {
            return Collections.unmodifiableMap(values);
        }
    }
}
