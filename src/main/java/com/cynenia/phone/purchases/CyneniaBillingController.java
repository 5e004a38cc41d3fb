/*
 * Adapts the shared billing controller to this app. Purchase validation goes to the injected
 * synchronous remote service, and balance refresh requests go to the balance manager. Both
 * collaborators are field-injected after the empty constructor runs, so neither is usable inside
 * it.
 */
package com.cynenia.phone.purchases;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.obririo.voip.purchases.BillingController;
import com.obririo.voip.remote.RemoteServiceException;
import com.obririo.voip.utils.logging.PtLog;
import com.cynenia.phone.app.BalanceManager;
import com.cynenia.phone.remote.ICyneniaSyncRemoteService;

@Singleton
public class CyneniaBillingController extends BillingController {
	public static final String TAG = CyneniaBillingController.class
			.getSimpleName();

	@Inject
	private ICyneniaSyncRemoteService mServer;

	@Inject
	private BalanceManager mBalanceManager;

	@Inject
	CyneniaBillingController() {
		
	}

	@Override
	protected boolean validatePurchaseGooglePlay(String signedData, String signature) {
		boolean result = false;
		// The server call reports a rejected purchase only by throwing, so reaching the next line
		// counts as success. Its returned value is ignored.
		try {
			mServer.validatePurchaseGooglePlay(signedData, signature);
			result = true;
		} catch (RemoteServiceException e) {
			PtLog.infof(TAG, "Transaction failed: %s", e.getResultMessage());
		}
		return result;
	}
	
	@Override
	protected void requestBalanceNoWait() {
		mBalanceManager.requestBalanceNoWait();
	}
}
