// Stand-in for the GCM client library's GCMRegistrar (com.google.android.gcm). The client side is
// real (device and manifest checks, the stored registration id); Google's push service is not
// here, so register() gets the answer the client gets when that service is unavailable: an error
// delivered to the app's GCMIntentService (its onError), never a registration id.
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

public final class GCMRegistrar {

  static final String INTENT_FROM_GCM_MESSAGE = "com.google.android.c2dm.intent.RECEIVE";
  static final String INTENT_FROM_GCM_REGISTRATION_CALLBACK = "com.google.android.c2dm.intent.REGISTRATION";
  static final String EXTRA_REGISTRATION_ID = "registration_id";
  static final String EXTRA_UNREGISTERED = "unregistered";
  static final String EXTRA_ERROR = "error";
  static final String ERROR_SERVICE_NOT_AVAILABLE = "SERVICE_NOT_AVAILABLE";
  private static final String PREFERENCES = "com.google.android.gcm";
  private static final String PROPERTY_REG_ID = "regId";

  private GCMRegistrar() {
  }

  public static void checkDevice(Context context) {
    if (Build.VERSION.SDK_INT < 8) {
      throw new UnsupportedOperationException("Device must be at least API Level 8 (instead of " + Build.VERSION.SDK_INT + ")");
    }
  }

  /**
   * The manifest must declare the permission <package>.permission.C2D_MESSAGE and a receiver for
   * each of the two GCM actions.
   */
  public static void checkManifest(Context context) {
    PackageManager pm = context.getPackageManager();
    String pkg = context.getPackageName();
    String permission = pkg + ".permission.C2D_MESSAGE";
    try {
      pm.getPermissionInfo(permission, 0);
    } catch (PackageManager.NameNotFoundException e) {
      throw new IllegalStateException("Application does not define permission " + permission);
    }
    for (String action : new String[] {INTENT_FROM_GCM_MESSAGE, INTENT_FROM_GCM_REGISTRATION_CALLBACK}) {
      if (pm.queryBroadcastReceivers(new Intent(action).setPackage(pkg), 0).isEmpty()) {
        throw new IllegalStateException("No receiver allowed to receive " + action);
      }
    }
  }

  /**
   * "" until a registration id has arrived.
   */
  public static String getRegistrationId(Context context) {
    return prefs(context).getString(PROPERTY_REG_ID, "");
  }

  public static void register(Context context, String... senderIds) {
    if (senderIds == null || senderIds.length == 0) {
      throw new IllegalArgumentException("No senderIds");
    }
    // No push service can be reached: it answers the registration request as unavailable.
    startIntentService(context, new Intent(INTENT_FROM_GCM_REGISTRATION_CALLBACK)
        .putExtra(EXTRA_ERROR, ERROR_SERVICE_NOT_AVAILABLE));
  }

  static void setRegistrationId(Context context, String regId) {
    prefs(context).edit().putString(PROPERTY_REG_ID, regId).commit();
  }

  /**
   * Hands a GCM intent to the app's service, which the library names <package>.GCMIntentService.
   */
  static void startIntentService(Context context, Intent intent) {
    intent.setClassName(context, context.getPackageName() + ".GCMIntentService");
    context.startService(intent);
  }

  private static android.content.SharedPreferences prefs(Context context) {
    return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
  }
}
