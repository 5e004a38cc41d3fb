package com.cynenia.stub.server;

// Stands in for the provider's backend (its business state and rules): accounts, sessions, number
// inventory, phone verification, balance and purchases, contact matching, recent activity,
// local-access dialing and push requests, all in memory and seeded from SEED below.

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

/**
 * The stub server's state. Every public method locks this object; code that reads or changes
 * Account or HistoryRecord fields directly should hold the same lock (synchronized (backend)).
 */
public class Backend {
    public static final String SERVICE_USERNAME = "YOUR_SERVICE_USERNAME", SERVICE_PASSWORD = "YOUR_SERVICE_PASSWORD";
    static final int MAX_CONTACTS_PER_REPLY = 500, MAX_RECORDS_PER_PAGE = 500;

    /** The data the server starts with. */
    static final String SEED = """
            # country <iso> <calling code> <local access DID or ->
            country US 1 +12125550000
            country GB 44 +442075550000
            country DE 49 -
            # rate <prefix> <country> <PSTN rate per started minute, USD>; calls between users are free
            rate +1 US 0.02
            rate +44 GB 0.03
            rate +447 GB 0.12
            rate +49 DE 0.04
            # number <state> <area code> <number> <sms|voice>
            number NY 212 +12125550101 sms
            number NY 212 +12125550102 sms
            number NY 212 +12125550103 voice
            number NY 646 +16465550101 sms
            number NY 646 +16465550102 sms
            number CA 415 +14155550101 sms
            number CA 415 +14155550102 voice
            number CA 213 +12135550101 sms
            number TX 512 +15125550101 sms
            number TX 512 +15125550102 sms
            # product <sku> <price> <currency> <credit, USD> <title>
            product credit_5 4.99 USD 5.00 Calling credit 5 USD
            product credit_10 9.99 USD 10.00 Calling credit 10 USD
            product credit_25 24.99 USD 25.00 Calling credit 25 USD
            # user <name> <password> <e-mail> <country> <balance> <public numbers...>
            user alice alice123 alice@example.com US 10.00 +12125550101
            user bob bob123 bob@example.com US 2.00 +14155550101
            """;

    /** A business error: the reply carries this code and message with HTTP 200. */
    public static class Fail extends RuntimeException {
        public final String code;

        public Fail(String code, String message) {
            super(message);
            this.code = code;
        }
    }

    public static class Rate {
        public String prefix, country;
        public BigDecimal perMinute;
    }

    public static class Product {
        public String id, title, price;
        public BigDecimal credit;
    }

    public static class Verification {
        public String id, raw, telephone, iso, code, authorization;
        public boolean validated;
    }

    public static class LocalAccessRequest {
        public String user, destination, callerId, publicNumber, did;
        public long time;
    }

    /** A message the server sent to the outside world: channel is sms, call or push. */
    public static class Outgoing {
        public final String channel, to, text;

        Outgoing(String channel, String to, String text) {
            this.channel = channel;
            this.to = to;
            this.text = text;
        }
    }

    /** What GetLines and GetMessagingConfiguration hand out. */
    public volatile String host = "127.0.0.1", sipTransport = "tcp";
    public volatile int sipPort = 5060, xmppPort = 5222;
    /** Google Play's key for receipt signatures. Unset, no purchase can be verified. */
    public volatile PublicKey storePublicKey;

    final Map<String, Account> accounts = new LinkedHashMap<>();
    final Map<String, String> sessions = new HashMap<>();
    final Map<String, String[]> countries = new HashMap<>();
    final List<Rate> rates = new ArrayList<>();
    /** state, area code, free numbers */
    final Map<String, Map<String, List<String>>> inventory = new TreeMap<>();
    /** number, {state, area code, sms|voice} for every seeded number */
    final Map<String, String[]> numberHome = new HashMap<>();
    final Map<String, Product> products = new LinkedHashMap<>();
    final Map<String, String> orders = new HashMap<>();
    final Map<String, Verification> verifications = new LinkedHashMap<>();
    final List<HistoryRecord> history = new ArrayList<>();
    final List<LocalAccessRequest> localAccessRequests = new ArrayList<>();
    final Map<String, byte[]> files = new HashMap<>();
    public final List<Outgoing> outbox = new ArrayList<>();
    long nextAccountId = 1001, nextMasterId = 1, nextRecordId = 1, contactSeq;
    final SecureRandom random = new SecureRandom();

    public Backend() {
        for (String line : SEED.split("\n")) {
            String[] w = line.trim().split("\\s+");
            switch (w[0]) {
                case "country" -> countries.put(w[1], new String[] {w[2], "-".equals(w[3]) ? null : w[3]});
                case "rate" -> {
                    Rate r = new Rate();
                    r.prefix = w[1];
                    r.country = w[2];
                    r.perMinute = new BigDecimal(w[3]);
                    rates.add(r);
                }
                case "number" -> {
                    inventory.computeIfAbsent(w[1], k -> new TreeMap<>()).computeIfAbsent(w[2], k -> new ArrayList<>()).add(w[3]);
                    numberHome.put(w[3], new String[] {w[1], w[2], w[4]});
                }
                case "product" -> {
                    Product p = new Product();
                    p.id = w[1];
                    p.price = w[2] + " " + w[3];
                    p.credit = new BigDecimal(w[4]);
                    p.title = line.trim().split("\\s+", 6)[5];
                    products.put(p.id, p);
                }
                case "user" -> {
                    Account a = createAccount(w[1], w[2], w[3], w[4], "");
                    a.balance = new BigDecimal(w[5]);
                    for (int i = 6; i < w.length; i++) allocate(w[1], w[i]);
                }
                default -> { }
            }
        }
    }

    // ---------------------------------------------------------------- accounts and sessions

    public synchronized Account account(String username) {
        return username == null ? null : accounts.get(username);
    }

    public synchronized List<Account> accounts() {
        return new ArrayList<>(accounts.values());
    }

    public synchronized Account createAccount(String username, String password, String email, String iso, String params) {
        if (username == null || !username.matches("[A-Za-z0-9._-]{3,32}"))
            throw new Fail("INVALID_USERNAME", "The user name must have 3 to 32 letters, digits, '.', '_' or '-'");
        if (accounts.containsKey(username)) throw new Fail("USERNAME_TAKEN", "The user name " + username + " is already taken");
        if (password == null || password.length() < 4) throw new Fail("INVALID_PASSWORD", "The password must have at least 4 characters");
        if (email == null || !email.matches("[^@\\s]+@[^@\\s]+")) throw new Fail("INVALID_EMAIL", "The e-mail address is not valid");
        if (iso == null || !iso.matches("[A-Z]{2}")) throw new Fail("INVALID_COUNTRY", "The country code is not valid");
        Account a = new Account(username, nextAccountId++);
        a.password = password;
        a.email = email;
        a.iso31661 = iso;
        a.deviceParams = params;
        accounts.put(username, a);
        return a;
    }

    public synchronized void removeAccount(String username, String password) {
        Account a = checkPassword(username, password);
        for (String n : a.numbers) {
            String[] home = numberHome.get(n);
            if (home != null) inventory.get(home[0]).get(home[1]).add(n);
        }
        List<String> released = new ArrayList<>(a.numbers);
        a.numbers.clear();
        accounts.remove(username);
        released.forEach(this::bumpContacts);
        sessions.values().removeIf(username::equals);
        history.removeIf(r -> username.equals(r.user));
    }

    private Account checkPassword(String username, String password) {
        Account a = account(username);
        if (a == null || !a.password.equals(password)) throw new Fail("INCORRECT_CREDENTIALS", "The user name or password is incorrect");
        return a;
    }

    /** Returns {session id, login parameters}; the parameters report each config change once. */
    public synchronized String[] login(String username, String password, String token) {
        Account a = checkPassword(username, password);
        a.deviceParams = token;
        String sid = hex(16);
        sessions.put(sid, username);
        List<String> actions = new ArrayList<>();
        String did = localAccessDid(a);
        if (did != null) actions.add("local_access_did=" + did);
        if (a.sipConfigChanged) actions.add("sip_config_changed=1");
        if (a.messagingConfigChanged) actions.add("messaging_config_changed=1");
        a.sipConfigChanged = a.messagingConfigChanged = false;
        return new String[] {sid, String.join(",", actions)};
    }

    public synchronized void logout(String sid) {
        if (sid != null) sessions.remove(sid);
    }

    /** The user a session belongs to, or null. */
    public synchronized boolean hasSession(String username) {
        return sessions.containsValue(username);
    }

    public synchronized String sessionUser(String sid) {
        return sid == null ? null : sessions.get(sid);
    }

    /** The session's account; a missing or dropped session is UNAUTHORIZED. */
    public synchronized Account sessionAccount(String username) {
        Account a = account(username);
        if (a == null) throw new Fail("UNAUTHORIZED", "The session is missing or has expired");
        return a;
    }

    /** Ends every session of the user, or every session when username is null. */
    public synchronized void dropSessions(String username) {
        sessions.values().removeIf(u -> username == null || username.equals(u));
    }

    public synchronized String localAccessDid(Account a) {
        String[] c = countries.get(a.iso31661);
        return c == null ? null : c[1];
    }

    // ---------------------------------------------------------------- numbers

    public synchronized List<String> states() {
        List<String> out = new ArrayList<>();
        inventory.forEach((state, areas) -> {
            if (areas.values().stream().anyMatch(l -> !l.isEmpty())) out.add(state);
        });
        return out;
    }

    public synchronized List<String> areaCodes(String state) {
        List<String> out = new ArrayList<>();
        inventory.getOrDefault(state, Map.of()).forEach((area, numbers) -> {
            if (!numbers.isEmpty()) out.add(area);
        });
        return out;
    }

    public synchronized List<String> freeNumbers(String areaCode) {
        List<String> out = new ArrayList<>();
        for (Map<String, List<String>> areas : inventory.values()) out.addAll(areas.getOrDefault(areaCode, List.of()));
        return out;
    }

    /** Moves a free number from the inventory to the user. */
    public synchronized void allocate(String username, String number) {
        Account a = sessionAccount(username);
        String[] home = numberHome.get(number);
        if (home == null || !inventory.get(home[0]).get(home[1]).remove(number))
            throw new Fail("NUMBER_NOT_AVAILABLE", "The number " + number + " is not available");
        a.numbers.add(number);
        a.sipConfigChanged = true;
        bumpContacts(number);
    }

    /** The account that holds this public number, or null. */
    public synchronized Account owner(String number) {
        for (Account a : accounts.values()) if (a.numbers.contains(number)) return a;
        return null;
    }

    public synchronized boolean isSmsCapable(String number) {
        String[] home = numberHome.get(number);
        return home != null && "sms".equals(home[2]);
    }

    /** {state, area code} of a seeded number, or null. */
    public synchronized String[] numberHome(String number) {
        return numberHome.get(number);
    }

    /**
     * E.164 form of a dialled or address-book number: "+" and digits. Numbers without "+" or "00"
     * take the calling code of the country given. Null when it can't be made one.
     */
    public synchronized String normalize(String raw, String iso) {
        if (raw == null) return null;
        String d = raw.replaceAll("[^0-9+]", "");
        if (d.startsWith("+")) d = "+" + d.substring(1).replace("+", "");
        else if (d.startsWith("00")) d = "+" + d.substring(2);
        else {
            String[] c = countries.get(iso);
            if (c == null || d.isEmpty()) return null;
            if (c[0].equals("1") && d.length() == 11 && d.startsWith("1")) d = "+" + d;
            else d = "+" + c[0] + (d.startsWith("0") ? d.substring(1) : d);
        }
        return d.length() < 8 || d.length() > 16 || d.indexOf('+', 1) > 0 ? null : d;
    }

    // ---------------------------------------------------------------- phone verification

    /** Registers a private number and sends it a new code by SMS; returns the record id. */
    public synchronized String registerPhone(String telephone, String iso) {
        String n = normalize(telephone, iso);
        if (n == null) throw new Fail("INVALID_PHONE_NUMBER", "The phone number is not valid");
        Verification v = new Verification();
        v.id = Long.toString(nextRecordId++);
        v.raw = telephone;
        v.telephone = n;
        v.iso = iso;
        v.code = String.format("%04d", random.nextInt(10000)); // the app takes a 4-digit code
        verifications.put(v.id, v);
        outbox.add(new Outgoing("sms", n, "Your verification code is " + v.code));
        return v.id;
    }

    /** Checks the code against the record; returns the authorization code. */
    public synchronized String validatePhone(String recordId, String code) {
        Verification v = recordId == null ? null : verifications.get(recordId);
        if (v == null) throw new Fail("INVALID_RECORD", "The phone number has not been registered");
        if (!v.code.equals(code)) throw new Fail("INVALID_CODE", "The verification code is not correct");
        v.validated = true;
        if (v.authorization == null) v.authorization = hex(8);
        return v.authorization;
    }

    /** Calls the registered number and reads it its code. */
    public synchronized void callbackPhone(String telephone, String iso) {
        Verification v = latestVerification(telephone, iso);
        if (v == null) throw new Fail("NOT_REGISTERED", "The phone number has not been registered");
        outbox.add(new Outgoing("call", v.telephone, "Your verification code is " + v.code));
    }

    /** The newest code the server issued for this number (as the app sent it, or normalized), or null. */
    public synchronized String verificationCode(String telephone) {
        Verification v = latestVerification(telephone, null);
        return v == null ? null : v.code;
    }

    public synchronized boolean isPhoneValidated(String telephone) {
        Verification v = latestVerification(telephone, null);
        return v != null && v.validated;
    }

    private Verification latestVerification(String telephone, String iso) {
        Verification found = null;
        for (Verification v : verifications.values()) {
            String n = normalize(telephone, iso != null ? iso : v.iso);
            if (v.raw.equals(telephone) || v.telephone.equals(n)) found = v;
        }
        return found;
    }

    // ---------------------------------------------------------------- money

    public synchronized BigDecimal credit(String username, BigDecimal amount) {
        Account a = sessionAccount(username);
        a.balance = a.balance.add(amount).setScale(2, RoundingMode.HALF_UP);
        return a.balance;
    }

    public synchronized BigDecimal debit(String username, BigDecimal amount) {
        return credit(username, amount.negate());
    }

    public synchronized Rate rateFor(String number) {
        Rate best = null;
        for (Rate r : rates)
            if (number != null && number.startsWith(r.prefix) && (best == null || r.prefix.length() > best.prefix.length())) best = r;
        return best;
    }

    /** Price of a call to this number: calls to users are free, others cost the rate per started minute. */
    public synchronized BigDecimal chargeFor(String number, int seconds) {
        Rate r = rateFor(number);
        if (owner(number) != null || r == null || seconds <= 0) return BigDecimal.ZERO.setScale(2);
        return r.perMinute.multiply(BigDecimal.valueOf((seconds + 59) / 60)).setScale(2, RoundingMode.HALF_UP);
    }

    public synchronized void checkPurchaseAllowed(String username) {
        if (!sessionAccount(username).purchaseAllowed) throw new Fail("PURCHASE_NOT_ALLOWED", "Purchases are not allowed for this account");
    }

    public synchronized List<Product> products(String storeType) {
        if (!"android".equals(storeType)) throw new Fail("UNSUPPORTED_STORE", "Unknown store type " + storeType);
        return new ArrayList<>(products.values());
    }

    /**
     * Checks the store's signature on the receipt, then credits each purchased order once.
     * Returns {ValidateStatus, ValidateMessage}.
     */
    public synchronized String[] validatePurchase(String username, String receipt, String signature) {
        Account a = sessionAccount(username);
        if (!signatureValid(receipt, signature)) throw new Fail("INVALID_RECEIPT", "The receipt signature could not be verified");
        JsonObject root = JsonParser.parseString(receipt).getAsJsonObject();
        JsonArray list = root.has("orders") ? root.getAsJsonArray("orders") : new JsonArray();
        if (!root.has("orders")) list.add(root);
        BigDecimal credited = BigDecimal.ZERO;
        for (JsonElement e : list) {
            JsonObject o = e.getAsJsonObject();
            Product p = products.get(str(o, "productId"));
            String orderId = str(o, "orderId");
            if (p == null || orderId == null) throw new Fail("INVALID_RECEIPT", "The receipt names no known product or order");
            if ((o.has("purchaseState") && o.get("purchaseState").getAsInt() != 0) || orders.containsKey(orderId)) continue;
            orders.put(orderId, a.username);
            credited = credited.add(p.credit);
        }
        if (credited.signum() == 0) return new String[] {"DUPLICATE", "Nothing new to credit"};
        credit(a.username, credited);
        return new String[] {"VALID", "Credited " + credited.setScale(2) + " " + a.currency};
    }

    /** Sets the store's key from X.509 in Base64 (e.g. the billing stand-in's publicKeyBase64()). */
    public void setStorePublicKey(String x509Base64) throws GeneralSecurityException {
        storePublicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(x509Base64)));
    }

    private boolean signatureValid(String receipt, String signature) {
        PublicKey key = storePublicKey;
        if (key == null || receipt == null || signature == null) return false;
        try {
            Signature s = Signature.getInstance("SHA1withRSA");
            s.initVerify(key);
            s.update(receipt.getBytes(StandardCharsets.UTF_8));
            return s.verify(Base64.getMimeDecoder().decode(signature));
        } catch (Exception e) {
            return false;
        }
    }

    /** The store's answer for the user's subscription is Account.subscribed. */
    public synchronized void validateSubscription(String username, String storeType) {
        Account a = sessionAccount(username);
        if (!"android".equals(storeType)) throw new Fail("UNSUPPORTED_STORE", "Unknown store type " + storeType);
        a.subscriptionFailed = !a.subscribed;
        if (!a.subscribed) throw new Fail("SUBSCRIPTION_NOT_FOUND", "No active subscription was found");
    }

    // ---------------------------------------------------------------- contacts

    /**
     * Applies the client's changes, then returns {reply JSON, timestamp}: the user's items changed
     * after clientTimestamp (a contact-change sequence value; empty means from the start), oldest
     * first, and the sequence value they reach.
     */
    public synchronized String[] matchContacts(String username, String contactListJson, String clientTimestamp) {
        Account a = sessionAccount(username);
        long since = clientTimestamp == null || clientTimestamp.isEmpty() ? 0 : Long.parseLong(clientTimestamp);
        JsonElement req = contactListJson == null || contactListJson.isEmpty() ? null : JsonParser.parseString(contactListJson);
        JsonArray sent = req != null && req.isJsonObject() && req.getAsJsonObject().has("contacts")
                ? req.getAsJsonObject().getAsJsonArray("contacts") : new JsonArray();
        List<Long> replaced = new ArrayList<>();
        for (JsonElement e : sent) {
            JsonObject c = e.getAsJsonObject();
            long uid = c.get("uid").getAsLong();
            if (!replaced.contains(uid)) {
                replaced.add(uid);
                a.contacts.values().removeIf(i -> i.uid == uid);
            }
            if ("delete".equals(str(c, "flag")) || str(c, "contactValue") == null) continue;
            Account.ContactItem i = new Account.ContactItem();
            i.uid = uid;
            i.firstname = str(c, "firstname");
            i.lastname = str(c, "lastname");
            i.contactType = str(c, "contactType");
            i.contactValue = str(c, "contactValue");
            i.normalized = "TELEPHONE".equals(i.contactType) ? normalize(i.contactValue, a.iso31661) : null;
            i.seq = ++contactSeq;
            a.contacts.put(uid + "\n" + i.contactValue, i);
        }
        JsonArray out = new JsonArray();
        long reached = Math.max(since, contactSeq);
        List<Account.ContactItem> changed = new ArrayList<>(a.contacts.values());
        changed.removeIf(i -> i.seq <= since);
        changed.sort((x, y) -> Long.compare(x.seq, y.seq));
        for (Account.ContactItem i : changed) {
            if (out.size() == MAX_CONTACTS_PER_REPLY) {
                reached = i.seq - 1;
                break;
            }
            JsonObject o = new JsonObject();
            o.addProperty("uid", i.uid);
            o.addProperty("firstname", i.firstname);
            o.addProperty("lastname", i.lastname);
            o.addProperty("contactType", i.contactType);
            o.addProperty("contactValue", i.contactValue);
            if (i.normalized != null) {
                o.addProperty("contactValueNormalized", i.normalized);
                Rate r = rateFor(i.normalized);
                String country = r != null ? r.country : a.iso31661;
                if (owner(i.normalized) != null) o.addProperty("rate", country + ",0.00,USD");
                else if (r != null) o.addProperty("rate", country + "," + r.perMinute.setScale(2) + ",USD");
                if (r != null) o.addProperty("ratepstn", country + "," + r.perMinute.setScale(2) + ",USD");
            }
            out.add(o);
        }
        JsonObject reply = new JsonObject();
        reply.add("contacts", out);
        return new String[] {reply.toString(), Long.toString(reached)};
    }

    /** Marks every address-book item holding this number as changed, so its next match carries the new rate. */
    void bumpContacts(String number) {
        for (Account a : accounts.values())
            for (Account.ContactItem i : a.contacts.values()) if (number.equals(i.normalized)) i.seq = ++contactSeq;
    }

    // ---------------------------------------------------------------- recent activity

    /** The user's records of the given types (comma list) with MasterId above minMasterId, oldest first. */
    public synchronized List<HistoryRecord> fetchHistory(String username, String types, long minMasterId, int quantity) {
        sessionAccount(username);
        List<String> wanted = checkTypes(types);
        List<HistoryRecord> out = new ArrayList<>();
        for (HistoryRecord r : history)
            if (out.size() < Math.min(quantity, MAX_RECORDS_PER_PAGE) && username.equals(r.user) && !r.deleted
                    && r.MasterId > minMasterId && wanted.contains(r.Type)) out.add(r);
        return out;
    }

    /** Deletes the user's records of that type whose ids are in the comma list. */
    public synchronized void deleteHistory(String username, String type, String masterIds) {
        sessionAccount(username);
        checkTypes(type);
        List<Long> ids = new ArrayList<>();
        for (String s : masterIds == null ? new String[0] : masterIds.split(","))
            if (!s.trim().isEmpty()) ids.add(Long.parseLong(s.trim()));
        for (HistoryRecord r : history)
            if (username.equals(r.user) && type.equals(r.Type) && ids.contains(r.MasterId)) r.deleted = true;
    }

    public synchronized void deleteAllHistory(String username, String type) {
        sessionAccount(username);
        checkTypes(type);
        for (HistoryRecord r : history) if (username.equals(r.user) && type.equals(r.Type)) r.deleted = true;
    }

    private static List<String> checkTypes(String types) {
        List<String> list = List.of(types == null ? new String[] {""} : types.split(","));
        for (String t : list)
            if (!List.of("VOICE", "SMS", "FAX").contains(t)) throw new Fail("INVALID_PARAMETER", "Unknown activity type " + t);
        return list;
    }

    /** Adds a record for the user, giving it the next MasterId (and a start time if it has none). */
    public synchronized HistoryRecord addHistory(String username, HistoryRecord r) {
        r.user = sessionAccount(username).username;
        r.MasterId = r.UpdateId = nextMasterId++;
        if (r.StartTimeUTC == null) r.StartTimeUTC = iso(System.currentTimeMillis());
        history.add(r);
        return r;
    }

    /** A VOICE record; direction INBOUND or OUTBOUND, otherNumber is the caller or the callee. */
    public synchronized HistoryRecord addCall(String username, String direction, String subType, String publicNumber,
            String otherNumber, long startMillis, int seconds) {
        HistoryRecord r = new HistoryRecord();
        r.Type = "VOICE";
        r.Direction = direction;
        r.PublicNumber = publicNumber;
        r.OtherPartyNumber = otherNumber;
        boolean in = "INBOUND".equals(direction);
        r.ANI = in ? otherNumber : publicNumber;
        r.DNIS = in ? publicNumber : otherNumber;
        if (!in) r.DestNumber = otherNumber;
        Account caller = in ? owner(otherNumber) : null;
        r.CallerIDName = caller != null ? caller.username : null;
        r.StartTimeUTC = iso(startMillis);
        finishCall(r, subType, seconds);
        return addHistory(username, r);
    }

    /** Sets the outcome and billed time of a call record (e.g. an INPROGRESS one that has ended). */
    public synchronized void finishCall(HistoryRecord r, String subType, int seconds) {
        r.SubType = subType;
        r.BilledSeconds = Math.max(0, seconds);
        r.BilledMinutes = (r.BilledSeconds + 59) / 60;
        try {
            r.EndTimeUTC = iso(isoFormat().parse(r.StartTimeUTC).getTime() + r.BilledSeconds * 1000);
        } catch (Exception e) {
            r.EndTimeUTC = r.StartTimeUTC;
        }
    }

    public synchronized HistoryRecord addSms(String username, String direction, String publicNumber, String otherNumber, String text) {
        HistoryRecord r = new HistoryRecord();
        r.Type = "SMS";
        r.Direction = direction;
        r.PublicNumber = publicNumber;
        r.OtherPartyNumber = otherNumber;
        r.MessageText = text;
        return addHistory(username, r);
    }

    /** A caller leaves a voicemail of the given length on a public number; the audio is served under /stream/. */
    public synchronized HistoryRecord leaveVoicemail(String username, String publicNumber, String callerNumber, int seconds) {
        HistoryRecord r = addCall(username, "INBOUND", "VM", publicNumber, callerNumber, System.currentTimeMillis(), seconds);
        r.Recorded = "true";
        r.Filename = "vm-" + r.MasterId + ".wav";
        files.put(r.Filename, tone(seconds));
        return r;
    }

    public synchronized byte[] file(String name) {
        return files.get(name);
    }

    /** 8 kHz 16-bit mono WAV with a 440 Hz tone. */
    static byte[] tone(int seconds) {
        int rate = 8000, n = rate * Math.max(1, seconds);
        ByteBuffer b = ByteBuffer.allocate(44 + 2 * n).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + 2 * n).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(2 * n);
        for (int i = 0; i < n; i++) b.putShort((short) (8000 * Math.sin(2 * Math.PI * 440 * i / rate)));
        return b.array();
    }

    // ---------------------------------------------------------------- local-access dialing

    /** Books a call-back bridge: when callerId dials the access number, the server connects it to destination. */
    public synchronized void requestLocalAccess(String username, String destination, String callerId, String did, String publicNumber) {
        Account a = sessionAccount(username);
        String myDid = localAccessDid(a);
        if (myDid == null || !myDid.equals(normalize(did, a.iso31661)))
            throw new Fail("LOCAL_ACCESS_NOT_AVAILABLE", "Local access dialing is not available through " + did);
        if (publicNumber != null && !publicNumber.isEmpty() && !a.numbers.contains(publicNumber))
            throw new Fail("INVALID_PUBLIC_NUMBER", "The number " + publicNumber + " does not belong to this account");
        String to = normalize(destination, a.iso31661), from = normalize(callerId, a.iso31661);
        if (to == null) throw new Fail("INVALID_DESTINATION", "The destination number is not valid");
        if (from == null) throw new Fail("INVALID_CALLER_ID", "The caller number is not valid");
        Rate r = rateFor(to);
        if (owner(to) == null && r == null) throw new Fail("NO_RATE", "Calls to " + to + " are not supported");
        if (owner(to) == null && a.balance.compareTo(r.perMinute) < 0) throw new Fail("INSUFFICIENT_FUNDS", "The balance is too low for this call");
        localAccessRequests.removeIf(q -> q.callerId.equals(from));
        LocalAccessRequest q = new LocalAccessRequest();
        q.user = a.username;
        q.destination = to;
        q.callerId = from;
        q.publicNumber = publicNumber;
        q.did = myDid;
        q.time = System.currentTimeMillis();
        localAccessRequests.add(q);
    }

    public synchronized List<LocalAccessRequest> localAccessRequests() {
        return new ArrayList<>(localAccessRequests);
    }

    /**
     * The phone callerId has dialled the access number and the bridged call lasted the given
     * seconds: charges the user and records the call. Null when no request is pending for it.
     */
    public synchronized HistoryRecord completeLocalAccessCall(String callerId, int seconds) {
        for (Iterator<LocalAccessRequest> it = localAccessRequests.iterator(); it.hasNext(); ) {
            LocalAccessRequest q = it.next();
            Account a = accounts.get(q.user);
            if (a == null || !q.callerId.equals(normalize(callerId, a.iso31661))) continue;
            it.remove();
            debit(q.user, chargeFor(q.destination, seconds));
            return addCall(q.user, "OUTBOUND", seconds > 0 ? "ANSWERED" : "CANCELLED", q.publicNumber, q.destination,
                    System.currentTimeMillis() - seconds * 1000L, seconds);
        }
        return null;
    }

    // ---------------------------------------------------------------- push and logs

    public synchronized void pushToToken(String token, String message) {
        if (token == null || token.isEmpty()) throw new Fail("INVALID_DEVICE_TOKEN", "No device token was given");
        outbox.add(new Outgoing("push", token, message));
    }

    /** Pushes to the device tokens registered for the user (Account.pushTokens). */
    public synchronized void pushToUser(String username, String message) {
        Account a = account(username);
        if (a == null) throw new Fail("UNKNOWN_USER", "Unknown user " + username);
        if (a.pushTokens.isEmpty()) throw new Fail("NO_DEVICE_TOKEN", "No device token is registered for " + username);
        for (String t : a.pushTokens) outbox.add(new Outgoing("push", t, message));
    }

    public synchronized void postLog(String username, String data) {
        sessionAccount(username).logs.add(data);
    }

    // ---------------------------------------------------------------- helpers

    static SimpleDateFormat isoFormat() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f;
    }

    /** "yyyy-MM-dd HH:mm:ss" in UTC. */
    public static String iso(long millis) {
        return isoFormat().format(new Date(millis));
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }
}
