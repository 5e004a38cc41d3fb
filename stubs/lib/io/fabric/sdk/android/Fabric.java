// Stand-in for Fabric (io.fabric.sdk.android), which starts crash-reporting kits: it keeps the kits
// of the first call; nothing is sent anywhere.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

  private static Fabric singleton;
  private final Kit[] kits;

  private Fabric(Kit[] kits) {
    this.kits = kits;
  }

  /**
   * Only the first call sets the kits up; later calls return the same instance.
   */
  public static synchronized Fabric with(Context context, Kit... kits) {
    if (singleton == null) {
      singleton = new Fabric(kits);
    }
    return singleton;
  }
}
