package com.obririo.voip.purchases;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives Google Play's billing broadcasts (RESPONSE_CODE, IN_APP_NOTIFY, PURCHASE_STATE_CHANGED)
 * and hands them to the billing service.
 */
public class BillingReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (BillingService.ACTION_RESPONSE_CODE.equals(action) || BillingService.ACTION_IN_APP_NOTIFY.equals(action)
                || BillingService.ACTION_PURCHASE_STATE_CHANGED.equals(action)) {
            BillingService.forward(context, intent);
        }
    }
}
