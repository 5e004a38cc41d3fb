package com.obririo.voip.purchases;

import android.os.Bundle;

import com.obririo.voip.utils.logging.PtLog;

/**
 * One request to Google Play's billing service: the bundle that asks for it, and what the answer
 * means to the app. Purchase requests are answered twice: at once with the purchase intent, later by
 * the RESPONSE_CODE broadcast with the user's decision.
 */
public class BillingRequest {
    private static final String TAG = BillingRequest.class.getSimpleName();

    /** Google Play's response codes, in the order of their numbers. */
    public enum ResponseCode {
        RESULT_OK,
        RESULT_USER_CANCELED,
        RESULT_SERVICE_UNAVAILABLE,
        RESULT_BILLING_UNAVAILABLE,
        RESULT_ITEM_UNAVAILABLE,
        RESULT_DEVELOPER_ERROR,
        RESULT_ERROR;

        public static ResponseCode valueOf(int code) {
            return code >= 0 && code < values().length ? values()[code] : RESULT_ERROR;
        }
    }

    static final String CHECK_BILLING_SUPPORTED = "CHECK_BILLING_SUPPORTED";
    static final String REQUEST_PURCHASE = "REQUEST_PURCHASE";
    static final String GET_PURCHASE_INFORMATION = "GET_PURCHASE_INFORMATION";
    static final String CONFIRM_NOTIFICATIONS = "CONFIRM_NOTIFICATIONS";

    final String method_;
    final String itemId_;
    final String[] notifyIds_;
    final long nonce_;

    BillingRequest(String method, String itemId, String[] notifyIds, long nonce) {
        method_ = method;
        itemId_ = itemId;
        notifyIds_ = notifyIds;
        nonce_ = nonce;
    }

    boolean isPurchase() {
        return REQUEST_PURCHASE.equals(method_);
    }

    Bundle toBundle(String packageName) {
        Bundle request = new Bundle();
        request.putString("BILLING_REQUEST", method_);
        request.putInt("API_VERSION", 1);
        request.putString("PACKAGE_NAME", packageName);
        if (itemId_ != null) {
            request.putString("ITEM_ID", itemId_);
        }
        if (notifyIds_ != null) {
            request.putStringArray("NOTIFY_IDS", notifyIds_);
        }
        if (GET_PURCHASE_INFORMATION.equals(method_)) {
            request.putLong("NONCE", nonce_);
        }
        return request;
    }

    /** The final answer to this request: tells the controller what it means. */
    void onResponseCode(BillingController controller, ResponseCode code) {
        if (CHECK_BILLING_SUPPORTED.equals(method_)) {
            controller.onBillingChecked(code == ResponseCode.RESULT_OK);
        } else if (isPurchase()) {
            controller.onRequestPurchaseResponse(itemId_, code);
        } else {
            PtLog.infof(TAG, "%s answered %s", method_, code);
        }
    }
}
