/*
 * Hands the shared billing service its controller, fetched from the application's base RoboGuice
 * injector instead of being built here.
 */
package com.cynenia.phone.purchases;

import com.obririo.voip.purchases.BillingController;
import com.obririo.voip.purchases.BillingService;

import roboguice.RoboGuice;

public class CyneniaBillingService extends BillingService {

	@Override
	protected BillingController getController() {
		return RoboGuice.getBaseApplicationInjector(getApplication()).getInstance(CyneniaBillingController.class);
	}
}
