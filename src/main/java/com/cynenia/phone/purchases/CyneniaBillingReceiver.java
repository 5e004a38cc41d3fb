/*
 * Subclasses the shared billing receiver without adding or overriding any behaviour.
 */
package com.cynenia.phone.purchases;

import com.obririo.voip.purchases.BillingReceiver;

public class CyneniaBillingReceiver extends BillingReceiver {

}
