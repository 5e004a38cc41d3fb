// Stands in for Google Play's in-app billing service (version 2), the host service that
// "com.android.vending.billing.MarketBillingService.BIND" reaches; no host here has it. Billing is
// supported, and the user answers every purchase screen as `answer` says: by default he cancels, so a
// purchase never ends in PURCHASED. A test may set `answer` to PAY; then the purchase is notified
// (IN_APP_NOTIFY) and its data are sent signed (PURCHASE_STATE_CHANGED) with this stand-in's own key,
// whose public half publicKeyBase64() gives.
package com.android.vending.billing;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class MarketBillingService extends Service {
    public static final String BIND_ACTION = "com.android.vending.billing.MarketBillingService.BIND";
    public static final String PACKAGE = "com.android.vending";
    private static final String ACTION_CHECKOUT = "com.android.vending.billing.CHECKOUT";
    private static final int RESULT_OK = 0, RESULT_USER_CANCELED = 1, RESULT_DEVELOPER_ERROR = 5;

    /** How the user answers the purchase screen. */
    public enum Answer { USER_CANCELS, PAY }

    /** The user's answer to every purchase screen of this instance. */
    public volatile Answer answer = Answer.USER_CANCELS;

    private static KeyPair keys_;
    private final AtomicLong ids_ = new AtomicLong(System.currentTimeMillis());
    private final Map<Long, Bundle> checkouts_ = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> orders_ = new ConcurrentHashMap<>();

    /** Creates the stand-in and makes binding to BIND_ACTION reach it (the host's part). */
    public static MarketBillingService register(Application app) {
        MarketBillingService service = Robolectric.setupService(MarketBillingService.class);
        Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(BIND_ACTION).setPackage(PACKAGE),
                new ComponentName(PACKAGE, MarketBillingService.class.getName()), service.onBind(null));
        return service;
    }

    /** The public key that verifies the signed purchase data: X.509, Base64, as a backend is given it. */
    public static String publicKeyBase64() {
        // The key pair is a 2048-bit RSA pair made in this process on first use and kept for the
        // JVM's life. Google Play signs with the licensing key of the app's developer account, so
        // only publicKeyBase64() verifies these purchases, and a backend holding the real Play key
        // rejects them.
        return Base64.getEncoder().encodeToString(keys().getPublic().getEncoded());
    }

    private static synchronized KeyPair keys() {
        if (keys_ == null) {
            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                generator.initialize(2048);
                keys_ = generator.generateKeyPair();
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        }
        return keys_;
    }

    private final IMarketBillingService.Stub binder_ = new IMarketBillingService.Stub() {
        @Override
        public Bundle sendBillingRequest(Bundle request) {
            return answerRequest(request);
        }
    };

    /** The purchase screen: the user answers it when the app starts the purchase intent. */
    private final BroadcastReceiver checkout_ = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            long requestId = intent.getLongExtra("request_id", -1);
            Bundle request = checkouts_.remove(requestId);
            if (request != null) {
                checkout(requestId, request);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        registerReceiver(checkout_, new IntentFilter(ACTION_CHECKOUT), Context.RECEIVER_EXPORTED);
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(checkout_);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder_;
    }

    private Bundle answerRequest(Bundle request) {
        String method = request.getString("BILLING_REQUEST");
        long requestId = ids_.incrementAndGet();
        int code = RESULT_OK;
        Bundle reply = new Bundle();
        if ("REQUEST_PURCHASE".equals(method)) {
            checkouts_.put(requestId, request);
            reply.putParcelable("PURCHASE_INTENT", PendingIntent.getBroadcast(this, (int) requestId,
                    new Intent(ACTION_CHECKOUT).putExtra("request_id", requestId), PendingIntent.FLAG_IMMUTABLE));
        } else if ("GET_PURCHASE_INFORMATION".equals(method)) {
            final String packageName = request.getString("PACKAGE_NAME");
            final long nonce = request.getLong("NONCE");
            final String[] notifyIds = request.getStringArray("NOTIFY_IDS");
            post(new Runnable() {
                @Override
                public void run() {
                    sendPurchaseStateChanged(packageName, nonce, notifyIds);
                }
            });
        } else if ("CONFIRM_NOTIFICATIONS".equals(method)) {
            for (String id : request.getStringArray("NOTIFY_IDS")) {
                orders_.remove(id);
            }
        } else if (!"CHECK_BILLING_SUPPORTED".equals(method)) {
            // CHECK_BILLING_SUPPORTED always gets RESULT_OK here, whatever the account or device.
            // Google Play can answer that billing is unavailable.
            code = RESULT_DEVELOPER_ERROR;
        }
        reply.putInt("RESPONSE_CODE", code);
        reply.putLong("REQUEST_ID", requestId);
        return reply;
    }

    private void checkout(long requestId, Bundle request) {
        String packageName = request.getString("PACKAGE_NAME");
        // Under the default answer, no screen waits for a choice: starting the purchase intent
        // gives RESULT_USER_CANCELED at once. Google Play shows a purchase screen and waits for
        // the user's choice.
        if (answer != Answer.PAY) {
            broadcast(packageName, new Intent("com.android.vending.billing.RESPONSE_CODE")
                    .putExtra("request_id", requestId).putExtra("response_code", RESULT_USER_CANCELED));
            return;
        }
        String notificationId = "n" + ids_.incrementAndGet();
        try {
            orders_.put(notificationId, new JSONObject()
                    .put("notificationId", notificationId)
                    .put("orderId", "order." + ids_.incrementAndGet())
                    .put("packageName", packageName)
                    .put("productId", request.getString("ITEM_ID"))
                    .put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseState", 0)
                    .put("developerPayload", request.getString("DEVELOPER_PAYLOAD", "")));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        broadcast(packageName, new Intent("com.android.vending.billing.RESPONSE_CODE")
                .putExtra("request_id", requestId).putExtra("response_code", RESULT_OK));
        broadcast(packageName, new Intent("com.android.vending.billing.IN_APP_NOTIFY")
                .putExtra("notification_id", notificationId));
    }

    private void sendPurchaseStateChanged(String packageName, long nonce, String[] notifyIds) {
        try {
            JSONArray orders = new JSONArray();
            for (String id : notifyIds) {
                JSONObject order = orders_.get(id);
                if (order != null && packageName.equals(order.getString("packageName"))) {
                    orders.put(order);
                }
            }
            String signedData = new JSONObject().put("nonce", nonce).put("orders", orders).toString();
            Signature signer = Signature.getInstance("SHA1withRSA");
            signer.initSign(keys().getPrivate());
            signer.update(signedData.getBytes("UTF-8"));
            broadcast(packageName, new Intent("com.android.vending.billing.PURCHASE_STATE_CHANGED")
                    .putExtra("inapp_signed_data", signedData)
                    .putExtra("inapp_signature", Base64.getEncoder().encodeToString(signer.sign())));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private void broadcast(String packageName, Intent intent) {
        sendBroadcast(intent.setPackage(packageName));
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
