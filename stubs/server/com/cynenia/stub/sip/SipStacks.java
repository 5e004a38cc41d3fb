package com.cynenia.stub.sip;

// Shared by the SIP stand-ins, the provider's SIP server (SipServer) and the phone's stand-in for the
// native pjsipjni (com.cynenia.host.SipPhone): JAIN-SIP set-up, digest, SDP and the custom headers
// the two sides agree on.

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

import javax.sip.SipFactory;
import javax.sip.SipStack;
import javax.sip.header.ExtensionHeader;
import javax.sip.header.Header;
import javax.sip.message.Message;

public final class SipStacks {
    /** Outgoing: "&lt;caller's number&gt;,&lt;dialled number&gt;"; incoming: "&lt;called number&gt;,&lt;caller's number&gt;". */
    public static final String X_PSTN = "X-PSTN";
    /** Pricing of a call, "rate=..;balance=..;currency=..[;freecall=yes]", in 18x/2xx responses, INFO and the answer to BYE. */
    public static final String CALL_DETAILS = "X-Call-Details";
    /** The phone's push (GCM) registration id, on REGISTER. */
    public static final String PUSH_TOKEN = "X-Push-Token";
    public static final String X_EMAIL = "X-Email";
    public static final String CALLER_ID_NUMBER = "X-Caller-Id-Number", CALLER_ID_COUNTRY = "X-Caller-Id-Country";

    private static final AtomicInteger STACKS = new AtomicInteger();

    private SipStacks() {
    }

    public static SipFactory factory() {
        SipFactory f = SipFactory.getInstance();
        f.setPathName("gov.nist");
        return f;
    }

    /**
     * A new stack. Its classes are loaded by javax.sip's class loader, so the logger is named, not
     * referenced (JAIN-SIP's default logger needs log4j).
     */
    public static SipStack create(String name) throws Exception {
        Properties p = new Properties();
        p.setProperty("javax.sip.STACK_NAME", name + "-" + STACKS.incrementAndGet());
        p.setProperty("gov.nist.javax.sip.STACK_LOGGER", "com.cynenia.stub.sip.SipStackLog");
        return factory().createSipStack(p);
    }

    /** A header's value, "" when absent. */
    public static String header(Message m, String name) {
        Header h = m.getHeader(name);
        if (h == null) return "";
        if (h instanceof ExtensionHeader) return ((ExtensionHeader) h).getValue().trim();
        String s = h.toString();
        return s.substring(s.indexOf(':') + 1).trim();
    }

    public static String content(Message m) {
        byte[] b = m.getRawContent();
        return b == null ? "" : new String(b, StandardCharsets.UTF_8);
    }

    public static String md5(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)))
                sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** RFC 2617 digest response; qop null or "auth". */
    public static String digest(String user, String realm, String password, String method, String uri,
                                String nonce, String nc, String cnonce, String qop) {
        String ha1 = md5(user + ":" + realm + ":" + password), ha2 = md5(method + ":" + uri);
        return qop == null ? md5(ha1 + ":" + nonce + ":" + ha2)
                : md5(ha1 + ":" + nonce + ":" + nc + ":" + cnonce + ":" + qop + ":" + ha2);
    }

    /** An audio offer or answer on 127.0.0.1: PCMU, PCMA and telephone-event. */
    public static String sdp(long session, int port, int ptime, String direction) {
        return "v=0\r\no=- " + session + " " + System.currentTimeMillis() / 1000 + " IN IP4 127.0.0.1\r\ns=-\r\n"
                + "c=IN IP4 127.0.0.1\r\nt=0 0\r\nm=audio " + port + " RTP/AVP 0 8 101\r\n"
                + "a=rtpmap:0 PCMU/8000\r\na=rtpmap:8 PCMA/8000\r\na=rtpmap:101 telephone-event/8000\r\n"
                + "a=fmtp:101 0-15\r\na=ptime:" + ptime + "\r\na=" + direction + "\r\n";
    }

    /** The media direction of an SDP body (sendrecv when it names none). */
    public static String direction(String sdp) {
        for (String d : new String[] {"sendonly", "recvonly", "inactive"})
            if (sdp.contains("a=" + d)) return d;
        return "sendrecv";
    }

    /** The direction that answers an offer. */
    public static String answer(String offerDirection) {
        switch (offerDirection) {
            case "sendonly": return "recvonly";
            case "recvonly": return "sendonly";
            default: return offerDirection;
        }
    }
}
