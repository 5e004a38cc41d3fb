/*
 * Imitates a SIP registrar and back-to-back user agent on the loopback address, reading and
 * writing accounts, numbers, rates, balances and call history through the Backend. Stack callbacks
 * log each request as text and hand the work to one daemon worker thread. REGISTER gets a digest
 * challenge and then binds or unbinds a contact. An INVITE either opens a second leg to another
 * registered user or is answered by a simulated PSTN side after pstnAnswerMillis. Each leg is a
 * Call kept by Call-ID until it ends, and ending a leg also ends its peer and charges and records
 * the call in the Backend.
 */
package com.cynenia.stub.sip;

// Stands in for the provider's SIP server: the registrar for the lines GetLines hands out, and a
// back-to-back user agent that rings registered users and, for other numbers, its PSTN side, which
// rings, answers, reports the call details, charges the caller and records the call. Accounts,
// SIP credentials, numbers, rates, balances and history are the Backend's.

import com.cynenia.stub.server.Account;
import com.cynenia.stub.server.Backend;

import java.math.BigDecimal;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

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
import javax.sip.address.SipURI;
import javax.sip.header.AuthorizationHeader;
import javax.sip.header.CSeqHeader;
import javax.sip.header.CallIdHeader;
import javax.sip.header.ContactHeader;
import javax.sip.header.ExpiresHeader;
import javax.sip.header.FromHeader;
import javax.sip.header.HeaderFactory;
import javax.sip.header.ToHeader;
import javax.sip.header.ViaHeader;
import javax.sip.header.WWWAuthenticateHeader;
import javax.sip.message.MessageFactory;
import javax.sip.message.Request;
import javax.sip.message.Response;

/**
 * Listens on 127.0.0.1 (TCP and UDP, one port). All SIP work runs on one worker thread; the public
 * methods may be called from any thread.
 */
public class SipServer implements SipListener {
    static final String REALM = "127.0.0.1", OUTBOUND = "OUTBOUND", INBOUND = "INBOUND";
    static final int MAX_EXPIRES = 3600;

    public final Backend backend;
    /** How long the PSTN side rings before it answers; negative: it never answers. */
    public volatile long pstnAnswerMillis = 1000;

    private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "sip-server");
        t.setDaemon(true);
        return t;
    });
    private final List<String> received = new ArrayList<>();
    private final Map<String, Address> contacts = new HashMap<>();
    private final Map<String, Long> expiries = new HashMap<>();
    private final Set<String> nonces = new HashSet<>();
    private final Map<String, Call> calls = new LinkedHashMap<>();
    private SipStack stack;
    private SipProvider provider;
    private AddressFactory af;
    private HeaderFactory hf;
    private MessageFactory mf;
    private int port;

    /** One leg between the server and an app user; direction is the user's. */
    public class Call {
        public final String user, direction, publicNumber, otherNumber;
        final boolean free;
        final BigDecimal rate;
        final long start = System.currentTimeMillis();
        String callId, toTag, transport;
        Request request;
        ServerTransaction st;
        ClientTransaction ct;
        Dialog dialog;
        Call peer;
        ScheduledFuture<?> answerTask;
        boolean ringing, answered, ended, finalSent;
        long answeredAt;
        volatile String state = "CALLING";

        Call(String user, String direction, String publicNumber, String otherNumber, boolean free, BigDecimal rate) {
            this.user = user;
            this.direction = direction;
            this.publicNumber = publicNumber;
            this.otherNumber = otherNumber;
            this.free = free;
            this.rate = rate;
        }

        /** CALLING, RINGING, ANSWERED, REJECTED &lt;status&gt; or ENDED. */
        public String state() {
            return state;
        }

        /** The far end (the PSTN party or the server) hangs up. */
        public void hangup() {
            worker.execute(() -> guard(() -> end(this, true)));
        }
    }

    public SipServer(Backend backend) {
        this.backend = backend;
    }

    /** Starts on 127.0.0.1 at the port (0 picks a free one) and tells the Backend, which hands it out in GetLines. */
    public SipServer start(int port) throws Exception {
        // The app keeps the SIP port in a Java short (SipAccountData.getShort), so it must be below 32768.
        for (int tries = 0; port == 0; tries++) {
            int p = 20000 + (int) (Math.random() * 12000);
            try (ServerSocket s = new ServerSocket(p, 1, java.net.InetAddress.getByName("127.0.0.1"));
                 java.net.DatagramSocket d = new java.net.DatagramSocket(p, java.net.InetAddress.getByName("127.0.0.1"))) {
                port = p;
            } catch (java.io.IOException e) {
                if (tries > 50) throw e;
            }
        }
        this.port = port;
        stack = SipStacks.create("sip-server");
        SipFactory f = SipStacks.factory();
        af = f.createAddressFactory();
        hf = f.createHeaderFactory();
        mf = f.createMessageFactory();
        ListeningPoint tcp = stack.createListeningPoint("127.0.0.1", port, ListeningPoint.TCP);
        provider = stack.createSipProvider(tcp);
        provider.addListeningPoint(stack.createListeningPoint("127.0.0.1", port, ListeningPoint.UDP));
        provider.addSipListener(this);
        backend.sipPort = port;
        return this;
    }

    public void stop() {
        worker.shutdownNow();
        stack.stop();
    }

    public int port() {
        return port;
    }

    public synchronized boolean isRegistered(String username) {
        Long until = expiries.get(username);
        return until != null && until > System.currentTimeMillis();
    }

    /** The requests received with this method, as text, oldest first. */
    public synchronized List<String> received(String method) {
        List<String> out = new ArrayList<>();
        for (String r : received) if (r.startsWith(method + " ")) out.add(r);
        return out;
    }

    /** The legs not ended yet. */
    public synchronized List<Call> calls() {
        return new ArrayList<>(calls.values());
    }

    /** The PSTN number fromNumber calls the registered user, on the user's first public number. */
    public Call call(String username, String fromNumber) throws Exception {
        return worker.submit(() -> {
            Account a = backend.account(username);
            if (a == null || !isRegistered(username)) throw new IllegalStateException(username + " is not registered");
            String number = firstNumber(a);
            Call b = new Call(username, INBOUND, number, fromNumber, true, BigDecimal.ZERO);
            inviteUser(b, SipStacks.sdp(1, 40000, 20, "sendrecv"));
            return b;
        }).get();
    }

    // ------------------------------------------------------------------ stack events

    @Override
    public void processRequest(RequestEvent e) {
        Request r = e.getRequest();
        synchronized (this) {
            received.add(r.toString());
        }
        ServerTransaction st = e.getServerTransaction();
        if (st == null && !Request.ACK.equals(r.getMethod())) {
            try {
                st = provider.getNewServerTransaction(r);
            } catch (Exception ex) {
                return; // a retransmission
            }
        }
        ServerTransaction transaction = st;
        worker.execute(() -> guard(() -> request(r, transaction)));
    }

    @Override
    public void processResponse(ResponseEvent e) {
        worker.execute(() -> guard(() -> response(e)));
    }

    @Override
    public void processTimeout(TimeoutEvent e) {
        if (!e.isServerTransaction() && e.getClientTransaction().getApplicationData() instanceof Call)
            worker.execute(() -> guard(() -> failed((Call) e.getClientTransaction().getApplicationData(), Response.REQUEST_TIMEOUT)));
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

    private void request(Request r, ServerTransaction st) throws Exception {
        Call c;
        synchronized (this) {
            c = calls.get(((CallIdHeader) r.getHeader(CallIdHeader.NAME)).getCallId());
        }
        switch (r.getMethod()) {
            case Request.REGISTER:
                register(r, st);
                break;
            case Request.INVITE:
                if (c == null) invite(r, st);
                else { // hold or unhold: nothing flows, so the server only answers
                    Response ok = response(r, Response.OK, c.transport);
                    ok.setContent(SipStacks.sdp(2, 40002, 20, SipStacks.answer(SipStacks.direction(SipStacks.content(r)))),
                            hf.createContentTypeHeader("application", "sdp"));
                    st.sendResponse(ok);
                }
                break;
            case Request.ACK:
                break;
            case Request.BYE:
                Response bye = response(r, Response.OK, null);
                if (c != null) {
                    end(c, false);
                    // The call is charged now: its final details tell the user the balance left.
                    bye.addHeader(hf.createHeader(SipStacks.CALL_DETAILS, details(c)));
                }
                st.sendResponse(bye);
                break;
            case Request.CANCEL:
                st.sendResponse(response(r, Response.OK, null));
                if (c != null && !c.answered) {
                    respond(c, Response.REQUEST_TERMINATED, null);
                    end(c, false);
                }
                break;
            case Request.INFO:
            case Request.MESSAGE:
            case Request.OPTIONS:
                st.sendResponse(response(r, Response.OK, null));
                break;
            default:
                st.sendResponse(response(r, Response.NOT_IMPLEMENTED, null));
        }
    }

    /** Digest-authenticates the account's SIP user, then binds (or, with expiry 0, unbinds) its contact. */
    private void register(Request r, ServerTransaction st) throws Exception {
        AuthorizationHeader auth = (AuthorizationHeader) r.getHeader(AuthorizationHeader.NAME);
        if (auth == null || !nonces.contains(auth.getNonce())) {
            String nonce = UUID.randomUUID().toString().replace("-", "");
            nonces.add(nonce);
            WWWAuthenticateHeader w = hf.createWWWAuthenticateHeader("Digest");
            w.setRealm(REALM);
            w.setNonce(nonce);
            w.setAlgorithm("MD5");
            w.setQop("auth");
            Response challenge = response(r, Response.UNAUTHORIZED, null);
            challenge.addHeader(w);
            st.sendResponse(challenge);
            return;
        }
        Account a = backend.account(auth.getUsername());
        String aorUser = ((SipURI) ((ToHeader) r.getHeader(ToHeader.NAME)).getAddress().getURI()).getUser();
        String expected = a == null ? null : SipStacks.digest(auth.getUsername(), auth.getRealm(), a.sipPassword(),
                r.getMethod(), auth.getURI().toString(), auth.getNonce(), String.format("%08x", auth.getNonceCount()),
                auth.getCNonce(), auth.getQop());
        if (a == null || !expected.equals(auth.getResponse()) || !a.sipUsername().equals(aorUser)) {
            st.sendResponse(response(r, Response.FORBIDDEN, null));
            return;
        }
        ContactHeader contact = (ContactHeader) r.getHeader(ContactHeader.NAME);
        ExpiresHeader eh = (ExpiresHeader) r.getHeader(ExpiresHeader.NAME);
        int expires = contact != null && contact.getExpires() >= 0 ? contact.getExpires() : eh != null ? eh.getExpires() : MAX_EXPIRES;
        expires = Math.min(expires, MAX_EXPIRES);
        Response ok = response(r, Response.OK, null);
        synchronized (this) {
            if (expires == 0 || contact != null && contact.getAddress().isWildcard()) {
                contacts.remove(a.username);
                expiries.remove(a.username);
                expires = 0;
            } else if (contact != null) {
                contacts.put(a.username, contact.getAddress());
                expiries.put(a.username, System.currentTimeMillis() + expires * 1000L);
                ContactHeader bound = hf.createContactHeader(contact.getAddress());
                bound.setExpires(expires);
                ok.addHeader(bound);
            }
        }
        String token = SipStacks.header(r, SipStacks.PUSH_TOKEN);
        if (!token.isEmpty()) {
            synchronized (backend) {
                a.pushTokens.add(token);
            }
        }
        ok.addHeader(hf.createExpiresHeader(expires));
        st.sendResponse(ok);
    }

    /** A call from a registered user: to another user's number it rings that user, to others the PSTN. */
    private void invite(Request r, ServerTransaction st) throws Exception {
        String transport = ((ViaHeader) r.getHeader(ViaHeader.NAME)).getTransport().toLowerCase();
        Account caller = backend.account(((SipURI) ((FromHeader) r.getHeader(FromHeader.NAME)).getAddress().getURI()).getUser());
        if (caller == null || !isRegistered(caller.username)) {
            st.sendResponse(response(r, Response.FORBIDDEN, null));
            return;
        }
        st.sendResponse(response(r, Response.TRYING, null));
        String[] pstn = SipStacks.header(r, SipStacks.X_PSTN).split(",", -1);
        String from = pstn.length > 1 && !pstn[0].isEmpty() ? pstn[0] : firstNumber(caller);
        String dest = backend.normalize(((SipURI) r.getRequestURI()).getUser(), caller.iso31661);
        Account callee = dest == null ? null : backend.owner(dest);
        Backend.Rate rate = dest == null ? null : backend.rateFor(dest);
        if (dest == null || callee == null && rate == null) {
            st.sendResponse(response(r, dest == null ? Response.ADDRESS_INCOMPLETE : Response.NOT_FOUND, null));
            return;
        }
        Call a = new Call(caller.username, OUTBOUND, from, dest, callee != null, callee != null ? BigDecimal.ZERO : rate.perMinute);
        a.request = r;
        a.st = st;
        a.dialog = st.getDialog();
        a.toTag = UUID.randomUUID().toString().substring(0, 8);
        a.transport = transport;
        a.callId = ((CallIdHeader) r.getHeader(CallIdHeader.NAME)).getCallId();
        synchronized (this) {
            calls.put(a.callId, a);
        }
        if (callee != null) {
            Call b = new Call(callee.username, INBOUND, dest, from, true, BigDecimal.ZERO);
            a.peer = b;
            b.peer = a;
            if (isRegistered(callee.username)) {
                inviteUser(b, SipStacks.content(r));
            } else {
                respond(a, Response.TEMPORARILY_UNAVAILABLE, null);
                end(a, false);
            }
        } else {
            a.state = "RINGING";
            respond(a, Response.RINGING, null);
            if (pstnAnswerMillis >= 0)
                a.answerTask = worker.schedule(() -> guard(() -> pstnAnswer(a)), pstnAnswerMillis, TimeUnit.MILLISECONDS);
        }
    }

    /** The PSTN party answers, unless the caller's balance can't pay the first minute. */
    private void pstnAnswer(Call a) throws Exception {
        if (a.ended || a.answered) return;
        if (balance(a.user).compareTo(a.rate) < 0) {
            respond(a, Response.PAYMENT_REQUIRED, null);
            end(a, false);
            return;
        }
        answered(a);
        respond(a, Response.OK, SipStacks.sdp(3, 40004, 20, SipStacks.answer(SipStacks.direction(SipStacks.content(a.request)))));
    }

    /** Sends the INVITE of a leg towards the user's registered contact. */
    private void inviteUser(Call b, String sdp) throws Exception {
        Address contact;
        synchronized (this) {
            contact = contacts.get(b.user);
        }
        SipURI target = (SipURI) contact.getURI().clone();
        b.transport = target.getTransportParam() == null ? ListeningPoint.UDP : target.getTransportParam().toLowerCase();
        CallIdHeader callId = provider.getNewCallId();
        ArrayList<ViaHeader> via = new ArrayList<>();
        via.add(hf.createViaHeader("127.0.0.1", port, b.transport, null));
        Request r = mf.createRequest(target, Request.INVITE, callId, hf.createCSeqHeader(1L, Request.INVITE),
                hf.createFromHeader(af.createAddress("sip:" + b.otherNumber + "@127.0.0.1"), UUID.randomUUID().toString().substring(0, 8)),
                hf.createToHeader(af.createAddress("sip:" + b.user + "@127.0.0.1"), null), via, hf.createMaxForwardsHeader(70));
        r.addHeader(contact(b.transport));
        r.addHeader(hf.createHeader(SipStacks.X_PSTN, b.publicNumber + "," + b.otherNumber));
        r.setContent(sdp, hf.createContentTypeHeader("application", "sdp"));
        b.request = r;
        b.callId = callId.getCallId();
        b.ct = provider.getNewClientTransaction(r);
        b.ct.setApplicationData(b);
        b.dialog = b.ct.getDialog();
        synchronized (this) {
            calls.put(b.callId, b);
        }
        b.ct.sendRequest();
    }

    private void response(ResponseEvent e) throws Exception {
        ClientTransaction ct = e.getClientTransaction();
        if (ct == null || !(ct.getApplicationData() instanceof Call) || !Request.INVITE.equals(ct.getRequest().getMethod()))
            return;
        Call b = (Call) ct.getApplicationData();
        Response r = e.getResponse();
        int code = r.getStatusCode();
        if (code < 200) {
            if (code >= 180 && !b.ringing) {
                b.ringing = true;
                b.state = "RINGING";
                if (b.peer != null && !b.peer.ended) respond(b.peer, Response.RINGING, null);
            }
        } else if (code < 300) {
            if (e.getDialog() != null) b.dialog = e.getDialog();
            b.dialog.sendAck(b.dialog.createAck(((CSeqHeader) r.getHeader(CSeqHeader.NAME)).getSeqNumber()));
            if (b.answered) return; // a retransmission
            answered(b);
            if (b.ended || b.peer != null && b.peer.ended) {
                b.dialog.sendRequest(provider.getNewClientTransaction(b.dialog.createRequest(Request.BYE)));
                end(b, false);
            } else if (b.peer != null) {
                answered(b.peer);
                respond(b.peer, Response.OK, SipStacks.content(r));
            }
        } else {
            failed(b, code);
        }
    }

    /** The user's phone turned the call down (or never answered). */
    private void failed(Call b, int code) throws Exception {
        if (b.ended) return;
        b.state = "REJECTED " + code;
        if (b.peer != null && !b.peer.ended) respond(b.peer, code, null);
        end(b, false);
    }

    private void answered(Call c) {
        c.answered = true;
        c.answeredAt = System.currentTimeMillis();
        c.state = "ANSWERED";
    }

    /**
     * Ends a leg and its peer. With signal, the leg's user is told too: BYE once answered, CANCEL
     * while the server's INVITE rings, 486 while the user's INVITE rings.
     */
    private void end(Call c, boolean signal) throws Exception {
        if (c.ended) return;
        c.ended = true;
        if (!c.state.startsWith("REJECTED")) c.state = "ENDED";
        if (c.answerTask != null) c.answerTask.cancel(false);
        synchronized (this) {
            calls.remove(c.callId);
        }
        if (signal) {
            if (c.answered) c.dialog.sendRequest(provider.getNewClientTransaction(c.dialog.createRequest(Request.BYE)));
            else if (c.ct != null) provider.getNewClientTransaction(c.ct.createCancel()).sendRequest();
            else if (c.st != null && !c.finalSent) respond(c, Response.BUSY_HERE, null);
        }
        record(c);
        if (c.peer != null) end(c.peer, true);
    }

    /** Charges an outbound call per started minute and adds the user's VOICE record. */
    private void record(Call c) {
        int seconds = c.answered ? (int) ((System.currentTimeMillis() - c.answeredAt + 999) / 1000) : 0;
        String subType = c.answered ? "ANSWERED" : OUTBOUND.equals(c.direction) ? "CANCELLED" : "MISSED";
        try {
            if (OUTBOUND.equals(c.direction) && seconds > 0) backend.debit(c.user, backend.chargeFor(c.otherNumber, seconds));
            backend.addCall(c.user, c.direction, subType, c.publicNumber, c.otherNumber, c.start, seconds);
        } catch (Backend.Fail e) {
            System.err.println("SIP server: call of " + c.user + " not recorded: " + e.getMessage());
        }
    }

    // ------------------------------------------------------------------ helpers

    /** A response of the leg's INVITE, with its To tag, the call details and the SDP given. */
    private void respond(Call a, int code, String sdp) throws Exception {
        Response r = response(a.request, code, a.transport);
        ((ToHeader) r.getHeader(ToHeader.NAME)).setTag(a.toTag);
        if (code >= 180 && code < 300) r.addHeader(hf.createHeader(SipStacks.CALL_DETAILS, details(a)));
        if (sdp != null && !sdp.isEmpty()) r.setContent(sdp, hf.createContentTypeHeader("application", "sdp"));
        a.finalSent = code >= 200;
        a.st.sendResponse(r);
    }

    private Response response(Request r, int code, String transport) throws Exception {
        Response resp = mf.createResponse(code, r);
        if (code > 100 && code < 300 && transport != null) resp.addHeader(contact(transport));
        return resp;
    }

    private ContactHeader contact(String transport) throws Exception {
        return hf.createContactHeader(af.createAddress("sip:127.0.0.1:" + port + ";transport=" + transport));
    }

    /** "rate=..;balance=..;currency=..", with ";freecall=yes" for calls between users. */
    private String details(Call a) {
        synchronized (backend) {
            Account acc = backend.account(a.user);
            return "rate=" + a.rate.setScale(2) + ";balance=" + acc.balance.setScale(2) + ";currency=" + acc.currency
                    + (a.free ? ";freecall=yes" : "");
        }
    }

    private BigDecimal balance(String user) {
        synchronized (backend) {
            return backend.account(user).balance;
        }
    }

    private String firstNumber(Account a) {
        synchronized (backend) {
            return a.numbers.isEmpty() ? a.username : a.numbers.get(0);
        }
    }

    private interface Step {
        void run() throws Exception;
    }

    private static void guard(Step step) {
        try {
            step.run();
        } catch (Exception e) {
            System.err.println("SIP server: " + e);
            e.printStackTrace();
        }
    }
}
