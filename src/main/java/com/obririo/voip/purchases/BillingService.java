/*
 * Runs billing requests against Google Play and routes the answers to the app's BillingController.
 * Static helpers turn each request into a start command on the subclass, and handle sorts commands
 * by action: a response code closes a remembered purchase, purchase-state data goes to the
 * controller, an in-app notification starts a nonce-guarded purchase-information request, and any
 * other action is one of the app's own requests. run queues each request and binds if needed;
 * runPending sends the queue once bound, failPending answers it with RESULT_SERVICE_UNAVAILABLE.
 * The state is static and shared by every instance.
 */
package com.obririo.voip.purchases;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IMarketBillingService;
import com.obririo.voip.utils.logging.PtLog;

import java.security.SecureRandom;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

/**
 * Talks to Google Play's billing service. Requests and Google Play's broadcasts (forwarded by
 * BillingReceiver) reach it as start commands for the class set by setIntentClass, the app's
 * manifest-declared subclass, which supplies the BillingController. Requests wait in a queue until
 * the billing service is bound; if it can't be bound, they fail with RESULT_SERVICE_UNAVAILABLE.
 * Start commands and the binding's callbacks run on the main thread.
 */
public abstract class BillingService extends Service implements ServiceConnection {
    private static final String TAG = BillingService.class.getSimpleName();

    private static final String MARKET_BIND_ACTION = "com.android.vending.billing.MarketBillingService.BIND";
    private static final String MARKET_PACKAGE = "com.android.vending";
    static final String ACTION_RESPONSE_CODE = "com.android.vending.billing.RESPONSE_CODE";
    static final String ACTION_IN_APP_NOTIFY = "com.android.vending.billing.IN_APP_NOTIFY";
    static final String ACTION_PURCHASE_STATE_CHANGED = "com.android.vending.billing.PURCHASE_STATE_CHANGED";
    private static final String EXTRA_ITEM_ID = "item_id";
    private static final String EXTRA_NOTIFY_IDS = "notify_ids";

    /**
     * Must be set before any request or forwarded broadcast, since start addresses every intent to
     * it.
     */
    private static Class<? extends BillingService> intentClass_;
    private static IMarketBillingService market_;
    private static final LinkedList<BillingRequest> pending_ = new LinkedList<>();
    /**
     * Purchase requests Google Play accepted, keyed by its REQUEST_ID until the matching
     * RESPONSE_CODE broadcast removes them.
     */
    private static final Map<Long, BillingRequest> sent_ = new HashMap<>();
    /**
     * Synchronized because removeNonce is called from BillingController's worker thread while
     * handle adds on the main thread.
     */
    private static final Set<Long> nonces_ = Collections.synchronizedSet(new HashSet<Long>());
    private static final SecureRandom random_ = new SecureRandom();

    public static void setIntentClass(Class<? extends BillingService> intentClass) {
        intentClass_ = intentClass;
    }

    static void checkBillingSupported(Context ctx) {
        start(ctx, new Intent(BillingRequest.CHECK_BILLING_SUPPORTED));
    }

    static void requestPurchase(Context ctx, String itemId) {
        start(ctx, new Intent(BillingRequest.REQUEST_PURCHASE).putExtra(EXTRA_ITEM_ID, itemId));
    }

    static void confirmNotifications(Context ctx, String[] notifyIds) {
        start(ctx, new Intent(BillingRequest.CONFIRM_NOTIFICATIONS).putExtra(EXTRA_NOTIFY_IDS, notifyIds));
    }

    /** Hands one of Google Play's broadcasts to the service. */
    static void forward(Context ctx, Intent broadcast) {
        // The copy keeps the broadcast's action and extras; start then retargets it to the
        // subclass.
        start(ctx, new Intent(broadcast));
    }

    private static void start(Context ctx, Intent intent) {
        ctx.startService(intent.setClass(ctx, intentClass_));
    }

    static boolean removeNonce(long nonce) {
        return nonces_.remove(nonce);
    }

    /** The controller that turns the answers into events. */
    protected abstract BillingController getController();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            handle(intent);
        }
        // Not sticky, so a killed service is only recreated for a new start command.
        return START_NOT_STICKY;
    }

    private void handle(Intent intent) {
        String action = intent.getAction();
        if (ACTION_RESPONSE_CODE.equals(action)) {
            // A missing request_id reads as -1 and an unknown id finds nothing, so such a
            // broadcast is dropped. A missing response_code reads as RESULT_ERROR's ordinal;
            // response_code 1, for example, becomes RESULT_USER_CANCELED and reaches the observers
            // as a purchase response.
            BillingRequest request = sent_.remove(intent.getLongExtra("request_id", -1));
            if (request != null) {
                request.onResponseCode(getController(), BillingRequest.ResponseCode.valueOf(
                        intent.getIntExtra("response_code", BillingRequest.ResponseCode.RESULT_ERROR.ordinal())));
            }
        } else if (ACTION_PURCHASE_STATE_CHANGED.equals(action)) {
            getController().onPurchaseStateChanged(this, intent.getStringExtra("inapp_signed_data"),
                    intent.getStringExtra("inapp_signature"));
        } else if (ACTION_IN_APP_NOTIFY.equals(action)) {
            // A fresh random nonce is registered before the request; the PURCHASE_STATE_CHANGED
            // data answering it must carry it back to pass BillingController's check.
            long nonce = random_.nextLong();
            nonces_.add(nonce);
            run(new BillingRequest(BillingRequest.GET_PURCHASE_INFORMATION, null,
                    new String[]{intent.getStringExtra("notification_id")}, nonce));
        } else if (action != null) {
            // The app's own requests use the method name as action; absent extras give null, and
            // nonce 0 is never sent because toBundle adds a nonce only to purchase-information
            // requests.
            run(new BillingRequest(action, intent.getStringExtra(EXTRA_ITEM_ID),
                    intent.getStringArrayExtra(EXTRA_NOTIFY_IDS), 0));
        }
    }

    private void run(BillingRequest request) {
        // Queued first, so the request also waits out a binding that onServiceConnected completes.
        pending_.add(request);
        if (market_ != null) {
            runPending();
        } else if (!bindService(new Intent(MARKET_BIND_ACTION).setPackage(MARKET_PACKAGE), this, Context.BIND_AUTO_CREATE)) {
            PtLog.warn(TAG, "Could not bind to the billing service");
            // With bindService false no connection callback will come, so every queued request,
            // not just this one, is answered now.
            failPending();
        }
    }

    private void runPending() {
        while (!pending_.isEmpty()) {
            BillingRequest request = pending_.removeFirst();
            try {
                Bundle response = market_.sendBillingRequest(request.toBundle(getPackageName()));
                // A null bundle or a missing RESPONSE_CODE gives -1, which valueOf maps to
                // RESULT_ERROR.
                BillingRequest.ResponseCode code = BillingRequest.ResponseCode.valueOf(response != null
                        ? response.getInt("RESPONSE_CODE", -1) : -1);
                // An accepted purchase is not finished: it is remembered for its RESPONSE_CODE
                // broadcast while the controller hands out the purchase intent. Every other
                // request, and a refused purchase, is answered by this immediate code.
                if (request.isPurchase() && code == BillingRequest.ResponseCode.RESULT_OK) {
                    sent_.put(response.getLong("REQUEST_ID"), request);
                    getController().onPurchaseIntent(request.itemId_, (PendingIntent) response.getParcelable("PURCHASE_INTENT"));
                } else {
                    request.onResponseCode(getController(), code);
                }
            } catch (RemoteException e) {
                PtLog.warn(TAG, "Billing service failed", e);
                // Clearing the binder makes a later run bind again.
                market_ = null;
                request.onResponseCode(getController(), BillingRequest.ResponseCode.RESULT_SERVICE_UNAVAILABLE);
            }
        }
    }

    private void failPending() {
        while (!pending_.isEmpty()) {
            pending_.removeFirst().onResponseCode(getController(), BillingRequest.ResponseCode.RESULT_SERVICE_UNAVAILABLE);
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        market_ = IMarketBillingService.Stub.asInterface(binder);
        if (market_ != null) {
            runPending();
        } else {
            PtLog.warn(TAG, "The billing service has no binder");
            failPending();
        }
    }

    /** The binding belongs to this instance: it ends with it. */
    @Override
    public void onDestroy() {
        if (market_ != null) {
            market_ = null;
            // Unbinds only when connected; clearing market_ makes a later instance bind anew.
            unbindService(this);
        }
        super.onDestroy();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Queued requests stay in the queue; the next run binds again and sends them.
        market_ = null;
    }
}
