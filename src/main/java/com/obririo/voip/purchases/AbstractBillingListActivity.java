package com.obririo.voip.purchases;

import android.app.PendingIntent;
import android.os.Bundle;

import com.obririo.voip.ui.base.BaseListActivity;
import com.obririo.voip.utils.logging.PtLog;

/**
 * A list screen that sells items through Google Play's billing service. It observes billing events
 * from creation to destruction and starts the purchase flow when Google Play hands it the intent.
 */
public abstract class AbstractBillingListActivity extends BaseListActivity implements IBillingObserver {
    private static final String TAG = AbstractBillingListActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BillingController.registerObserver(this);
    }

    @Override
    protected void onDestroy() {
        BillingController.unregisterObserver(this);
        super.onDestroy();
    }

    /** The answer arrives in onBillingChecked. */
    public void checkBillingSupported() {
        BillingService.checkBillingSupported(this);
    }

    /** May be called from any thread; the answer arrives in onRequestPurchaseResponse. */
    public void requestPurchase(String itemId) {
        BillingService.requestPurchase(this, itemId);
    }

    @Override
    public void onPurchaseIntent(String itemId, PendingIntent purchaseIntent) {
        try {
            purchaseIntent.send(this, 0, null);
        } catch (PendingIntent.CanceledException e) {
            PtLog.warn(TAG, "Purchase flow not started", e);
            onRequestPurchaseResponse(itemId, BillingRequest.ResponseCode.RESULT_ERROR);
        }
    }

    @Override
    public void onTransactionsRestored() {
    }
}
