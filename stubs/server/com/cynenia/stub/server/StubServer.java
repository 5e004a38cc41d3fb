package com.cynenia.stub.server;

// Stands in for the provider's backend HTTP API (Services.svc) and its voicemail stream host:
// answers every call the app's RemoteService / CyneniaSyncRemoteService make, from Backend's state.

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * The API lives under /Services.svc/&lt;Method&gt; (GET query parameters, or a JSON body for POST)
 * and voicemail files under /stream/&lt;Filename&gt;. Every API reply is HTTP 200 text/xml in UTF-8
 * with ResultCode and ResultMessage; a business error only changes the ResultCode.
 */
public class StubServer {
    static final String API = "/Services.svc/", STREAM = "/stream/", COOKIE = "SessionId";

    public final Backend backend;
    public boolean verbose;
    /** An API method whose requests get no reply: the connection just closes (null: none). */
    public volatile String unanswered;
    private HttpServer http;
    private ExecutorService executor;

    public StubServer() {
        this(new Backend());
    }

    public StubServer(Backend backend) {
        this.backend = backend;
    }

    /** Starts on 127.0.0.1 at the given port (0 picks a free one). */
    public StubServer start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext(API, this::api);
        http.createContext(STREAM, this::stream);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        http.start();
        return this;
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** The API base URL (the app's target_url setting). */
    public String url() {
        return "http://127.0.0.1:" + port() + "/Services.svc";
    }

    /** The voicemail stream URL prefix (the app's stream_url setting). */
    public String streamUrl() {
        return "http://127.0.0.1:" + port() + STREAM;
    }

    public static void main(String[] args) throws IOException {
        StubServer s = new StubServer();
        s.verbose = true;
        s.start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println(s.url());
        System.out.println(s.streamUrl());
    }

    // ---------------------------------------------------------------- HTTP

    private void api(HttpExchange ex) throws IOException {
        String method = ex.getRequestURI().getPath().substring(API.length());
        if (!method.matches("\\w+")) {
            send(ex, 404, "text/plain", ("No such method: " + method).getBytes(StandardCharsets.UTF_8));
            return;
        }
        if (method.equals(unanswered)) {
            ex.close();
            return;
        }
        Reply r = new Reply(method);
        boolean known;
        try {
            Map<String, String> p = params(ex);
            String sid = cookie(ex);
            synchronized (backend) {
                known = call(method, p, sid, backend.sessionUser(sid), r);
            }
        } catch (Backend.Fail f) {
            known = true;
            r = new Reply(method).fail(f.code, f.getMessage());
        } catch (Exception e) {
            known = true;
            r = new Reply(method).fail("INVALID_PARAMETER", String.valueOf(e.getMessage()));
        }
        if (verbose) System.out.println(ex.getRequestMethod() + " " + method + " -> " + (known ? r.code : "404"));
        if (!known) {
            send(ex, 404, "text/plain", ("No such method: " + method).getBytes(StandardCharsets.UTF_8));
            return;
        }
        if (r.cookie != null) ex.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + r.cookie + "; Path=/");
        send(ex, 200, "text/xml; charset=utf-8", r.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void stream(HttpExchange ex) throws IOException {
        String name = URLDecoder.decode(ex.getRequestURI().getRawPath().substring(STREAM.length()), StandardCharsets.UTF_8);
        byte[] data = backend.file(name);
        if (data == null) send(ex, 404, "text/plain", ("No such file: " + name).getBytes(StandardCharsets.UTF_8));
        else send(ex, 200, "audio/wav", data);
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        boolean head = "HEAD".equals(ex.getRequestMethod());
        if (head) ex.getResponseHeaders().set("Content-Length", Integer.toString(body.length));
        ex.sendResponseHeaders(status, head ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            if (!head) out.write(body);
        }
    }

    /** Query parameters, or for POST the flat JSON object of the body. */
    private static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> p = new HashMap<>();
        String q = ex.getRequestURI().getRawQuery();
        if (q != null)
            for (String kv : q.split("&")) {
                int i = kv.indexOf('=');
                if (i > 0) p.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
            }
        if ("POST".equals(ex.getRequestMethod())) {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (!body.isBlank())
                for (Map.Entry<String, JsonElement> e : JsonParser.parseString(body).getAsJsonObject().entrySet())
                    p.put(e.getKey(), e.getValue().isJsonNull() ? null : e.getValue().getAsString());
        }
        return p;
    }

    private static String cookie(HttpExchange ex) {
        for (String h : ex.getRequestHeaders().getOrDefault("Cookie", List.of()))
            for (String c : h.split(";")) {
                String[] kv = c.trim().split("=", 2);
                if (kv.length == 2 && COOKIE.equals(kv[0])) return kv[1];
            }
        return null;
    }

    // ---------------------------------------------------------------- calls

    /** Fills the reply for one API method; false when there is no such method. */
    private boolean call(String m, Map<String, String> p, String sid, String user, Reply r) throws IOException {
        Backend b = backend;
        switch (m) {
            case "Login" -> {
                serviceCredentials(p);
                String[] login = b.login(p.get("userName"), p.get("password"), p.get("token"));
                r.cookie = login[0];
                r.f("loggedInToken", login[0]).f("timeStamp", Backend.iso(System.currentTimeMillis())).f("parameters", login[1]);
            }
            case "Logout" -> b.logout(sid);
            case "CreateAccount" -> {
                serviceCredentials(p);
                b.createAccount(p.get("username"), p.get("password"), p.get("email"), p.get("iso31661"), p.get("parameters"));
            }
            case "RemoveAccount" -> {
                serviceCredentials(p);
                b.removeAccount(p.get("UserName"), p.get("Password"));
            }
            case "GetAccountStatus" -> {
                serviceCredentials(p);
                Account a = b.account(p.get("UserName"));
                if (a == null) throw new Backend.Fail("INCORRECT_CREDENTIALS", "Unknown user " + p.get("UserName"));
                int s = a.status();
                r.f("Status", s).f("StatusMessage", s == Account.ACTIVE ? "Active" : s == Account.AWAITING_NUMBER
                        ? "Awaiting public number allocation" : s == Account.AWAITING_SUBSCRIPTION
                        ? "Awaiting app store subscription" : "App store subscription failed");
            }
            case "GetLines" -> lines(b.sessionAccount(user), r);
            case "GetMessagingConfiguration" -> {
                Account a = b.sessionAccount(user);
                r.f("type", "xmpp").f("firetalkID", a.id).f("userName", a.username).f("password", a.xmppPassword())
                        .f("xmpp_authMethods", "PLAIN").f("xmpp_IMServer", b.host).f("xmpp_IMPort", b.xmppPort)
                        .f("xmpp_authDomain", b.host).f("xmpp_serverDomain", b.host).f("xmpp_userDomain", b.host)
                        .f("xmpp_firewallAutoDetect", false).f("xmpp_useCompression", false);
            }
            case "GetAvailableStates" -> {
                serviceCredentials(p);
                r.items(b.states());
            }
            case "GetAvailableAreacodes" -> {
                serviceCredentials(p);
                r.items(b.areaCodes(p.get("State")));
            }
            case "GetAvailableNumbersByAreacode" -> {
                serviceCredentials(p);
                r.items(b.freeNumbers(p.get("Areacode")));
            }
            case "AllocatePublicNumber" -> {
                serviceCredentials(p);
                b.allocate(b.sessionAccount(user).username, p.get("PublicNumber"));
            }
            case "RegisterTelephone" -> r.f("privateNumberRecord", b.registerPhone(p.get("telephone"), p.get("iso31661")));
            case "ValidateRegistration" -> r.f("AuthorizationCode", b.validatePhone(p.get("privateNumberRecord"), p.get("AuthCode")));
            case "CallbackRegisteredPhone" -> b.callbackPhone(p.get("telephone"), p.get("iso31661"));
            case "GetBalance" -> {
                Account a = b.sessionAccount(user);
                r.f("Balance", a.balance.toPlainString()).f("Currency", a.currency);
            }
            case "GetPurchaseAllowed" -> b.checkPurchaseAllowed(user);
            case "GetStoreProducts" -> {
                b.sessionAccount(user);
                List<StoreProduct> list = new ArrayList<>();
                for (Backend.Product x : b.products(p.get("StoreType"))) list.add(new StoreProduct(x.id, x.title, x.price));
                r.f("productsList", GSON.toJson(Map.of("storeProducts", list)));
            }
            case "ValidatePurchaseGooglePlay" -> {
                String[] v = b.validatePurchase(user, p.get("transactionReceipt"), p.get("signature"));
                r.f("ValidateStatus", v[0]).f("ValidateMessage", v[1]);
            }
            case "ValidatePurchaseSubscription" -> {
                serviceCredentials(p);
                b.validateSubscription(user, p.get("StoreType"));
                r.f("ValidateStatus", "VALID").f("ValidateMessage", "The subscription is active");
            }
            case "MatchContacts2" -> {
                b.sessionAccount(user);
                String list = p.get("contactList");
                String[] mc = b.matchContacts(user, "true".equals(p.get("compressContactList")) ? decompress(list) : list,
                        p.get("clientTimestamp"));
                r.f("contactList", compress(mc[0])).f("timestamp", mc[1]);
            }
            case "FetchRecentActivity" -> {
                List<HistoryRecord> l = b.fetchHistory(user, p.get("RecentActivityTypes"), Long.parseLong(p.get("minMasterID")),
                        p.get("quantity") == null ? 100 : Integer.parseInt(p.get("quantity")));
                r.f("recentActivityList", compress(GSON.toJson(l))).f("timestamp", Backend.iso(System.currentTimeMillis()));
            }
            case "DeleteRecentActivity" -> b.deleteHistory(user, p.get("RecentActivityType"), p.get("MasterIDs"));
            case "DeleteAllRecentActivity" -> b.deleteAllHistory(user, p.get("RecentActivityType"));
            case "RequestLocalAccessDialing2" -> b.requestLocalAccess(user, p.get("destinationNumber"), p.get("outgoingCallerID"),
                    p.get("localAccessDID"), p.get("PublicNumber"));
            case "Test_Test1" -> r.f("value", p.get("value"));
            case "Test_SendGCMToToken" -> {
                serviceCredentials(p);
                b.pushToToken(p.get("deviceToken"), p.get("message"));
            }
            case "Test_SendGCMToUser" -> {
                serviceCredentials(p);
                b.pushToUser(p.get("userName"), p.get("message"));
            }
            case "PostLog" -> b.postLog(user, p.get("data"));
            default -> {
                return false;
            }
        }
        return true;
    }

    /** Same state gives the same bytes: the app compares the reply's hash to see a change. */
    private void lines(Account a, Reply r) {
        Backend b = backend;
        r.f("username", a.sipUsername()).f("password", a.sipPassword()).f("host", b.host).f("port", b.sipPort)
                .f("transport", b.sipTransport).f("userCallerId", a.sipUsername()).f("title", a.username).f("expires", 300)
                .f("dtmfOrder", "rfc2833,info").f("iso31661", a.iso31661);
        StringBuilder sb = new StringBuilder("<lines>");
        line(sb, a.username, a.username, a.numbers.isEmpty() ? "" : a.numbers.get(0), null);
        for (String n : a.numbers) {
            String[] home = b.numberHome(n);
            line(sb, n, home == null ? n : home[0] + " " + home[1], n, b.isSmsCapable(n));
        }
        r.body.append(sb).append("</lines>");
    }

    private static void line(StringBuilder sb, String alias, String name, String number, Boolean sms) {
        sb.append("<Line><alias>").append(esc(alias)).append("</alias><CallerIdName>").append(esc(name))
                .append("</CallerIdName><CallerIdNumber>").append(esc(number)).append("</CallerIdNumber>");
        if (sms != null) sb.append("<display>1</display><SMSCapable>").append(sms).append("</SMSCapable>");
        sb.append("</Line>");
    }

    private static void serviceCredentials(Map<String, String> p) {
        if (!Backend.SERVICE_USERNAME.equals(p.get("ServiceUserName")) || !Backend.SERVICE_PASSWORD.equals(p.get("ServicePassword")))
            throw new Backend.Fail("INVALID_SERVICE_CREDENTIALS", "The service credentials are not valid");
    }

    // ---------------------------------------------------------------- formats

    static final Gson GSON = new Gson();

    /** A row of GetStoreProducts' productsList. */
    record StoreProduct(String id, String title, String price) {
    }

    /** UTF-8, gzip, then Base64 on one line: the app's Strings.compress format. */
    public static String compress(String s) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (GZIPOutputStream gz = new GZIPOutputStream(bytes)) {
            gz.write(s.getBytes(StandardCharsets.UTF_8));
        }
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    public static String decompress(String s) throws IOException {
        if (s == null || s.isEmpty()) return s;
        try (GZIPInputStream gz = new GZIPInputStream(new ByteArrayInputStream(Base64.getMimeDecoder().decode(s)))) {
            return new String(gz.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** One reply: &lt;{Method}Result&gt; with ResultCode, ResultMessage and the fields added. */
    static class Reply {
        final String method;
        final StringBuilder body = new StringBuilder();
        String code = "SUCCESS", message = "", cookie;

        Reply(String method) {
            this.method = method;
        }

        Reply f(String name, Object value) {
            body.append('<').append(name).append('>').append(esc(value == null ? null : String.valueOf(value))).append("</").append(name).append('>');
            return this;
        }

        void items(List<String> values) {
            body.append("<items>");
            for (String v : values) f("string", v);
            body.append("</items>");
        }

        /** Purchase validations also carry the reason in ValidateMessage, which the app shows. */
        Reply fail(String code, String message) {
            this.code = code;
            this.message = message;
            if (method.startsWith("ValidatePurchase")) f("ValidateStatus", "INVALID").f("ValidateMessage", message);
            return this;
        }

        @Override
        public String toString() {
            String result = "<" + method + "Result><ResultCode>" + esc(code) + "</ResultCode><ResultMessage>" + esc(message)
                    + "</ResultMessage>" + body + "</" + method + "Result>";
            // MatchContacts2's fields, the ResultCode included, sit one level down.
            if (method.equals("MatchContacts2")) result = "<MatchContacts2Response>" + result + "</MatchContacts2Response>";
            return "<?xml version=\"1.0\" encoding=\"utf-8\"?>" + result;
        }
    }
}
