/*
 * Stands in for the native library pjsipjni behind com.obririo.voip.pjsip.PjsipFacade (a SIP user
 * agent on the phone): the natives that ShadowPjsipFacade hands here, done with JAIN-SIP. No media:
 * the audio device is a stand-in too, so no RTP flows (DTMF goes by SIP INFO only), but the audio
 * callbacks are made. The natives and the stack's events run on one worker thread; the callbacks
 * into the facade run in order on a thread of their own, as the native library's threads would,
 * and a native never waits for them.
 */
package com.cynenia.host;

import com.cynenia.stub.sip.SipStacks;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sip.ClientTransaction;
import javax.sip.Dialog;
import javax.sip.DialogTerminatedEvent;
import javax.sip.IOExceptionEvent;
import javax.sip.ListeningPoint;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.ServerTransaction;
import javax.sip.SipFactory;
import javax.sip.SipListener;
import javax.sip.SipProvider;
import javax.sip.SipStack;
import javax.sip.TimeoutEvent;
import javax.sip.TransactionTerminatedEvent;
import javax.sip.address.Address;
import javax.sip.address.AddressFactory;
import javax.sip.address.URI;
import javax.sip.header.AuthorizationHeader;
import javax.sip.header.CSeqHeader;
import javax.sip.header.CallIdHeader;
import javax.sip.header.ContactHeader;
import javax.sip.header.ExpiresHeader;
import javax.sip.header.FromHeader;
import javax.sip.header.HeaderFactory;
import javax.sip.header.ProxyAuthenticateHeader;
import javax.sip.header.ProxyAuthorizationHeader;
import javax.sip.header.ToHeader;
import javax.sip.header.ViaHeader;
import javax.sip.header.WWWAuthenticateHeader;
import javax.sip.message.Message;
import javax.sip.message.MessageFactory;
import javax.sip.message.Request;
import javax.sip.message.Response;

public class SipPhone implements SipListener {
    private static final Logger LOG = Logger.getLogger("pjsipjni");
    private static final int DEFAULT_EXPIRES = 300, CANCEL_WAIT_SECONDS = 5;
    /** The DTMF methods of PjsipFacade.sendDtmf: 0 SIP INFO, 1 RFC 2833, 2 in-band audio. */
    private static final int DTMF_INFO = 0;
    /** Marks the un-REGISTER of an account going away, whose answer nobody waits for. */
    private static final String GOODBYE = "goodbye";

    private final Object facade;
    private final ScheduledExecutorService worker = executor("pjsip-worker"), callbacks = executor("pjsip-callbacks");

    private SipStack stack;
    private SipProvider provider;
    private AddressFactory af;
    private HeaderFactory hf;
    private MessageFactory mf;
    private String userAgent;
    /**
     * ptime and rtpPort only shape the SDP text, and no socket is opened on rtpPort. pjsip binds
     * its media transports within the RTP port range.
     */
    private int ptime, rtpPort;

    private int accountId = -1, nextAccountId, nextCallId;
    private Address aor, proxy;
    private URI registrar;
    private String transport, user, password, pushToken, contactUri, regTag;
    private int port, expires;
    private long regCseq;
    private int nonceCount;
    private CallIdHeader regCallId;
    /** The registrar's last challenge: later REGISTERs carry credentials for it, as pjsip caches them. */
    private WWWAuthenticateHeader regChallenge;
    private boolean registered;
    private ScheduledFuture<?> refresh;

    private final Map<Integer, Call> calls = new LinkedHashMap<>();
    private boolean audio;

    private static class Call {
        final int id;
        final boolean outgoing;
        final String callId;
        Request request;
        ClientTransaction invite;
        ServerTransaction st;
        Dialog dialog;
        String toTag, remoteSdp = "";
        boolean ringing, answered, confirmed, hungUp, gone, muted;
        long confirmedAt;

        Call(int id, boolean outgoing, String callId) {
            this.id = id;
            this.outgoing = outgoing;
            this.callId = callId;
        }
    }

    /** facade receives the callbacks, by name as the native library finds them. */
    public SipPhone(Object facade) {
        this.facade = facade;
    }

    // ------------------------------------------------------------------ natives

    /** STUN is not needed on 127.0.0.1; 0 and -1 mean the defaults. */
    public boolean start(String userAgent, int ptime, String stunServer, int rtpPortStart, int rtpPortEnd) {
        // stunServer and rtpPortEnd are not used, whereas pjsip would query the STUN server to
        // learn its public address. A second start first ends the earlier stack with
        // destroy(false): the calls are ended and the account is unregistered on the wire, but the
        // facade hears of neither.
        return run(() -> {
            if (stack != null) destroy(false);
            nextAccountId = 0;
            stack = SipStacks.create("pjsip");
            SipFactory f = SipStacks.factory();
            af = f.createAddressFactory();
            hf = f.createHeaderFactory();
            mf = f.createMessageFactory();
            this.userAgent = userAgent;
            this.ptime = ptime > 0 ? ptime : 20;
            rtpPort = rtpPortStart > 0 ? rtpPortStart : 4000;
            return true;
        }, false);
    }

    /** Unregisters, hangs up every call, reports both, and ends the stack. */
    public void stop() {
        run(() -> {
            if (stack != null) destroy(true);
            return null;
        }, null);
    }

    /**
     * keepAliveInterval is for NAT bindings, which 127.0.0.1 doesn't have; registrationTimeout
     * of -1 means the default expiry.
     */
    public int register(String transport, int listeningPort, String accountUri, String sipUri, String username,
                        String password, String proxy, int keepAliveInterval, int registrationTimeout, String pushToken) {
        // keepAliveInterval is not used, and the listening point is always bound on 127.0.0.1.
        // dropAccount removes any earlier account first, so only one account lives at a time, and
        // calls or messages for an older id get -1 or false. pjsip keeps several accounts side by
        // side.
        return run(() -> {
            if (stack == null) return -1;
            dropAccount();
            ListeningPoint lp = stack.createListeningPoint("127.0.0.1", listeningPort, transport);
            provider = stack.createSipProvider(lp);
            provider.addSipListener(this);
            this.transport = transport;
            port = listeningPort;
            aor = af.createAddress(accountUri);
            registrar = af.createURI(sipUri);
            this.proxy = proxy == null || proxy.isEmpty() ? null : af.createAddress(proxy);
            user = username;
            this.password = password;
            this.pushToken = pushToken;
            expires = registrationTimeout > 0 ? registrationTimeout : DEFAULT_EXPIRES;
            contactUri = "sip:" + username + "@127.0.0.1:" + listeningPort + ";transport=" + transport;
            regCallId = provider.getNewCallId();
            regTag = tag();
            regCseq = 0;
            regChallenge = null;
            accountId = nextAccountId++;
            sendRegister(expires);
            return accountId;
        }, -1);
    }

    public boolean setRegistration(int accountId, boolean register, String pushToken) {
        return run(() -> {
            if (accountId != this.accountId) return false;
            this.pushToken = pushToken;
            if (!register && refresh != null) refresh.cancel(false);
            sendRegister(register ? expires : 0);
            return true;
        }, false);
    }

    /** sipHeader holds extra "Name: value" lines. Returns the call id, or -1. */
    public int call(int accountId, String callTarget, String sipHeader, String callerIdName, String callerIdNumber,
                    String callerIdCountry, String xPstnHeader) {
        return run(() -> {
            if (accountId != this.accountId || provider == null) return -1;
            Address to = af.createAddress(callTarget);
            CallIdHeader callId = provider.getNewCallId();
            Call c = new Call(nextCallId++, true, callId.getCallId());
            Request r = request(Request.INVITE, to.getURI(), to, callId, 1, tag(), callerIdName);
            add(r, SipStacks.X_PSTN, xPstnHeader);
            add(r, SipStacks.CALLER_ID_NUMBER, callerIdNumber);
            add(r, SipStacks.CALLER_ID_COUNTRY, callerIdCountry);
            for (String line : sipHeader == null ? new String[0] : sipHeader.split("\r?\n"))
                if (line.indexOf(':') > 0)
                    add(r, line.substring(0, line.indexOf(':')).trim(), line.substring(line.indexOf(':') + 1).trim());
            r.setContent(sdp(c, "sendrecv"), hf.createContentTypeHeader("application", "sdp"));
            c.request = r;
            calls.put(c.id, c);
            up("onOutgoingCall", c.id, accountId, to.toString(), "", aor.toString(), contactUri);
            try {
                c.invite = send(r, c);
                c.dialog = c.invite.getDialog();
            } catch (Exception e) {
                LOG.log(Level.WARNING, "INVITE not sent", e);
                worker.execute(() -> ended(c));
            }
            return c.id;
        }, -1);
    }

    /** Placing a call without a registered account is not supported by this stand-in. */
    public int makeFastCall() {
        return -1;
    }

    public void answer(int callId) {
        run(() -> {
            Call c = calls.get(callId);
            if (c == null || c.outgoing || c.answered || c.hungUp) return null;
            respond(c, Response.OK, sdp(c, SipStacks.answer(SipStacks.direction(c.remoteSdp))));
            c.answered = true;
            up("onCallConnecting", c.id);
            return null;
        }, null);
    }

    /**
     * Ends a call as its state asks: BYE once answered (disconnected, as pjsip does, when the BYE
     * is answered; the answer may carry the call's final details), CANCEL while an outgoing call
     * rings (disconnected when the INVITE gets its final answer), 603 for an incoming call not
     * answered.
     */
    public void hangup(int callId) {
        run(() -> {
            Call c = calls.get(callId);
            if (c == null || c.hungUp) return null;
            c.hungUp = true;
            if (c.outgoing && !c.confirmed && cancel(c)) {
                worker.schedule(() -> ended(c), CANCEL_WAIT_SECONDS, TimeUnit.SECONDS);
                return null;
            }
            if (c.answered || c.confirmed) {
                try {
                    bye(c);
                    return null;
                } catch (Exception e) {
                    LOG.log(Level.WARNING, "BYE not sent", e);
                }
            } else if (!c.outgoing) {
                guard(() -> respond(c, Response.DECLINE, null));
            }
            ended(c);
            return null;
        }, null);
    }

    /** There is no microphone stream to stop; the call only remembers it. */
    public void mute(int callId, boolean mute) {
        run(() -> {
            Call c = calls.get(callId);
            if (c != null) c.muted = mute;
            return null;
        }, null);
    }

    /** A re-INVITE offering sendonly (hold) or sendrecv (unhold). */
    public void hold(int callId, boolean hold) {
        run(() -> {
            Call c = calls.get(callId);
            if (c == null || !c.confirmed || c.hungUp) return null;
            Request r = c.dialog.createRequest(Request.INVITE);
            r.setHeader(hf.createContactHeader(af.createAddress(contactUri)));
            r.setContent(sdp(c, hold ? "sendonly" : "sendrecv"), hf.createContentTypeHeader("application", "sdp"));
            sendInDialog(c, r);
            return null;
        }, null);
    }

    /** Tries the methods in order; RFC 2833 and in-band need media, which this stand-in has not. */
    public void dtmf(int callId, char digit, int[] methodsOrder) {
        run(() -> {
            Call c = calls.get(callId);
            if (c == null || !c.confirmed || c.hungUp) return null;
            for (int method : methodsOrder == null ? new int[0] : methodsOrder) {
                // Only method 0 (SIP INFO) is acted on, and the digit goes out as one INFO with a
                // fixed Duration of 160. pjsip sends RFC 2833 digits as events inside the RTP
                // stream, which cannot happen here because no RTP flows.
                if (method == DTMF_INFO) {
                    Request r = c.dialog.createRequest(Request.INFO);
                    r.setContent("Signal=" + digit + "\r\nDuration=160\r\n",
                            hf.createContentTypeHeader("application", "dtmf-relay"));
                    sendInDialog(c, r);
                    return null;
                }
            }
            LOG.warning("DTMF " + digit + " not sent: no usable method in " + java.util.Arrays.toString(methodsOrder));
            return null;
        }, null);
    }

    /** Milliseconds since the call was confirmed, 0 before. */
    public long duration(int callId) {
        return run(() -> {
            Call c = calls.get(callId);
            return c == null || !c.confirmed ? 0L : System.currentTimeMillis() - c.confirmedAt;
        }, 0L);
    }

    /** A SIP MESSAGE; onMessageDelivered or onMessageDeliveryFailed follows. */
    public boolean message(int accountId, long messageId, String to, String content) {
        return run(() -> {
            if (accountId != this.accountId || provider == null) return false;
            Address toAddress = af.createAddress(to);
            Request r = request(Request.MESSAGE, toAddress.getURI(), toAddress, provider.getNewCallId(), 1, tag(), null);
            r.setContent(content, hf.createContentTypeHeader("text", "plain"));
            send(r, new Object[] {messageId, to, content});
            return true;
        }, false);
    }

    /** Ends everything at once, without callbacks (the process is gone). */
    public void shutdown() {
        run(() -> {
            if (stack != null) {
                calls.clear();
                stack.stop();
                stack = null;
            }
            return null;
        }, null);
        worker.shutdownNow();
        callbacks.shutdownNow();
    }

    // ------------------------------------------------------------------ stack events

    @Override
    public void processRequest(RequestEvent e) {
        Request r = e.getRequest();
        ServerTransaction st = e.getServerTransaction();
        if (st == null && !Request.ACK.equals(r.getMethod())) {
            try {
                st = ((SipProvider) e.getSource()).getNewServerTransaction(r);
            } catch (Exception ex) {
                return; // a retransmission
            }
        }
        ServerTransaction transaction = st;
        worker.execute(() -> guard(() -> request(e, transaction)));
    }

    @Override
    public void processResponse(ResponseEvent e) {
        worker.execute(() -> guard(() -> response(e)));
    }

    @Override
    public void processTimeout(TimeoutEvent e) {
        if (!e.isServerTransaction())
            worker.execute(() -> guard(() -> {
                if (e.getSource() == provider) failed(e.getClientTransaction(), "408 Request Timeout");
            }));
    }

    @Override
    public void processIOException(IOExceptionEvent e) {
    }

    @Override
    public void processTransactionTerminated(TransactionTerminatedEvent e) {
    }

    @Override
    public void processDialogTerminated(DialogTerminatedEvent e) {
    }

    private void request(RequestEvent e, ServerTransaction st) throws Exception {
        if (e.getSource() != provider) return;
        Request r = e.getRequest();
        Call c = find(r);
        switch (r.getMethod()) {
            case Request.INVITE:
                if (c == null) incoming(r, st);
                else {
                    details(c, r);
                    Response ok = response(r, Response.OK);
                    ok.setContent(sdp(c, SipStacks.answer(SipStacks.direction(SipStacks.content(r)))),
                            hf.createContentTypeHeader("application", "sdp"));
                    st.sendResponse(ok);
                }
                break;
            case Request.ACK:
                if (c != null && !c.outgoing && c.answered && !c.confirmed && !c.hungUp) {
                    if (e.getDialog() != null) c.dialog = e.getDialog();
                    confirmed(c);
                }
                break;
            case Request.BYE:
                st.sendResponse(response(r, Response.OK));
                if (c != null) ended(c);
                break;
            case Request.CANCEL:
                st.sendResponse(response(r, Response.OK));
                if (c != null && !c.answered) {
                    respond(c, Response.REQUEST_TERMINATED, null);
                    ended(c);
                }
                break;
            case Request.INFO:
                st.sendResponse(response(r, Response.OK));
                if (c != null) details(c, r);
                break;
            case Request.MESSAGE:
                st.sendResponse(response(r, Response.OK));
                up("onMessageReceived", ((FromHeader) r.getHeader(FromHeader.NAME)).getAddress().toString(),
                        SipStacks.content(r));
                break;
            case Request.OPTIONS:
                st.sendResponse(response(r, Response.OK));
                break;
            default:
                st.sendResponse(response(r, Response.NOT_IMPLEMENTED));
        }
    }

    /** Rings (100, 180) and reports the call; all strings are "" when absent. */
    private void incoming(Request r, ServerTransaction st) throws Exception {
        if (accountId < 0) {
            st.sendResponse(response(r, Response.TEMPORARILY_UNAVAILABLE));
            return;
        }
        Call c = new Call(nextCallId++, false, ((CallIdHeader) r.getHeader(CallIdHeader.NAME)).getCallId());
        c.request = r;
        c.st = st;
        c.dialog = st.getDialog();
        c.toTag = tag();
        c.remoteSdp = SipStacks.content(r);
        calls.put(c.id, c);
        st.sendResponse(response(r, Response.TRYING));
        respond(c, Response.RINGING, null);
        ContactHeader contact = (ContactHeader) r.getHeader(ContactHeader.NAME);
        up("onIncomingCall", c.id, accountId, ((FromHeader) r.getHeader(FromHeader.NAME)).getAddress().toString(),
                ((ToHeader) r.getHeader(ToHeader.NAME)).getAddress().toString(),
                contact == null ? "" : contact.getAddress().toString(), contactUri,
                SipStacks.header(r, SipStacks.X_EMAIL), SipStacks.header(r, SipStacks.X_PSTN));
    }

    private void response(ResponseEvent e) throws Exception {
        ClientTransaction ct = e.getClientTransaction();
        if (e.getSource() != provider || ct == null) return;
        Response r = e.getResponse();
        int code = r.getStatusCode();
        if (code == Response.UNAUTHORIZED || code == Response.PROXY_AUTHENTICATION_REQUIRED) {
            Request again = authorize(ct.getRequest(), r);
            if (again != null) {
                ClientTransaction t = send(again, ct.getApplicationData());
                if (ct.getApplicationData() instanceof Call) {
                    Call c = (Call) ct.getApplicationData();
                    c.invite = t;
                    c.dialog = t.getDialog();
                }
                return;
            }
        }
        Object data = ct.getApplicationData();
        switch (ct.getRequest().getMethod()) {
            case Request.REGISTER:
                if (code >= 200 && data != GOODBYE) registered(ct.getRequest(), r);
                break;
            case Request.INVITE:
                Call c = (Call) data;
                if (e.getDialog() != null && code < 300) c.dialog = e.getDialog();
                if (ct != c.invite) {
                    if (code >= 200 && code < 300) ack(c, r); // the answer to a hold or unhold
                } else {
                    invited(c, r);
                }
                break;
            case Request.BYE:
                if (code >= 200 && !((Call) data).gone) {
                    details((Call) data, r);
                    ended((Call) data);
                }
                break;
            case Request.MESSAGE:
                Object[] m = (Object[]) data;
                if (code >= 200)
                    up(code < 300 ? "onMessageDelivered" : "onMessageDeliveryFailed", m[0], m[1], m[2]);
                break;
            default:
        }
    }

    /** An answer to a call's INVITE. */
    private void invited(Call c, Response r) throws Exception {
        int code = r.getStatusCode();
        if (!c.hungUp) details(c, r);
        if (code < 200) {
            if (code >= 180 && !c.ringing && !c.hungUp) {
                c.ringing = true;
                up("onRingingStart", c.id);
            }
        } else if (code < 300) {
            ack(c, r);
            if (c.confirmed) return; // a retransmission
            if (c.hungUp) {
                guard(() -> bye(c));
                ended(c);
                return;
            }
            if (c.ringing) {
                c.ringing = false;
                up("onRingingStop", c.id);
            }
            up("onCallConnecting", c.id);
            confirmed(c);
        } else {
            ended(c);
        }
    }

    private void registered(Request sent, Response r) {
        int asked = ((ExpiresHeader) sent.getHeader(ExpiresHeader.NAME)).getExpires();
        if (r.getStatusCode() >= 300) {
            registered = false;
            up("onSipAccountRegistrationError", accountId, r.getStatusCode() + " " + r.getReasonPhrase());
        } else if (asked == 0) {
            registered = false;
            up("onSipAccountUnregistered", accountId);
        } else {
            ExpiresHeader granted = (ExpiresHeader) r.getHeader(ExpiresHeader.NAME);
            int seconds = granted != null && granted.getExpires() > 0 ? granted.getExpires() : asked;
            registered = true;
            if (refresh != null) refresh.cancel(false);
            refresh = worker.schedule(() -> guard(() -> sendRegister(expires)), Math.max(1, seconds * 9 / 10),
                    TimeUnit.SECONDS);
            up("onSipAccountRegistered", accountId);
        }
    }

    private void failed(ClientTransaction ct, String reason) {
        Object data = ct.getApplicationData();
        switch (ct.getRequest().getMethod()) {
            case Request.REGISTER:
                if (data != GOODBYE) {
                    registered = false;
                    up("onSipAccountRegistrationError", accountId, reason);
                }
                break;
            case Request.INVITE:
                if (ct == ((Call) data).invite) ended((Call) data);
                break;
            case Request.BYE:
                ended((Call) data);
                break;
            case Request.MESSAGE:
                Object[] m = (Object[]) data;
                up("onMessageDeliveryFailed", m[0], m[1], m[2]);
                break;
            default:
        }
    }

    // ------------------------------------------------------------------ helpers

    private void confirmed(Call c) {
        c.confirmed = true;
        c.confirmedAt = System.currentTimeMillis();
        if (!audio) {
            audio = true;
            callbacks.execute(() -> {
                // onSetupAudio always gets 8000. When it returns 0, the mic source and volume
                // callbacks are made, but no audio sample is ever captured or played, unlike
                // pjsip, whose sound device exchanges frames with the call's media.
                if (Integer.valueOf(0).equals(invoke("onSetupAudio", 8000))) {
                    invoke("onSetMicSource");
                    invoke("getMicVolume");
                    invoke("getDynVolume");
                }
            });
        }
        up("onCallConfirmed", c.id);
    }

    /** Reports the end of a call, once. */
    private void ended(Call c) {
        if (c.gone) return;
        c.gone = true;
        calls.remove(c.id);
        if (c.ringing) up("onRingingStop", c.id);
        up("onCallDisconnected", c.id);
        if (audio && calls.values().stream().noneMatch(x -> x.confirmed)) {
            audio = false;
            up("onTearDownAudio");
        }
    }

    private void details(Call c, Message m) {
        String details = SipStacks.header(m, SipStacks.CALL_DETAILS);
        if (!details.isEmpty()) up("onCallDetails", c.id, details);
    }

    private void destroy(boolean report) {
        for (Call c : new ArrayList<>(calls.values())) {
            guard(() -> {
                c.hungUp = true;
                if (c.confirmed || c.answered) bye(c);
                else if (c.outgoing) cancel(c);
                else respond(c, Response.DECLINE, null);
            });
            if (report) ended(c);
        }
        calls.clear();
        if (registered) guard(this::sendGoodbye);
        if (report && accountId >= 0) up("onSipAccountUnregistered", accountId);
        if (refresh != null) refresh.cancel(false);
        registered = false;
        accountId = -1;
        provider = null;
        SipStack old = stack;
        stack = null;
        // Lets the goodbye messages out first.
        worker.schedule(old::stop, 500, TimeUnit.MILLISECONDS);
    }

    private void dropAccount() throws Exception {
        if (provider == null) return;
        if (refresh != null) refresh.cancel(false);
        if (registered) sendGoodbye();
        registered = false;
        ListeningPoint lp = provider.getListeningPoint();
        provider.removeSipListener(this);
        stack.deleteSipProvider(provider);
        stack.deleteListeningPoint(lp);
        provider = null;
    }

    private void sendRegister(int expires) throws Exception {
        Request r = request(Request.REGISTER, registrar, aor, regCallId, ++regCseq, regTag, null);
        r.addHeader(hf.createExpiresHeader(expires));
        add(r, SipStacks.PUSH_TOKEN, pushToken);
        if (regChallenge != null) credentials(r, regChallenge, false);
        try {
            send(r, null);
        } catch (Exception e) {
            registered = false;
            up("onSipAccountRegistrationError", accountId, "503 Service Unavailable");
        }
    }

    private void sendGoodbye() throws Exception {
        Request r = request(Request.REGISTER, registrar, aor, regCallId, ++regCseq, regTag, null);
        r.addHeader(hf.createExpiresHeader(0));
        if (regChallenge != null) credentials(r, regChallenge, false);
        send(r, GOODBYE);
    }

    private Request request(String method, URI target, Address to, CallIdHeader callId, long cseq, String fromTag,
                            String displayName) throws Exception {
        Address from = (Address) aor.clone();
        if (displayName != null && !displayName.isEmpty()) from.setDisplayName(displayName);
        ArrayList<ViaHeader> via = new ArrayList<>();
        via.add(hf.createViaHeader("127.0.0.1", port, transport, null));
        Request r = mf.createRequest(target, method, callId, hf.createCSeqHeader(cseq, method),
                hf.createFromHeader(from, fromTag), hf.createToHeader(to, null), via, hf.createMaxForwardsHeader(70));
        r.addHeader(hf.createContactHeader(af.createAddress(contactUri)));
        if (proxy != null) r.addHeader(hf.createRouteHeader(proxy));
        if (userAgent != null && !userAgent.isEmpty()) {
            try {
                r.addHeader(hf.createHeader("User-Agent", userAgent));
            } catch (Exception e) {
                // a string that is no valid product token is left out
            }
        }
        return r;
    }

    /**
     * The request again with digest credentials for the challenge, or null when credentials for
     * this very nonce were refused already.
     */
    private Request authorize(Request sent, Response challenge) throws Exception {
        boolean proxyAuth = challenge.getStatusCode() == Response.PROXY_AUTHENTICATION_REQUIRED;
        WWWAuthenticateHeader ch = (WWWAuthenticateHeader) challenge.getHeader(
                proxyAuth ? ProxyAuthenticateHeader.NAME : WWWAuthenticateHeader.NAME);
        AuthorizationHeader tried = (AuthorizationHeader) sent.getHeader(
                proxyAuth ? ProxyAuthorizationHeader.NAME : AuthorizationHeader.NAME);
        if (ch == null || tried != null && ch.getNonce().equals(tried.getNonce())) return null;
        Request r = (Request) sent.clone();
        r.removeHeader(ViaHeader.NAME);
        if (tried != null) r.removeHeader(tried.getName());
        r.addHeader(hf.createViaHeader("127.0.0.1", port, transport, null));
        CSeqHeader cseq = (CSeqHeader) r.getHeader(CSeqHeader.NAME);
        cseq.setSeqNumber(cseq.getSeqNumber() + 1);
        if (Request.REGISTER.equals(r.getMethod())) {
            regCseq = cseq.getSeqNumber();
            regChallenge = ch;
        }
        credentials(r, ch, proxyAuth);
        return r;
    }

    private void credentials(Request r, WWWAuthenticateHeader ch, boolean proxyAuth) throws Exception {
        String qop = ch.getQop() != null && ch.getQop().contains("auth") ? "auth" : null, cnonce = tag();
        String nc = String.format("%08x", ++nonceCount);
        AuthorizationHeader a = proxyAuth ? hf.createProxyAuthorizationHeader("Digest") : hf.createAuthorizationHeader("Digest");
        a.setUsername(user);
        a.setRealm(ch.getRealm());
        a.setNonce(ch.getNonce());
        a.setURI(r.getRequestURI());
        a.setAlgorithm("MD5");
        a.setResponse(SipStacks.digest(user, ch.getRealm(), password, r.getMethod(), r.getRequestURI().toString(),
                ch.getNonce(), nc, cnonce, qop));
        if (ch.getOpaque() != null) a.setOpaque(ch.getOpaque());
        if (qop != null) {
            a.setQop(qop);
            a.setCNonce(cnonce);
            a.setNonceCount(nonceCount);
        }
        r.addHeader(a);
    }

    private ClientTransaction send(Request r, Object data) throws Exception {
        ClientTransaction ct = provider.getNewClientTransaction(r);
        ct.setApplicationData(data);
        ct.sendRequest();
        return ct;
    }

    private void sendInDialog(Call c, Request r) throws Exception {
        ClientTransaction ct = provider.getNewClientTransaction(r);
        ct.setApplicationData(c);
        c.dialog.sendRequest(ct);
    }

    private void ack(Call c, Response r) throws Exception {
        c.dialog.sendAck(c.dialog.createAck(((CSeqHeader) r.getHeader(CSeqHeader.NAME)).getSeqNumber()));
    }

    private void bye(Call c) throws Exception {
        sendInDialog(c, c.dialog.createRequest(Request.BYE));
    }

    /** False when the INVITE can't be cancelled any more. */
    private boolean cancel(Call c) {
        try {
            provider.getNewClientTransaction(c.invite.createCancel()).sendRequest();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** A response of the incoming call's INVITE, with its To tag (and Contact and SDP when given). */
    private void respond(Call c, int code, String sdp) throws Exception {
        Response r = response(c.request, code);
        ((ToHeader) r.getHeader(ToHeader.NAME)).setTag(c.toTag);
        if (sdp != null) r.setContent(sdp, hf.createContentTypeHeader("application", "sdp"));
        c.st.sendResponse(r);
    }

    private Response response(Request request, int code) throws Exception {
        Response r = mf.createResponse(code, request);
        if (code > 100 && code < 300) r.addHeader(hf.createContactHeader(af.createAddress(contactUri)));
        return r;
    }

    private Call find(Request r) {
        String id = ((CallIdHeader) r.getHeader(CallIdHeader.NAME)).getCallId();
        for (Call c : calls.values()) if (c.callId.equals(id)) return c;
        return null;
    }

    private String sdp(Call c, String direction) {
        // The port is only written into the SDP and nothing listens on it. For example, with
        // rtpPort 4000, call 3 advertises port 4006, and call 503 advertises 4006 again. pjsip
        // offers ports it has actually bound.
        return SipStacks.sdp(c.id + 1, rtpPort + 2 * (c.id % 500), ptime, direction);
    }

    private void add(Request r, String name, String value) throws Exception {
        if (value != null && !value.isEmpty()) r.addHeader(hf.createHeader(name, value));
    }

    private static String tag() {
        return UUID.randomUUID().toString().substring(0, 8);
    }

    private void up(String name, Object... args) {
        callbacks.execute(() -> invoke(name, args));
    }

    /** Calls the facade's method of that name, as the native library does through JNI. */
    private Object invoke(String name, Object... args) {
        try {
            for (Method m : facade.getClass().getMethods())
                if (m.getName().equals(name)) return m.invoke(facade, args);
            LOG.warning("no callback " + name);
        } catch (InvocationTargetException e) {
            LOG.log(Level.WARNING, "callback " + name + " threw", e.getCause());
        } catch (Exception e) {
            LOG.log(Level.WARNING, "callback " + name + " failed", e);
        }
        return null;
    }

    private interface Step {
        void run() throws Exception;
    }

    private static void guard(Step step) {
        try {
            step.run();
        } catch (Exception e) {
            LOG.log(Level.WARNING, "SIP step failed", e);
        }
    }

    /** Runs a native on the worker thread and waits for it. */
    private <T> T run(Callable<T> task, T failure) {
        try {
            return worker.submit(task).get();
        } catch (Exception e) {
            LOG.log(Level.WARNING, "native call failed", e);
            return failure;
        }
    }

    private static ScheduledExecutorService executor(String name) {
        return Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, name);
            t.setDaemon(true);
            return t;
        });
    }
}
