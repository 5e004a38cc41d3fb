// Stand-in for the GCM client library's GCMBaseIntentService (com.google.android.gcm): the base of
// the app's GCMIntentService; it dispatches the GCM intents to the app's callbacks.
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {

  protected GCMBaseIntentService(String... senderIds) {
    super("GCMIntentService");
  }

  protected abstract void onMessage(Context context, Intent intent);

  protected abstract void onRegistered(Context context, String registrationId);

  protected abstract void onUnregistered(Context context, String registrationId);

  protected abstract void onError(Context context, String errorId);

  /**
   * RECEIVE goes to onMessage. REGISTRATION carries a new id (stored, then onRegistered), an
   * unregistration (id cleared, onUnregistered with the old id) or an error (onError).
   */
  @Override
  protected void onHandleIntent(Intent intent) {
    Context context = getApplicationContext();
    String action = intent.getAction();
    if (GCMRegistrar.INTENT_FROM_GCM_MESSAGE.equals(action)) {
      onMessage(context, intent);
    } else if (GCMRegistrar.INTENT_FROM_GCM_REGISTRATION_CALLBACK.equals(action)) {
      String regId = intent.getStringExtra(GCMRegistrar.EXTRA_REGISTRATION_ID);
      String error = intent.getStringExtra(GCMRegistrar.EXTRA_ERROR);
      if (regId != null) {
        GCMRegistrar.setRegistrationId(context, regId);
        onRegistered(context, regId);
      } else if (intent.getStringExtra(GCMRegistrar.EXTRA_UNREGISTERED) != null) {
        String oldRegId = GCMRegistrar.getRegistrationId(context);
        GCMRegistrar.setRegistrationId(context, "");
        onUnregistered(context, oldRegId);
      } else if (error != null) {
        onError(context, error);
      }
    }
  }
}
