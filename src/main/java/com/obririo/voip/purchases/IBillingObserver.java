package com.obririo.voip.purchases;

import android.app.PendingIntent;

/**
 * Receives in-app billing events: whether billing and subscriptions are supported, the result of a
 * purchase request, changes in an item's purchase state, the pending intent that starts a purchase
 * flow, and the end of a purchase restore. Each event arrives through its own method, so an
 * observer must implement all six even if it only needs one.
 */
public interface IBillingObserver {
    /**
     * Called when the supported state changes <br>
     * Listen for this event if your app needs to be aware when in App Billing is supported
     *
     * @param supported true if supported, false otherwise
     */
    void onBillingChecked(boolean supported);

    /**
     * Called when the supported state changes for subscriptions <br>
     * Listen for this event if your app needs to be aware when subscriptions are supported
     *
     * @param supported true if supported, false otherwise
     */
    void onSubscriptionChecked(boolean supported);

    /**
     * Called when you requested a purchase and the server gave a response of success or failure<br>
     * Listen for this event if you need some kind of verification if a purchase was accepted or rejected
     *
     * @param productId  a productId(sku) this event is in regards to
     * @param responseCode the response code of the purchase request
     */
    void onRequestPurchaseResponse(String productId, BillingRequest.ResponseCode responseCode);

    /**
     * Called when a response returns for your request for purchase information <br>
     * Listen for this event if you need to update the purchase state of various items
     *
     * @param itemId        the itemId id this event is in regards to
     * @param purchaseState the state of the item
     */
    void onPurchaseStateChanged(String itemId, Transaction.PurchaseState purchaseState);

    /**
     * Called when you are trying to buy an item and you are returned the
     * {@link android.app.PendingIntent} <br>
     * Listen for this event so you can start the purchase flow
     *
     * @param itemId        the itemId id this event is in regards to
     * @param purchaseIntent the intent which can launch the purchase flow
     */
    void onPurchaseIntent(String itemId, PendingIntent purchaseIntent);

    /**
     * Called when the local purchases have been successfully restored
     */
    void onTransactionsRestored();
}
