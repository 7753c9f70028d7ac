/*
 * Stand-in for the TapTap SDK's anti-addiction compliance, a service that is not rebuilt here.
 * There is no real-name server: startup answers the registered callback with the service's
 * verdict, 500 (may play) unless set otherwise.
 */
package com.taptap.sdk.compliance;

import android.app.Activity;

import java.util.Collections;

public final class TapTapCompliance {
  private static TapTapComplianceCallback callback;

  /** The verdict the stand-in service gives at the next startup. */
  static int verdict = 500;

  private TapTapCompliance() {}

  public static void registerComplianceCallback(TapTapComplianceCallback complianceCallback) {
    callback = complianceCallback;
  }

  public static void startup(Activity activity, String unionId) {
    if (callback != null) {
      callback.onComplianceResult(verdict, Collections.emptyMap());
    }
  }

  public static void exit() {}
}
