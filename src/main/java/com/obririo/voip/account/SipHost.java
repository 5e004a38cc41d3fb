/*
 * Holds a SIP server's host, port and transport and formats them as SIP URIs, with or without a
 * user part.
 */
package com.obririo.voip.account;

public class SipHost
{
    private String host;
    private short port;
    private Transport transport;


    public SipHost(String host,
                   short port,
                   Transport transport)
    {
        this.host = host;
        this.port = port;
        this.transport = transport;
    }


    public String getHost()
    {
        return host;
    }


    public short getPort()
    {
        return port;
    }


    public Transport getTransport()
    {
        return transport;
    }


    public String getUri()
    {
        return "sip:" + host + ":" + port + ";transport=" + transport.getCode();
    }


    /**
     * Example: callerId "100", host h, port 5060 and UDP give "sip:100@h:5060;transport=udp"; a
     * null callerId appears as "null".
     */
    public String getAccountUri(String callerId)
    {
        return "sip:" + callerId + "@" + host + ":" + port + ";transport=" + transport.getCode();
    }


    @Override
    public String toString()
    {
        return "SipHost{" +
               "host='" + host + '\'' +
               ", port=" + port +
               ", transport=" + transport +
               '}';
    }

    public enum Transport
    {
        TCP, UDP;

        /**
         * The lower-cased constant name, used as the transport URI parameter.
         */
        public String getCode()
        {
            return toString().toLowerCase();
        }


        /**
         * Matches case-insensitively by upper-casing; null or any other name, such as "tls", falls
         * back to TCP.
         */
        public static Transport fromString(String str)
        {
            Transport transport;
            if (str == null)
            {
                transport = TCP;
            }
            else
            {
                try
                {
                    transport = Transport.valueOf(str.toUpperCase());
                }
                catch (IllegalArgumentException e)
                {
                    transport = TCP;
                }
            }
            return transport;
        }
    }
}
