// Stand-in for the Crashlytics crash-reporting kit (com.crashlytics.android): nothing is reported
// anywhere; log lines and exceptions go to android.util.Log, so the app log stays visible.
package com.crashlytics.android;

import android.util.Log;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {

  private static final String TAG = "Crashlytics";

  public static void log(int priority, String tag, String msg) {
    Log.println(priority, tag, msg);
  }

  /**
   * A non-fatal exception, written with its stack trace.
   */
  public static void logException(Throwable throwable) {
    Log.e(TAG, "Non-fatal exception", throwable);
  }
}
