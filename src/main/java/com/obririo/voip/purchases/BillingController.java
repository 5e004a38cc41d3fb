/*
 * Fans billing events out to registered observers and checks purchase-state data before reporting
 * it. BillingService and BillingRequest call the package-private on* methods; each wraps its
 * arguments in an Event that notifyObservers posts to the main thread, where every observer
 * registered at that moment receives it. onPurchaseStateChanged works on a new thread: it consumes
 * the nonce BillingService issued, asks the subclass to verify, posts one event per order, then
 * confirms notification ids and asks for the balance.
 */
package com.obririo.voip.purchases;

import android.app.PendingIntent;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.obririo.voip.utils.logging.PtLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Turns Google Play's billing answers into IBillingObserver events on the main thread. A purchase
 * counts only once the app's verification (validatePurchaseGooglePlay) accepts its signed data; then
 * its notifications are confirmed to Google Play and the balance is refreshed.
 */
public abstract class BillingController {
    private static final String TAG = BillingController.class.getSimpleName();

    /**
     * A copy-on-write set, so observers can register or unregister from any thread, even while a
     * posted event iterates it; adding the same observer twice keeps one entry.
     */
    private static final Set<IBillingObserver> observers_ = new CopyOnWriteArraySet<>();

    public static void registerObserver(IBillingObserver observer) {
        observers_.add(observer);
    }

    public static void unregisterObserver(IBillingObserver observer) {
        observers_.remove(observer);
    }

    /** Checks the signed purchase data and its signature; true accepts the purchase. */
    protected abstract boolean validatePurchaseGooglePlay(String signedData, String signature);

    /**
     * Called from the worker thread after each verified purchase-state notification, whatever the
     * orders held.
     */
    protected abstract void requestBalanceNoWait();

    private interface Event {
        void fire(IBillingObserver observer);
    }

    private static void notifyObservers(final Event event) {
        // The observer set is read when the runnable runs, not when it is posted, so an observer
        // unregistered in between misses the event.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (IBillingObserver observer : observers_) {
                    event.fire(observer);
                }
            }
        });
    }

    void onBillingChecked(final boolean supported) {
        notifyObservers(new Event() {
            @Override
            public void fire(IBillingObserver observer) {
                observer.onBillingChecked(supported);
            }
        });
    }

    void onPurchaseIntent(final String itemId, final PendingIntent purchaseIntent) {
        notifyObservers(new Event() {
            @Override
            public void fire(IBillingObserver observer) {
                observer.onPurchaseIntent(itemId, purchaseIntent);
            }
        });
    }

    void onRequestPurchaseResponse(final String itemId, final BillingRequest.ResponseCode code) {
        notifyObservers(new Event() {
            @Override
            public void fire(IBillingObserver observer) {
                observer.onRequestPurchaseResponse(itemId, code);
            }
        });
    }

    /**
     * Handles a PURCHASE_STATE_CHANGED notification off the main thread, because the verification
     * asks the server.
     */
    void onPurchaseStateChanged(final Context ctx, final String signedData, final String signature) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject data = new JSONObject(signedData);
                    // The nonce must be one BillingService issued for a GET_PURCHASE_INFORMATION
                    // request; removing it means the same signed data is refused a second time. A
                    // missing nonce reads as 0. The nonce is spent even if the verification below
                    // fails.
                    if (!BillingService.removeNonce(data.optLong("nonce"))) {
                        PtLog.warn(TAG, "Purchase data with an unknown nonce, ignored");
                        return;
                    }
                    if (!validatePurchaseGooglePlay(signedData, signature)) {
                        PtLog.warn(TAG, "Purchase data not verified, ignored");
                        return;
                    }
                    JSONArray orders = data.optJSONArray("orders");
                    List<String> notifyIds = new ArrayList<>();
                    // A missing orders array skips the loop. Each order gets its own final
                    // Transaction, so its event reports its own product and state.
                    for (int i = 0; orders != null && i < orders.length(); i++) {
                        // getJSONObject throws for an element that is no object; the catch then
                        // skips confirmation and the balance request, though events already posted
                        // still fire.
                        final Transaction order = new Transaction(orders.getJSONObject(i));
                        PtLog.infof(TAG, "Order %s of %s: %s", order.orderId_, order.productId_, order.purchaseState_);
                        if (order.notificationId_ != null) {
                            notifyIds.add(order.notificationId_);
                        }
                        notifyObservers(new Event() {
                            @Override
                            public void fire(IBillingObserver observer) {
                                observer.onPurchaseStateChanged(order.productId_, order.purchaseState_);
                            }
                        });
                    }
                    // Confirmation goes back through the service as a CONFIRM_NOTIFICATIONS
                    // request; with no ids none is sent.
                    if (!notifyIds.isEmpty()) {
                        BillingService.confirmNotifications(ctx, notifyIds.toArray(new String[0]));
                    }
                    requestBalanceNoWait();
                } catch (JSONException e) {
                    PtLog.error(TAG, "Bad purchase data", e);
                }
            }
        }).start();
    }
}
