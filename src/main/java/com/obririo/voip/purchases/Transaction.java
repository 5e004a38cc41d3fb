package com.obririo.voip.purchases;

import org.json.JSONObject;

/**
 * One order in a purchase-state notification from Google Play (an element of "orders" in its signed
 * data).
 */
public class Transaction {

    /** Google Play's purchase states, in the order of their numbers. */
    public enum PurchaseState {
        PURCHASED,
        CANCELLED,
        REFUNDED,
        EXPIRED;

        public static PurchaseState valueOf(int state) {
            return state >= 0 && state < values().length ? values()[state] : CANCELLED;
        }
    }

    final String notificationId_;
    final String orderId_;
    final String productId_;
    final PurchaseState purchaseState_;

    Transaction(JSONObject order) {
        notificationId_ = order.optString("notificationId", null);
        orderId_ = order.optString("orderId");
        productId_ = order.optString("productId");
        purchaseState_ = PurchaseState.valueOf(order.optInt("purchaseState", -1));
    }
}
